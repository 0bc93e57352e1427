/*
 * MakeData - writes the kart game's data files into src/main/resources/:
 *   d.b   six track maps (from byte 0), four tones (2780), menu strings (3070),
 *         track-selection strings (3229), About suffix + help text (3489),
 *         driver notes (4227); layout as in the shared kart notes, section 3.
 *   mrg l h c bikes b11 b12 b21 b22 b31 b32 e1 hud bg0-2 o0-2 z smog posse c1
 *         blank single-colour PNG images, named without extension.
 * Run from the project root:  java src/main/resources/MakeData.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakeData {
    static final String DIR = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        // name, width, height, colour (all opaque)
        image("mrg", 128, 128, 0x802020);   // splash
        image("l", 128, 128, 0x203860);     // menu backdrop
        image("h", 116, 30, 0xE0E0E0);      // title bar
        image("c", 48, 30, 0xF0C040);       // 3 cursor frames of 48x10
        image("bikes", 48, 96, 0x4060C0);   // 3 frames of 48x32
        image("b11", 24, 28, 0x2050D0);     // kart kind 1, straight / tilted
        image("b12", 24, 28, 0x2050D0);
        image("b21", 26, 24, 0x20A040);     // kart kind 2
        image("b22", 26, 24, 0x20A040);
        image("b31", 24, 30, 0xE07010);     // kart kind 3
        image("b32", 24, 30, 0xE07010);
        image("e1", 24, 26, 0xC020C0);      // rival kart
        image("hud", 56, 24, 0xD01010);     // digits/label row, 3 icons, markers
        image("bg0", 128, 24, 0x3A6B35);    // horizon strip per map scenery 0..2
        image("bg1", 128, 24, 0x6A7A9A);
        image("bg2", 128, 24, 0xB08850);
        image("o0", 16, 32, 0x1F5020);      // roadside object per scenery
        image("o1", 16, 32, 0xD08090);
        image("o2", 16, 32, 0x708030);
        image("z", 32, 32, 0x808080);       // wall/tunnel sprite
        image("smog", 8, 8, 0xC8C8C8);      // smoke puff
        image("posse", 36, 46, 0x503020);   // end-scene figures
        image("c1", 48, 48, 0x8CC8F0);      // horizon texture

        ByteArrayOutputStream db = new ByteArrayOutputStream();
        // Tracks: country (= scenery, picks bg/o image), road colour, sides, then
        // segments as (columns, curve) pairs; the finish follows the last segment.
        put(db, 0, 2780,
            track(0, 7, 0x0202, 30, 0, 25, 12, 30, 0, 20, -15, 35, 0, 20, 18, 25, 0, 20, -10, 15, 0),
            track(0, 7, 0x0202, 20, 0, 25, -15, 20, 0, 25, 15, 30, 0, 15, -18, 20, 12, 30, 0, 20, -12, 25, 0),
            track(1, 12, 0x0202, 25, 0, 30, 15, 25, 0, 30, -15, 30, 0, 25, 10, 20, -16, 40, 0),
            track(1, 12, 0x0202, 20, 0, 20, -12, 15, 0, 25, -17, 25, 0, 25, 17, 20, 0, 20, 12, 20, -15, 40, 0),
            track(2, 7, 0x0808, 40, 0, 30, 12, 40, 0, 30, -15, 45, 0, 25, 15, 30, 0, 30, -10, 30, 0),
            track(2, 7, 0x0808, 30, 0, 25, -15, 35, 0, 30, 12, 30, 0, 25, -12, 25, 15, 40, 0, 30, -10, 50, 0));
        put(db, 2780, 3070, new byte[17], new byte[19], new byte[126], new byte[121]);
        put(db, 3070, 3229, utf("Start easy", "Start hard", "Records", "Options", "Help", "About", "Exit",
            "Sound", "Vibration", "Backlight", "", "Detail",
            "Restart race", "Options", "Quit race", "Exit"));
        put(db, 3229, 3489, utf("Select", "Back", "Choose driver", "Cups",
            "Spike", "Chase", "Miko", "Germany", "Japan", "Australia",
            "Bonn", "Berlin", "Kyoto", "Tokyo", "Melbourne", "Sydney",
            "Trial", "Race", "Master", "Finish first", "Target:", "Best:", "Completed"));
        put(db, 3489, 4227, utf(
            " \u00A4A small kart racing game. \u00A4Three drivers, six tracks, three modes. \u00A4",
            "Keys: \u00A42/Up: speed up \u00A48/Down: brake \u00A44/Left, 6/Right: steer "
            + "\u00A41/3: speed up, steer \u00A47/9: brake, steer \u00A4Soft keys: pause "
            + "\u00A4Trial: beat the target time. \u00A4Race: finish ahead of four rivals. "
            + "\u00A4Master: opens after 12 cups. \u00A4Each win opens the next race. "
            + "\u00A4Grass slows you down. \u00A4"));
        put(db, 4227, Integer.MAX_VALUE, utf(
            "Country: Germany", "Top speed: 216", "Quick start", "Good for learning",
            "Country: Japan", "Top speed: 240", "Slow start", "Keep your speed up",
            "Country: Australia", "Top speed: 318", "Quick start", "Brake before curves"));
        try (FileOutputStream f = new FileOutputStream(DIR + "d.b")) {
            db.writeTo(f);
        }
        System.out.println("d.b " + db.size() + " bytes");
    }

    static void image(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", new File(DIR + name));
    }

    // Pads db with zeros up to offset, then appends the parts; they must end by limit.
    static void put(ByteArrayOutputStream db, int offset, int limit, byte[]... parts) {
        if (db.size() > offset) throw new IllegalStateException("overlap at " + offset);
        db.write(new byte[offset - db.size()], 0, offset - db.size());
        for (byte[] p : parts) db.write(p, 0, p.length);
        if (db.size() > limit) throw new IllegalStateException("section " + offset + " too long: " + db.size());
    }

    static byte[] utf(String... s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (String x : s) d.writeUTF(x);
        return b.toByteArray();
    }

    // One map record. Each segment becomes (len-1, v) + (1, v), so the loader keeps values
    // constant; then 60 finish/run-out columns of 0 and the (dropped) last pair (1, 0).
    static byte[] track(int scenery, int variant, int sides, int... seg) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(scenery << 16 | variant);   // theme 0
        d.writeInt(0);                            // no roadside objects
        d.writeShort(seg.length + 2 + 1);
        int xOff = 61;
        for (int i = 0; i < seg.length; i += 2) {
            cell(d, seg[i] - 1, 256 + seg[i + 1]);
            cell(d, 1, 256 + seg[i + 1]);
            xOff += seg[i];
        }
        cell(d, 60, 0);
        cell(d, 1, 0);
        for (int t = 0; t < 5; t++) {             // left, right, top, bottom bounds, flags
            d.writeShort(2);
            d.writeInt(t == 3 ? xOff << 20 | sides : 1 << 20);
        }
        return b.toByteArray();
    }

    // start value with run length; end value 256 (flat), mid kind 2 (dashed centre line)
    static void cell(DataOutputStream d, int run, int start) throws IOException {
        d.writeInt(run << 12 | start);
        d.writeInt(256 << 16 | 2);
    }
}
