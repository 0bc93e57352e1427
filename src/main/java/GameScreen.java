/*
 * Drives the game's front end on a full-screen canvas. A background thread steps through a splash
 * with a rippling reflection, a sliding intro and a loading panel, then shows the main menu; when
 * a start row is chosen, it hands the display to the race canvas until that canvas's loop returns.
 * Every screen is picked by the integer field state: run, keyPressed and the show methods change
 * it, and paint reads it on each repaint, which the thread forces through repaintNow. Menu text
 * comes from the resource d.b, and settings persist in record store rO. Confirmation dialogs save
 * the current screen and, on Yes, replay the original key so the same action runs again with
 * confirmed set.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable {

    public int[] stageTimes = new int[]{316, 772, 1320, 1800, 2360, 2784, 0};

    public static String anyKeyPrompt = "Press any key";

    private Start midlet;
    private Display display;
    /**
     * Screen to return to after the pause menu or a confirmation; it is only replaced when a
     * caller passes a non-null displayable.
     */
    private Displayable previousScreen;
    private RaceCanvas raceCanvas;

    private Image currentImage;
    private Image logo;

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private Thread thread;

    private int screenWidth;
    private int screenHeight;
    /**
     * Screen selector read by paint and keyPressed. Values used here: 1 splash, 2 please wait
     * before a race, 3 intro slide, 4 menu slide-in and loading, 5 intro finished, 8 and 9 start a
     * race, 20 main menu, 21 records, 22 options, 24 pause menu, 26 confirmation, 30 help, 31
     * about, 35 text wrapping in progress.
     */
    private int state;

    private String[] menuItems;
    /**
     * Row of menuItems that is highlighted and acted on by the select key; back handlers set it to
     * the row that opened the screen being left.
     */
    private int selectedIndex;

    /**
     * Vertical offset of the help or about text, kept between 0 and a negative limit; more
     * negative scrolls further down.
     */
    private int scrollOffset;
    private String[] wrappedLines;

    private boolean leftSoftVisible;
    private boolean rightSoftVisible;
    /**
     * True while the race runs and while the pause menu is shown; paint then tiles a small
     * background and labels the menu "Paused".
     */
    private boolean paused = false;
    /**
     * Set only while a confirmed action is being replayed, so the same select branch performs the
     * action instead of asking again.
     */
    public boolean confirmed = false;

    /**
     * Snapshot of the screen taken by showConfirm and restored when Yes or No is chosen; only one
     * level is held, so a second showConfirm before answering overwrites it.
     */
    private int savedState;
    private String[] savedMenuItems;
    private boolean savedLeftSoftVisible;
    private boolean savedRightSoftVisible;
    private String confirmQuestion;

    /**
     * Key code replayed through keyPressed after Yes; Integer.MAX_VALUE means nothing is replayed.
     */
    private int confirmKey;
    /**
     * Row restored after the dialog closes; Integer.MAX_VALUE leaves selectedIndex as the dialog
     * left it.
     */
    public int confirmIndex;
    
    public SoundPlayer sound;

    /**
     * Start time of the current timed screen, used by paint for slide and fade positions; run sets
     * it to -1 while loading so paint shows the loading panel.
     */
    private long stateStartTime;

    /**
     * Persisted options, read and written as five ints. Index 0 is the sound toggle shown as On or
     * Off in the options menu, and index 1 gates vibrate.
     */
    public static int[] settings = new int[] { 1, 0, 0, 10, 0 };
    
    private String[] mainMenu;
    private String[] optionsMenu;
    private String[] pauseMenu;
    private String helpText;
    private String aboutText;

    /**
     * One 444 RGB short per pixel for a 176-wide, 68-row reflection strip, refilled on every
     * splash frame.
     */
    private short[] reflectionPixels = new short[176 * 68];

    private Image bannerImage;
    /**
     * Static so the ripple keeps moving across frames and GameScreen instances.
     */
    private static int ripplePhase = 0;

    private Image helmetAnim;
    public static Image background;
    /**
     * Frame counter for the loading helmet; only its low three bits pick a frame.
     */
    private static int animFrame = 0;

    /**
     * Starts the background thread at once, so run begins before the canvas is shown and waits for
     * it.
     */
    public GameScreen(Start midlet, Display display) {
        this.bannerImage = DirectUtils.createImage(176, 68, 0x7F3F8FDF);

        this.midlet = midlet;
        this.display = display;
        this.raceCanvas = new RaceCanvas(display, this);

        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Front-end loop. It blocks in busy repaint loops and in raceCanvas.runLoop. Any exception
     * ends the thread silently.
     */
    public void run() {
        try {
            // Polls until the canvas is on screen, since the splash timing below assumes frames
            // are being drawn.
            while (!isShown())
                Thread.sleep(100L);
            
            // Splash: paint slides the image up and fades over it during the 8250 ms delay,
            // reaching full fade at 8040 ms.
            this.state = 1;
            this.currentImage = GameScreen.loadImage("mrg");
            this.stateStartTime = System.currentTimeMillis();
            
            delay(8250);
            
            this.currentImage = null;
            
            // Settings must be loaded before the intro, because vibrate and the options menu read
            // the static array.
            loadSettings();
            
            sound = new SoundPlayer();
            sound.playSound(2, 1);

            // Intro slide: paint tiles background and moves the logo in from the left.
            this.state = 3;
            this.background = GameScreen.loadImage("l");
            this.currentImage = background;
            
            this.logo = GameScreen.loadImage("h");
            this.helmetAnim = GameScreen.loadImage("helmetanim");
            
            // Each pass shows the main menu and runs one race; it repeats until thread is set to
            // null.
            while (this.thread != null) {
                loadStrings();

                this.stateStartTime = System.currentTimeMillis();
                // State 3 lasts until (elapsed >> 4) reaches 176, about 2816 ms, then becomes 4.
                // State 4 lasts 2200 ms and becomes 5, which ends this loop. After a race, state
                // is already 5, so the intro is skipped.
                while (this.state > 2 && this.state < 5) {
                    repaintNow();
                    if ( (this.state == 3 && System.currentTimeMillis() - this.stateStartTime >> 4 >= 176L) || (this.state == 4 && System.currentTimeMillis() - this.stateStartTime > 2200L) ) {
                        this.stateStartTime = System.currentTimeMillis();
                        this.state++;
                        if (this.state == 4) {
                            // The -1 start time tells paint to draw the loading panel while the
                            // SceneRenderer constructor runs; the clock is reset afterwards so the
                            // menu slide-in starts from zero.
                            this.stateStartTime = -1L;
                            SceneRenderer.gameHost = this;
                            new SceneRenderer(null, null, null, null, 0, false);
                            this.stateStartTime = System.currentTimeMillis();
                        }
                    }
                }

                showMainMenu();
                this.selectedIndex = 0;

                sound.playSound(3, 0);

                // Menu states are all above 10; selecting a start row sets state 8 or 9, which
                // ends this loop.
                while (this.state > 10) {
                    repaintNow();
                    try {
                        Thread.sleep(62);
                    } catch (Exception e) {
                    }
                }

                // States 8 and 9 come from main menu rows 0 and 1, giving a difficulty of 0 or 1.
                raceCanvas.difficulty = state - 8;

                // Drops the help and about texts; loadTitle reads them again the next time they
                // are opened.
                state = 2;
                helpText = aboutText = null;
                wrappedLines = null;

                repaintNow();

                raceCanvas.layout();
                // paused is set before the race canvas takes the display, so a pause menu shown
                // from the race tiles the background.
                paused = true;
                onHide();
                display.setCurrent(raceCanvas);
                // Blocks until the race ends; afterwards state 5 sends the next pass straight to
                // the main menu.
                raceCanvas.runLoop();
                display.setCurrent(this);
                paused = false;
                state = 5;
            }
            
        }
        catch (Exception e) { } //swallow
    }

    /**
     * Draws a white base, then the screen's background, the logo, the state's content and finally
     * the soft key labels. The state 4 loading panel returns early.
     */
    public void paint(Graphics g) {
        int popupX = 0;
        int popupY = 0;
        int popupW = 0;
        int popupH = 0;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        g.setColor(-1);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        if (this.currentImage != null) {
            if (this.state == 1) {
                int elapsed = (int)(System.currentTimeMillis() - this.stateStartTime);
                // The image rises one pixel per 30 ms from y = 140 and stops at y = 35 after 3150
                // ms.
                int logoY = 140 - elapsed / 30;

                if (logoY < 35) {
                    logoY = 35;
                }

                g.drawImage(this.currentImage, this.screenWidth >> 1, logoY, 17);

                for (int i = 0; i < 68; ++i) {
                    // The row phase is ((120 - i) << 9) / (i + 1), so rows near the image edge get
                    // large phases and far rows small ones; for example, i = 0 gives 61440 and i =
                    // 67 gives 397.
                    int rowPhase = (120 - i << 9) / (i + 1);
                    // ripplePhase is static and grows by 192 per row, 13056 per frame, so the
                    // ripple phase keeps moving from frame to frame. The sum is wrapped modulo
                    // 360.
                    int angle = (i + rowPhase + ((ripplePhase += 192) >> 8)) % 360;
                    int displacement = Trig.sin[angle] * 3 >> 16;
                    // Row i normally samples the screen 2i pixels above y = 140, mirroring the
                    // image; displacement shifts the sampled row to make the ripple.
                    int y = 140 - (i + displacement << 1);

                    // A negative y is mirrored back onto the screen, and y above 140 is held at
                    // 138, so getPixels never reads off-screen or from the reflection itself.
                    if (y < 0) {
                        y = -y;
                    }

                    if (y > 140) {
                        y = 138;
                    }

                    // Copies one screen row at that y into row i of reflectionPixels in 444 RGB
                    // format. The 68 rows are then drawn as one block below y = 140 as the
                    // reflection.
                    dg.getPixels(this.reflectionPixels, i * 176, 176, (this.screenWidth >> 1) - 88, y, 176, 1, DirectGraphics.TYPE_USHORT_444_RGB);
                }

                // Draws the 68 captured rows starting at y = 140, centred on a 176-pixel strip.
                dg.drawPixels(this.reflectionPixels, false, 0, 176, (this.screenWidth >> 1) - 88, 140, 176, 68, 0, DirectGraphics.TYPE_USHORT_444_RGB);

                if (elapsed > 6000) {
                    // After 6000 ms the overlay alpha grows by 1 every 8 ms, so it is fully opaque
                    // at 8040 ms, shortly before run leaves the splash.
                    int fade = (elapsed - 6000) / 8;

                    if (fade > 255) {
                        fade = 255;
                    }

                    dg.fillPolygon(
                        new int[] { 0, this.screenWidth, this.screenWidth, 0 },
                        0,
                        new int[] { 0, 0, this.screenHeight, this.screenHeight },
                        0,
                        4,
                        (fade << 24) + 0x00FF0000
                    );
                }
            } else if (this.state == 3) {
                // Tiles the background in 24-pixel steps across the screen.
                for (int x = 0; x < this.screenWidth; x += 24) {
                    g.drawImage(this.currentImage, x, 0, 20);
                }

                // A second copy moves left by one pixel every 16 ms, from the right edge.
                int shift = (int)(System.currentTimeMillis() - this.stateStartTime >> 4);
                g.drawImage(this.currentImage, this.screenWidth - shift, 0, 20);
            } else if (this.paused && (this.currentImage.getWidth() < this.screenWidth || this.currentImage.getHeight() < this.screenHeight)) {
                // Fills the screen with copies of a small image; the + 1 covers the partial tile
                // at the right and bottom.
                for (int row = 0; row < this.screenHeight / this.currentImage.getHeight() + 1; ++row) {
                    for (int col = 0; col < this.screenWidth / this.currentImage.getWidth() + 1; ++col) {
                        g.drawImage(this.currentImage, col * this.currentImage.getWidth(), row * this.currentImage.getHeight(), 20);
                    }
                }
            } else {
                // Anchor 3 centres the image on the screen.
                g.drawImage(this.currentImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
            }
        } else if (this.paused) {
            // With no background while paused, the screen is filled with a solid colour instead.
            g.setColor(-1179648);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }

        // The logo is hidden on the records screen, whose table covers the top.
        if (this.logo != null && this.state != 21 && this.state != 28) {
            int logoX = 6;

            if (this.state == 3) {
                // Moves the logo from x = -167 one pixel per 16 ms, reaching 6 after about 2768
                // ms, close to when state 3 ends.
                logoX = -167 + (int)(System.currentTimeMillis() - this.stateStartTime >> 4);
                if (logoX > 6) {
                    logoX = 6;
                }
            }

            g.drawImage(this.logo, logoX, 16, 20);
        }

        // Loading panel, shown only while run holds stateStartTime at -1.
        if (this.state == 4 && this.stateStartTime == -1L && this.helmetAnim != null) {
            ShopScreen.drawPanel(g, dg, 32, 137, 116, 53);
            // The helmet strip holds 18x16 frames side by side; animFrame & 7 cycles through 8 of
            // them, one per repaint.
            GameScreen.drawSpriteFrame(this.helmetAnim, (animFrame++ & 7) * 18, 0, 18, 16, g, 62, 159);
            ShopScreen.drawText(g, "loading...", 88, 165, 20);
            return;
        }

        switch (this.state) {
            case 2:
                g.setColor(-65536);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setFont(font);
                this.drawText(g, "Please wait...", this.screenWidth >> 1, this.screenHeight >> 1, 33);
                break;

            case 4:
            case 20:
            case 21:
            case 22:
            case 24:
            case 26:
                // State 4 has no menuItems set yet, so the main menu is borrowed for the slide-in.
                if (this.state == 4) {
                    this.menuItems = this.mainMenu;
                }

                if (this.menuItems == null && this.state != 21) {
                    break;
                }

                if (this.state != 21) {
                    popupW = this.screenWidth;
                    // Rows are spaced font height minus one. The popup sits one and a half rows
                    // above the screen bottom, leaving room for the soft key labels.
                    popupH = (font.getHeight() - 1) * this.menuItems.length + 7;
                    popupX = (this.screenWidth >> 1) - (popupW >> 1) - 5;
                    popupY = this.screenHeight - popupH - (font.getHeight() - 1 + (font.getHeight() - 1 >> 1));
                }

                if (this.state == 26) {
                    popupX -= 10;
                    popupW += 20;
                }

                if (this.state != 4 && this.state != 21) {
                    // Dialog menus get a translucent band the full screen width behind their rows;
                    // the main menu is drawn straight over the background.
                    dg.fillPolygon(
                        new int[] { 0, this.screenWidth, this.screenWidth, 0 },
                        0,
                        new int[] { popupY, popupY, popupY + popupH, popupY + popupH },
                        0,
                        4,
                        -1606418432
                    );

                    g.setColor(986895);
                    g.drawRect(popupX, popupY, popupW + 10, popupH);
                }

                g.setFont(font);

                if (this.state != 21) {
                    for (int i = 0; i < this.menuItems.length; ++i) {

                        if (this.state == 28) {
                            if (i % 3 == 0) {
                                g.setColor(-1);
                            } else {
                                g.setColor(-22784);
                            }
                        } else if (i != this.selectedIndex) {
                            g.setColor(-22784);
                        } else if (this.state > 10) {
                            // The selected row's bar alternates colour every 250 ms.
                            boolean flash = System.currentTimeMillis() % 500L < 250L;
                            g.setColor(flash ? -22784 : -1110272);
                            g.fillRect(0, popupY + 4 + i * (font.getHeight() - 1), this.screenWidth, font.getHeight() - 1);
                            g.setColor(-1);
                        }

                        String itemText = this.menuItems[i];

                        // Empty rows act as spacers, so they get no On/Off suffix.
                        if (this.state == 22 && !itemText.equals("")) {
                            itemText = itemText + ": " + (settings[i] == 1 ? "On" : "Off");
                        }

                        int textX = 12;

                        if (this.state == 4) {
                            // Each row slides in from the right edge at one pixel per 4 ms, 200 ms
                            // after the row above. For example, at 400 ms on a 176-wide screen,
                            // row 0 is at x = 76 and row 1 at x = 126; x stops at 12.
                            textX = this.screenWidth - (int)(System.currentTimeMillis() - this.stateStartTime - i * 200 >> 2);
                            if (textX < 12) {
                                textX = 12;
                            }
                        }

                        g.drawString(itemText, textX, popupY + 4 + i * (font.getHeight() - 1), 20);
                    }
                }

                // Records table: every third name is a group heading and the others are entries.
                if (this.state == 21) {
                    ShopScreen.drawPanel(g, dg, 0, 0, this.screenWidth - 1, font.getHeight() + 2 + 2);
                    this.drawText(g, this.mainMenu[2], this.screenWidth >> 1, 2, 17);

                    String[] trackNames = new String[] {
                        "Spike", "Bonn", "Berlin", "Chase", "Kyoto", "Tokyo", "Miko", "Melbourne", "Sydney"
                    };

                    int tableY = (font.getHeight() - 1) * 2 + 5;
                    int tableH = (trackNames.length + 1) * (font.getHeight() - 1);
                    ShopScreen.drawPanel(g, dg, -1, tableY, this.screenWidth + 1, tableH);

                    String[][] records = this.raceCanvas.getRecords();
                    long now = System.currentTimeMillis();

                    for (int i = 0; i < trackNames.length; ++i) {
                        boolean isTitle = i % 3 == 0;
                        int rowY = (font.getHeight() - 1) * 3 + i * (font.getHeight() - 1);

                        drawShadowText(g, trackNames[i], isTitle ? 11 : 22, rowY, 20, isTitle ? -22784 : -1);

                        String value = "";
                        if (!isTitle) {
                            // Maps the six entry rows to records rows 0 to 5 (i = 1, 2, 4, 5, 7, 8
                            // give 0 to 5). The shown column switches between 0 and 1 every 2
                            // seconds.
                            value = records[i - 1 - i / 3][now % 4000L < 2000L ? 0 : 1];
                        }

                        // Anchor 24 right-aligns the value 11 pixels from the right edge.
                        drawShadowText(g, value, this.screenWidth - 11, rowY, 24, -22784);
                    }
                } else if (this.state != 22) {
                    if (this.state == 26) {
                        this.drawText(g, this.confirmQuestion, this.screenWidth >> 1, this.screenHeight >> 1, 33);
                        this.drawText(g, "Really?", 12, popupY - 2, 36);
                    } else if (this.paused) {
                        this.drawText(g, "Paused", 12, popupY - 2, 36);
                    }
                } else {
                    this.drawText(g, this.mainMenu[3] + ":", 12, popupY - 2, 36);
                }
                break;

            case 30:
            case 31:
            case 35:
                int panelW = this.screenWidth;
                // The panel holds five text rows plus 10 pixels of padding and sits 15 pixels
                // above the bottom.
                int panelH = (font.getHeight() - 1) * 5 + 5 * 2;
                int panelX = (this.screenWidth >> 1) - (panelW >> 1);
                int panelY = this.screenHeight - panelH - 15;

                // The ARGB colour makes the fill translucent; the clip then keeps scrolled text
                // inside the panel.
                dg.setARGBColor(-1606418432);
                g.fillRect(panelX, panelY, panelW, panelH);

                g.setColor(986895);
                g.drawRect(panelX, panelY, panelW, panelH);
                g.setClip(panelX, panelY, panelW, panelH);
                g.setFont(font);
                g.setColor(-1);

                if (this.state == 30 || this.state == 31) {
                    this.drawWrappedText(g, panelX + 1, panelY + 1, this.scrollOffset, panelW - 2, panelH - 2, font);

                    int thumbH = panelH >> 2;
                    int trackH = panelH - thumbH - 2;

                    // Same scroll range as the DOWN limit in keyPressed, but positive, so the
                    // thumb reaches the bottom of its track at the last scroll step.
                    int maxScroll = this.wrappedLines.length * (font.getHeight() - 1) - (font.getHeight() - 1) * 5 + 5 * 2;
                    // The thumb offset is proportional to how far the text has scrolled. For
                    // example, a trackH of 50 at half of maxScroll puts it at 2 + 25.
                    int thumbY = 2 + Math.abs(this.scrollOffset) * trackH / maxScroll;

                    g.setColor(-5592406);
                    g.fillRect(panelX + panelW - 6, panelY + thumbY, 4, thumbH);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);

                    // States 30 and 31 take their titles from main menu rows 4 and 5, the rows
                    // that open them.
                    this.drawText(g, this.mainMenu[this.state - 26] + ":", 12, panelY - 2, 36);
                } else if (this.state == 35) {
                    this.drawText(g, "Please wait...", this.screenWidth >> 1, panelY + (panelH >> 1), 33);
                }
        }

        // The "Reset" label on the records screen matches the select branch in keyPressed, which
        // asks to reset highscores there.
        if (this.state > 10) {
            if (this.leftSoftVisible) {
                if (this.state == 21) {                	
                    this.drawText(g, "Reset", 1, this.screenHeight - 1, 36);
                } else {
                    this.drawText(g, "Select", 1, this.screenHeight - 1, 36);
                }
            }

            if (this.rightSoftVisible) {
                this.drawText(g, "Back", this.screenWidth - 1, this.screenHeight - 1, 40);
            }
        }
    }

    /**
     * Busy-waits while repainting, so animations keep running for the whole duration.
     */
    private void delay(int millis) {
        long start = System.currentTimeMillis();
        repaintNow();
        while (System.currentTimeMillis() - start < millis) {
            repaintNow();
        }
    }

    /**
     * The back key is handled first and only where the Back label is shown. Then list navigation
     * and select work on menu states, and UP/DOWN scroll the text screens.
     */
    public void keyPressed(int keyCode) {
        // Leaving options saves the settings. The return goes to the pause menu or the main menu
        // depending on paused, with the options row selected.
        if (this.rightSoftVisible && isBackKey(keyCode)) {
            if (this.state == 22) {
                saveSettings();
                if (!this.paused) {
                    showMainMenu();
                    selectedIndex = 3;
                } else {
                    showPauseMenu(this.currentImage, null);
                    selectedIndex = 1;
                }
            } else if (this.state == 21) {
                showMainMenu();
                selectedIndex = 2;
            } else if (this.state == 24) {
                // Leaving the pause menu returns to the race screen and waits until this canvas is
                // hidden.
                if (previousScreen != null) {
                    display.setCurrent(previousScreen);
                }

                while (isShown()) {
                	try {
                		Thread.sleep(100L);
                	} catch (Exception e) { }
                }

                onHide();
            } else if (this.state == 26) {
                // Back in a dialog selects "No" and sends the left soft key code, so it runs the
                // normal No path.
                selectedIndex = 1;
                keyPressed(-6);
            } else if (this.state == 30) {
                showMainMenu();
                selectedIndex = 4;
            } else if (this.state == 31) {
                showMainMenu();
                selectedIndex = 5;
            }
        } else if (this.state == 20 || this.state == 21 || this.state == 22 || this.state == 24 || this.state == 26) {
            // Navigation wraps at both ends. A row with empty text is passed over by sending the
            // same key again until a non-empty row is reached.
            if (getGameAction(keyCode) == DOWN && this.menuItems != null) {
                selectedIndex++;
                if (selectedIndex >= this.menuItems.length) {
                    selectedIndex = 0;
                }
                if (this.menuItems[selectedIndex].equals("")) {
                    keyPressed(keyCode);
                    return;
                }
            } else if (getGameAction(keyCode) == UP && this.menuItems != null) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = this.menuItems.length - 1;
                }
                if (this.menuItems[selectedIndex].equals("")) {
                    keyPressed(keyCode);
                    return;
                }
            } else if (isSelectKey(keyCode)) {
                // On the records screen select means reset. The first press opens a confirmation;
                // the replay after Yes arrives with confirmed set and resets.
                if (this.state == 21) {
                    if (!confirmed) {
                        showConfirm(null, "Reset highscores?", keyCode, selectedIndex);
                    } else {
                        raceCanvas.resetMenu();
                    }
                    return;
                }

                // Actions are found by comparing the row's text with each menu's labels in order,
                // so if two menus share a label, the earlier branch handles it.
                String action = this.menuItems[selectedIndex];

                // Rows 0 and 1 set states 8 and 9, which end the menu loop in run and start a
                // race.
                if (action.equals(this.mainMenu[0])) {
                    this.state = 8;
                } else if (action.equals(this.mainMenu[1])) {
                    this.state = 9;
                } else if (action.equals(this.mainMenu[2])) {
                    this.menuItems = null;
                    selectedIndex = 0;
                    this.rightSoftVisible = true;
                    this.state = 21;
                    raceCanvas.prepareMenu();
                } else if (action.equals(this.mainMenu[3])) {
                    this.menuItems = optionsMenu;
                    selectedIndex = 0;
                    this.rightSoftVisible = true;
                    this.state = 22;
                } else if (action.equals(this.mainMenu[4])) {
                    showHelp();
                } else if (action.equals(this.mainMenu[5])) {
                    loadTitle();
                    wrapText(aboutText, screenWidth - 20, font);

                    this.rightSoftVisible = true;
                    this.leftSoftVisible = false;
                    this.state = 31;
                    this.scrollOffset = 0;
                } else if (action.equals(this.mainMenu[6])) {
                    if (!confirmed) {
                        showConfirm(null, action, keyCode, selectedIndex);
                    } else {
                        // Clearing thread also ends the outer loop in run.
                        this.thread = null;
                        this.midlet.exitApp();
                    }

                    return;
                } else if (action.equals(this.optionsMenu[0])) {
                    // 1 - x flips the sound setting between 0 and 1. It is saved only when the
                    // options screen is left with Back.
                    settings[0] = 1 - settings[0];
                    sound.stopSounds();
                    
                } else if (action.equals(this.pauseMenu[0])) {
                    // Pause actions ask first and act on the replay after Yes.
                    if (!confirmed) {
                        showConfirm(null, action, keyCode, selectedIndex);
                    } else {
                        raceCanvas.resetRace();
                    }
                } else if (action.equals(this.pauseMenu[2])) {
                    if (!confirmed) {
                        showConfirm(null, action, keyCode, selectedIndex);
                    } else {
                        raceCanvas.restart();
                        if (previousScreen != null) {
                            display.setCurrent(previousScreen);
                        }
                    }
                    return;
                } else if (action.equals(new String[] { "Yes", "No" }[0]) || action.equals(new String[] { "Yes", "No" }[1])) {
                    this.state = this.savedState;
                    this.menuItems = this.savedMenuItems;

                    if (confirmIndex != Integer.MAX_VALUE) {
                        selectedIndex = confirmIndex;
                    }

                    this.leftSoftVisible = this.savedLeftSoftVisible;
                    this.rightSoftVisible = this.savedRightSoftVisible;

                    // Yes replays the original key with confirmed true, and then confirmed is
                    // cleared again whatever the answer was.
                    if (action.equals(new String[] { "Yes", "No" }[0])) {
                        confirmed = true;
                        if (confirmKey != Integer.MAX_VALUE) {
                            keyPressed(confirmKey);
                        }
                        if (previousScreen != null) {
                            display.setCurrent(previousScreen);
                        }
                    }

                    confirmed = false;
                }
            }
        } else if (this.state == 30 || this.state == 31) {
            if (getGameAction(keyCode) == UP) {
                // UP scrolls back one row, stopping at the top (offset 0).
                this.scrollOffset += font.getHeight() - 1;
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
            } else if (getGameAction(keyCode) == DOWN) {
                // Lowest offset: all rows minus the five visible rows, plus 10 pixels. For
                // example, a row height of 12 with 20 lines gives -(240 - 60 + 10) = -190.
                int maxScroll = -(this.wrappedLines.length * (font.getHeight() - 1) - (font.getHeight() - 1) * 5 + 10);

                this.scrollOffset -= font.getHeight() - 1;
                if (this.scrollOffset < maxScroll) {
                    this.scrollOffset = maxScroll;
                }
            }
        }
    }

    public void keyReleased(int i) {
    }

    /**
     * serviceRepaints makes paint run before this returns, so the thread's timed loops see each
     * frame drawn.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * The main menu has no Back label, so the back key is ignored there.
     */
    public void showMainMenu() {
        this.state = 20;
        this.menuItems = this.mainMenu;
        this.leftSoftVisible = true;
        this.rightSoftVisible = false;
    }

    /**
     * Can be called from outside, possibly before run has loaded strings, so the menus are loaded
     * on demand.
     */
    public void showPauseMenu(Image image, Displayable disp) {
        if (this.pauseMenu == null) {
            loadStrings();
        }

        this.state = 24;
        this.menuItems = this.pauseMenu;
        this.rightSoftVisible = true;
        this.leftSoftVisible = true;

        if (disp != null) {
            previousScreen = disp;
        }

        this.display.setCurrent(this);
    }

    /**
     * Saves the screen, then turns it into a Yes/No dialog. The given key and row are kept so that
     * after Yes the original select can be replayed on the restored screen.
     */
    private void showConfirm(Displayable disp, String question, int keyCode, int index) {
        this.confirmed = false;

        if (disp != null) {
            previousScreen = disp;
        }

        display.setCurrent(this);
        this.savedState = this.state;
        this.savedMenuItems = this.menuItems;
        this.savedLeftSoftVisible = this.leftSoftVisible;
        this.savedRightSoftVisible = this.rightSoftVisible;
        
        this.state = 26;
        this.menuItems = new String[] { "Yes", "No" };
        this.selectedIndex = 0;
        this.confirmQuestion = question;
        this.confirmKey = keyCode;
        this.confirmIndex = index;
        this.rightSoftVisible = true;
        this.leftSoftVisible = true;
        
        // Paints the dialog straight away rather than waiting for the next repaint.
        repaint();
        serviceRepaints();
    }

    /**
     * Texts are read again each time, since run clears them before every race.
     */
    public void showHelp() {
        loadTitle();
        wrapText(this.helpText, this.screenWidth - 20, font);
        this.state = 30;
        this.scrollOffset = 0;
        this.leftSoftVisible = false;
        this.rightSoftVisible = true;
    }

    /**
     * -6 and -7 are the left and right soft keys of the Nokia full canvas, matching the Select and
     * Back labels paint draws.
     */
    public boolean isSelectKey(int c) {
        return getGameAction(c) == FIRE || c == -6;
    }

    public boolean isBackKey(int c) {
        return c == -7;
    }

    /**
     * Greedy word wrap into wrappedLines. Each word keeps its trailing space, and a word that does
     * not fit is retried on the next pass after the current line is flushed.
     */
    private void wrapText(String text, int width, Font font) {
        int oldState = this.state;
        // Shows "Please wait..." at once, since measuring every word can be slow. The old state is
        // restored at the end, before the caller sets its own.
        this.state = 35;

        repaint();
        serviceRepaints();

        StringBuffer line = new StringBuffer();
        Vector lines = new Vector();
        int i = 0;

        while (i < text.length()) {
            int lastIndex = text.indexOf(' ', i);
            // '¤' marks a forced line break
            int newlineIndex = text.indexOf('¤', i);

            // With no space left after i, the line built so far is the last one kept.
            if (lastIndex < 0) {
                lines.addElement(line.toString());
                break;
            }

            // The line is flushed when adding the next word would exceed width, or when a break
            // mark comes before the next space.
            if (font.stringWidth(line.toString() + text.substring(i, lastIndex + 1)) > width || (newlineIndex > 0 && newlineIndex < lastIndex)) {
                lines.addElement(line.toString());
                line.setLength(0);

                // At a break mark i moves one character; otherwise i stays put so the same word
                // starts the new line.
                if (newlineIndex >= 0 && newlineIndex < lastIndex) {
                    i++;
                }
            } else {
                line.append(text.substring(i, lastIndex + 1));
                i = lastIndex + 1;
            }
        }

        // Copies the Vector into an array so paint and keyPressed can use its length for the
        // scroll range.
        this.wrappedLines = new String[lines.size()];

        for (int n = 0; n < wrappedLines.length; n++) {
            this.wrappedLines[n] = (String) lines.elementAt(n);
        }

        this.state = oldState;
    }

    /**
     * Draws lines at the same spacing as the scroll step, shifted by the offset, and skips lines
     * outside the visible band.
     */
    private void drawWrappedText(Graphics g, int x, int y, int offset, int width, int height, Font font) {
        if (this.wrappedLines == null) {
            return;
        }

        int lineY = y + offset;

        for (int i = 0; i < this.wrappedLines.length; i++) {
            // A line just above the top is still drawn, so text scrolling out is clipped smoothly
            // rather than vanishing.
            if (lineY >= y - font.getHeight() && lineY < y + height) {
                g.drawString(this.wrappedLines[i], x, lineY, 20);
            }

            lineY += font.getHeight() - 1;
        }
    }

    public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        this.drawShadowText(graphics, text, x, y, anchor, -1);
    }

    /**
     * Draws a dark copy one pixel down and right, then the text in the given colour on top, giving
     * a drop shadow.
     */
    public static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(986895);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Reads the menu labels from fixed positions in d.b: 7 main rows, 1 options row, 4 strings
     * that are not kept, then 4 pause rows. Any failure is ignored, leaving the remaining labels
     * null.
     */
    private void loadStrings() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d.b"));
            this.mainMenu = new String[7];
            this.optionsMenu = new String[1];
            this.pauseMenu = new String[4];

            // The labels start at a fixed byte offset in the resource, so the file layout must
            // stay in step with this skip.
            in.skip(3144L);

            for (int i = 0; i < this.mainMenu.length; i++) {
                this.mainMenu[i] = in.readUTF();
            }

            for (int i = 0; i < this.optionsMenu.length; i++) {
                this.optionsMenu[i] = in.readUTF();
            }

            for (int i = 0; i < 4; i++) {
                in.readUTF();
            }

            for (int i = 0; i < this.pauseMenu.length; i++) {
                this.pauseMenu[i] = in.readUTF();
            }

            in.close();
            
        } catch (Exception e) {
        	//swallow
        }
    }

    private void onHide() {
    }

    /**
     * About text is the MIDlet name and version followed by the first string at this offset; help
     * is the string after it.
     */
    private void loadTitle() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d.b"));

        try {
            in.skip(3563L);

            this.aboutText = midlet.getAppProperty("MIDlet-Name") + " Version " + midlet.getAppProperty("MIDlet-Version") + in.readUTF();
            this.helpText = in.readUTF();

            in.close();
        } catch (Exception e) {
        	//swallow
        }
    }

    /**
     * If the store or record is missing, the exception is ignored and the defaults in settings
     * remain.
     */
    private void loadSettings() {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readRecord("rO")));

            for (int i = 0; i < settings.length; i++) {
                settings[i] = dis.readInt();
            }
        } catch (Exception e) {
        	//swallow
        }
    }

    /**
     * Writes all five ints in order, the same layout loadSettings reads.
     */
    private void saveSettings() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            for (int i = 0; i < settings.length; i++) {
                dos.writeInt(settings[i]);
            }

            writeRecord("rO", bos.toByteArray());
        } catch (Exception e) {
        	//swallow
        }
    }

    /**
     * Opens without creating, so a missing store throws to the caller. The data is always taken
     * from record 1.
     */
    public byte[] readRecord(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /**
     * Creates the store when needed. A store with exactly one record has record 1 overwritten;
     * otherwise the data is added, which in a new store becomes record 1.
     */
    public void writeRecord(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);

        // Copies the data into a fresh array before storing it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(data, 0, data.length);
        data = bos.toByteArray();
        
        if (rs.getNumRecords() == 1) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }

        rs.closeRecordStore();
    }

    /**
     * Loads "/name.png" from the jar and returns null on any failure, so callers must allow for a
     * missing image.
     */
    public static Image loadImage(String name) {
        try {
        	return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
    }

    /**
     * Does nothing unless settings[1] is non-zero. Any running vibration is stopped first so the
     * new duration starts fresh at level 50.
     */
    public static void vibrate(int duration) {
        if (settings[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            } catch (Exception e) {
            	//swallow
            }
        }
    }
    
    /**
     * Draws one frame of a sprite strip by clipping to the destination rectangle and drawing the
     * whole image shifted so (srcX, srcY) lands at (destX, destY). For example, the fourth helmet
     * frame, srcX 54 drawn at 62, places the image at x = 8.
     */
    public static void drawSpriteFrame(Image image, int srcX, int srcY, int width, int height, Graphics g, int destX, int destY) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();

        // The caller's clip is saved and restored, so frames can be drawn inside panels without
        // widening their clip.
        g.setClip(destX, destY, width, height);
        g.drawImage(image, destX - srcX, destY - srcY, 20);
        g.setClip(oldX, oldY, oldW, oldH);
    }
}
