import org.junit.Test;

public class ExploreTest {
    @Test
    public void race() throws Exception {
        MainCanvas m = Emulator.launch();
        Emulator.waitForInt(m, "state", 20, 15000);
        System.out.println("menu " + (System.currentTimeMillis()));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return Emulator.current() instanceof GameCanvas; } }, 5000);
        GameCanvas g = (GameCanvas) Emulator.current();
        Emulator.waitForInt(g, "state", 80, 5000);
        Thread.sleep(300);
        Emulator.key(Emulator.FIRE); // country 0
        Thread.sleep(300);
        Emulator.key(Emulator.FIRE); // track 0 mode 0
        Emulator.waitForInt(g, "state", 50, 15000);
        System.out.println("go");
        Emulator.press('2');
        long t0 = System.currentTimeMillis();
        int last = '2';
        for (int i = 0; i < 100 && Emulator.getInt(g, "state") == 50; i++) {
            for (int j = 0; j < 20; j++) {
                Thread.sleep(50);
                Object k = Emulator.get(g, "opponent");
                if (k == null) break;
                int off = Emulator.getInt(k, "offset");
                int want = off > 400 ? '3' : off < -400 ? '1' : '2';
                if (want != last) { Emulator.press(want); last = want; }
            }
            Object kart = Emulator.get(g, "opponent");
            System.out.println(i + " state " + Emulator.get(g, "state") + " dist " + Emulator.get(GameCanvas.class, "distance") + " fps " + (Emulator.getInt(g, "speed")/256) + " frames " + Emulator.get(g, "framesShown") + " speed " + (kart == null ? null : Emulator.get(kart, "speed")) + " off " + (kart == null ? null : Emulator.get(kart, "offset")) + " kd " + (kart == null ? null : Emulator.get(kart, "distance")));
        }
        System.out.println("state " + Emulator.get(g, "state") + " time " + Emulator.get(g, "time") + " endTimer " + Emulator.get(g, "endTimer") + " pos " + Emulator.get(g, "pos"));
    }
}
