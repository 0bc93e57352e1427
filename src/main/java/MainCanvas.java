/*
 * Runs a MIDlet's title, menu and text screens as a small state machine. A background thread in
 * run moves the numbered state through the splash, the intro animation and the main menu, then
 * hands the display to GameCanvas for a race and loops back. paint draws whatever the current
 * state is. keyPressed runs on the UI thread and changes the same fields: state, items,
 * indexChosen, backdrop and the softkey flags. A confirm box saves the current screen, and after
 * Yes it replays the original key with confirmed set. The static settings array is stored as ints
 * in record store "rO", and menu and text strings are read from resource "/d.b" at fixed offsets.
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

/*****************************************************************************
 *  MainCanvas.java
 * Clae ini merupakan class yang berfungsi sebagai Canvas (tampilan Midlet) Utama.
 * 
 * @class       MainCanvas
 * @extends     FullCanvas
 */
public class MainCanvas extends FullCanvas implements Runnable
{
    
    public static String pressAnyKey = "Press any key";

    /**
     * Variabel untuk class Start.
     */
    private Start midlet;
    
    /**
     * Variabel untuk class Display.
     */
    private Display display;
    
    /**
     * Variabel untuk class Displayable.
     */
    private Displayable returnScreen;
    
    /**
     * Variabel untuk class GameCanvas.
     */
    private GameCanvas gameScreen;
    
    /**
     * Image untuk gambar background.
     */
    private Image backdrop;

    /**
     * Image untuk ikon.
     */
    private Image icon;
    
    /**
     * Variabel untuk Font.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    /**
     * Variabel untuk Thread.
     */
    private Thread thread;
    
    /**
     * Variabel berukuran width.
     */
    private int width;
    
    /**
     * Variabel berukuran height.
     */
    private int height;
    
    /**
     * Variabel State.
     */
    private int state;
    
    /**
     * Variabel untuk menu-menu.
     */
    private String items[];
    
    /**
     * Variabel untuk selected index.
     */
    private int indexChosen;
    
    /**
     * Variabel Offset scroll.
     */
    private int offset;
    
    /**
     * Variabel untuk baris-baris teks.
     */
    private String wrappedLines[];
    
    /**
     * Variabel Softkey 1.
     */
    private boolean leftSoftkey;
    
    /**
     * Variabel Softkey 2.
     */
    private boolean rightSoftkey;
    
    /**
     * Variabel Pause.
     */
    private boolean paused = false;
    
    
    /**
     * Set true only while keyPressed replays the key saved by showConfirm after a Yes, so the
     * branch that asked for confirmation performs its action; it is set back to false right after
     * the replay.
     */
    public boolean confirmed = false;
    
    /**
     * Snapshot of the screen the confirm box replaces, taken by showConfirm; the Yes/No branch of
     * keyPressed restores state, items and both softkey flags from these fields.
     */
    private int savedState;
    private String savedItems[];
    private boolean savedLeftSoftkey;
    private boolean savedRightSoftkey;
    private String confirmMessage;
    /**
     * Key and menu index to restore after the confirm box; keyPressed treats 0x7fffffff in either
     * field as no value and then skips replaying the key or restoring the index.
     */
    private int confirmKeyCode;
    public int confirmIndex;
    /**
     * Created in run only after loadSettings, so it is null during the splash.
     */
    public SoundPlayer sound;
    
    /**
     * Reference time for the intro animations in states 3 and 4, reset at each step from one to
     * the next.
     */
    private long startTime;
    /**
     * Static, so other classes read it as well. Entries 0, 1, 2 and 4 are flipped between 1 and 0
     * by the options menu, and paint shows "On" only for a value of exactly 1. Entry 3 is not
     * toggled in this class, and entry 1 gates vibrate. The defaults stay unless loadSettings
     * reads record store "rO".
     */
    public static int settings[] = new int[] { 1, 1, 1, 10, 1 };
    
    /**
     * Filled by loadStrings and set to null by clearStrings; keyPressed compares the selected item
     * against these arrays by string equality.
     */
    private String mainMenu[];
    private String optionsMenu[];
    private String inGameMenu[];
    /**
     * Filled together by loadTitle and dropped in run before a race starts.
     */
    private String helpText;
    private String aboutText;

    /**
     * Konstruktor MainCanvas.
     */
    public MainCanvas(Start midlet, Display display)
    {
        this.midlet = midlet;
        this.display = display;
        // gameScreen, width and height are all set before the thread starts, because run and paint
        // read them.
        gameScreen = new GameCanvas(display, this);
        width = getWidth();
        height = getHeight();
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Proses MainCanvas dijalankan.
     */
    public void run()
    {
        try
        {
            // Polls every 100 ms until the canvas is on screen, so the splash time below counts
            // only while it can be seen.
            while(!isShown())
            {
                thread.sleep(100L);
            }
            // State 1 has no case in paint, so paint only draws the splash image centred, then the
            // image is released after 2.5 s.
            state = 1;
            backdrop = loadImage("mrg");
            waitMillis(2500);
            backdrop = null;
            loadSettings();
            sound = new SoundPlayer();
            sound.playSound(2, 1);
            state = 3;
            do
            {
                // Exiting from the menu sets thread to null, which ends this loop on the next
                // pass.
                if(thread == null)
                {
                    break;
                }
                // The strings and images are loaded again on each pass because they are released
                // before every race.
                loadStrings();
                backdrop = loadImage("l");
                icon = loadImage("h");
                startTime = System.currentTimeMillis();
                // No sleep in this loop; refresh yields instead. elapsed >> 4 is elapsed / 16, so
                // state 3 lasts 128 × 16 = 2048 ms, which is exactly when the icon in paint
                // reaches x = 6. State 4 then lasts 1700 ms. After a race state is 5, so both
                // phases are skipped.
                while(state > 2 && state < 5)
                { 
                    refresh();
                    if((state == 3 && (System.currentTimeMillis() - startTime >> 4) >= 128L) || (state == 4 && (System.currentTimeMillis() - startTime) > 1700L))
                    {
                        startTime = System.currentTimeMillis();
                        state++;
                    }
                }
                showMainMenu();
                indexChosen = 0;
                // Polls every 62 ms so the highlight keeps blinking. keyPressed ends the loop by
                // setting state 8 or 9, the only values at or below 10 that it sets here.
                while(state > 10)
                {
                    refresh();
                    try
                    {
                        Thread.sleep(62L);
                    }
                    catch(Exception _ex) { }
                }
                // State 8 gives difficulty 0 and state 9 gives difficulty 1.
                gameScreen.difficulty = state - 8;
                // State 2 is painted once as "Please wait..." before the texts and images are
                // dropped and the game screen is laid out.
                state = 2;
                helpText = null;
                aboutText = null;
                wrappedLines = null;
                refresh();
                backdrop = null;
                icon = null;
                gameScreen.layout();
                // Kept true while the race runs, so a return to this canvas through
                // showInGameMenu tiles the backdrop and shows "Paused".
                paused = true;
                sound.playSound(3, 0);
                // The menu strings are freed for the race. showInGameMenu reloads them when
                // inGameMenu is null.
                clearStrings();
                display.setCurrent(gameScreen);
                // Blocks this thread until the race ends; menus shown during the race come from
                // showInGameMenu on other calls.
                gameScreen.runRace();
                // Cleared so that a later Back from the in-game menu cannot switch to a finished
                // race.
                returnScreen = null;
                display.setCurrent(this);
                paused = false;
                // State 5 makes the next pass skip the intro loop and go straight to the main
                // menu.
                state = 5;
            } while(true);
        }
        catch(Exception _ex) { }
    }
    
    /**
     * Proses pewarnaan MainCanvas.
     */
    public void paint(Graphics g)
    {
        int x = 0;
        int y = 0;
        int panelWidth = 0;
        int panelHeight = 0;
        // DirectGraphics is needed for the translucent ARGB panel fills below.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setColor(0xffffff);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
        if(backdrop != null)
        {
            // The intro tiles the image every 24 px along the top and slides one more copy in from
            // the right edge at 1 px per 16 ms.
            if(state == 3)
            {
                for(int i = 0; i < width; i += 24)
                {
                    g.drawImage(backdrop, i, 0, 20);
                }
                g.drawImage(backdrop, (int)(width - (System.currentTimeMillis() - startTime >> 4)), 0, 20);
            } 
            else if(paused && (backdrop.getWidth() < width || backdrop.getHeight() < height))
            {
                // Rows and columns use size / tile + 1 so a partial tile covers the remainder; for
                // example, height 208 with a 50 px tile gives 5 rows.
                for(int i = 0; i < height / backdrop.getHeight() + 1; i++)
                {
                    for(int j = 0; j < width / backdrop.getWidth() + 1; j++)
                    {
                        g.drawImage(backdrop, j * backdrop.getWidth(), i * backdrop.getHeight(), 20);
                    }
                }
            } else
            {
                // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
                g.drawImage(backdrop, width >> 1, height >> 1, 3);
            }
        } else
        if(paused)
        {
            // Paused with no backdrop falls back to a solid red fill.
            g.setColor(0xee0000);
            g.fillRect(0, 0, width, height);
        }
        if(icon != null && (state != 21) &&  (state != 28))
        {
            int xPos = 6;
            if(state == 3)
            {
                // The icon starts at x = -122 and moves 1 px per 16 ms, so it reaches 6 after 2048
                // ms and is then clamped.
                xPos = -122 + (int)(System.currentTimeMillis() - startTime >> 4);
                if(xPos > 6)
                {
                    xPos = 6;
                }
            }
            g.drawImage(icon, xPos, 9, 20);
        }
        switch (state)
        {
            case 2:
            g.setColor(0xff0000);
            g.fillRect(0, 0, width, height);
            g.setFont(font);
            // Anchor 1 | 32 is HCENTER | BOTTOM.
            drawText(g, "Please wait...", width >> 1, height >> 1, 1 | 32);
            break;

            case 4:
            case 20:
            case 21:
            case 22:
            case 24:
            case 26:
            if(state == 4)
            {
                items = mainMenu;
            }
            if(items != null || state == 21)
            {
                if(state != 21)
                {
                    // Each row is 9 px high plus 7 px of padding; for example, 7 items give a 70
                    // px panel placed 13 px above the bottom edge. With x = -5 and a fill width of
                    // panelWidth + 10, the panel spans the full screen width.
                    panelWidth = width;
                    panelHeight = 9 * items.length + 7;
                    x = (width >> 1) - (panelWidth >> 1) - 5;
                    y = height - panelHeight - 13;
                }
                if(state == 26)
                {
                    // The confirm panel is 20 px wider and starts at x = -15.
                    x -= 10;
                    panelWidth += 20;
                }
                // The intro state 4 and the records screen draw no panel; the others use an alpha
                // of 0xa0 over the backdrop.
                if(state != 4 && state != 21)
                {
                    dg.setARGBColor(0xa0400000);
                    g.fillRect(x, y, panelWidth + 10, panelHeight);
                    g.setColor(0);
                    g.drawRect(x, y, panelWidth + 10, panelHeight);
                }
                g.setFont(font);
                if(state != 21)
                {
                    for(int m = 0; m < items.length; m++)
                    {
                        if(state == 28)
                        {
                            if(m % 3 == 0)
                            {
                                g.setColor(0xffffff);
                            } else
                            {
                                g.setColor(0xffa700);
                            }
                        } else
                        if(m != indexChosen)
                        {
                            g.setColor(0xffa700);
                        } else
                        if(state > 10)
                        {
                            g.setColor(System.currentTimeMillis() % 500L >= 250L ? 0xef0f00 : 0xffa700);
                            g.fillRect(0, (y + 4) + m * 9, width, 9);
                            g.setColor(0xffffff);
                        }
                        String item = items[m];
                        // Option row m shows settings[m], so the order of optionsMenu must match
                        // the indices of settings; blank rows get no On/Off label.
                        if(state == 22 && !item.equals(""))
                        {
                            item = item + ": " + (settings[m] != 1 ? "Off" : "On");
                        }
                        int dx = 12;
                        if(state == 4)
                        {
                            // Each row starts 200 ms after the one above and moves 1 px per 4 ms
                            // until it stops at x = 12; for example, row 2 at 800 ms is at width -
                            // ((800 - 400) >> 2) = width - 100.
                            dx = width - (int)((System.currentTimeMillis() - startTime) - m * 200 >> 2);
                            if(dx < 12)
                            {
                                dx = 12;
                            }
                        }
                        // Anchor 20 is TOP | LEFT.
                        g.drawString(item, dx, (y + 4) + m * 9, 20);
                    }

                }
                if(state == 21)
                {
                    // Every third row (n % 3 == 0) is an unindented heading with no value. Other
                    // rows take values from record row n - 1 - n / 3: n = 1, 2, 4, 5, 7, 8 map to
                    // rows 0 to 5, so getRecords must return six rows.
                    String rowNames[] = {"Spike", "Bonn", "Berlin", "Chase", "Kyoto", "Tokyo", "Miko", "Melbourne", "Sydney"};
                    ScoreScreen.drawPanel(g, dg, 0, 0, width - 1, font.getHeight() + 2);
                    drawText(g, mainMenu[2], width >> 1, 1, 17);
                    // The header band is one font height plus 2 px and holds the title of
                    // mainMenu[2], the item that opens this screen.
                    ScoreScreen.drawPanel(g, dg, -1, 23, width + 1, (rowNames.length + 1) * 9);
                    String recordValues[][] = gameScreen.getRecords();
                    long t = System.currentTimeMillis();
                    for(int n = 0; n < rowNames.length; n++)
                    {
                        drawShadowText(g, rowNames[n], n % 3 != 0 ? 11 : 2, 27 + n * 9, 20, n % 3 == 0 ? 0xffa700 : 0xffffff);
                        // The value column switches between column 0 and column 1 every 2 s (t %
                        // 4000).
                        drawShadowText(g, n % 3 != 0 ? recordValues[n - 1 - n / 3][(t % 4000L < 2000L ? 0 : 1)] : "", width - 11, 27 + n * 9, 24, 0xffa700);
                    }

                } else
                if(state == 22)
                {
                    // Titles sit just above the panel; anchor 4 | 32 is LEFT | BOTTOM.
                    drawText(g, mainMenu[3] + ":", 12, y - 2, 4 | 32);
                } else
                if(state == 26)
                {
                    drawText(g, confirmMessage, width >> 1, height >> 1, 1 | 32);
                    drawText(g, "Really?", 12, y - 2, 4 | 32);
                } else
                if(paused)
                {
                    drawText(g, "Paused", 12, y - 2, 4 | 32);
                }
            }
            break;

            case 30:
            case 31:
            case 35:
            int boxWidth = width;
            int boxHeight = 55;
            int boxPosX = (width >> 1) - (boxWidth >> 1);
            // The scroll box is 55 px high and sits 15 px above the bottom edge.
            int boxPosY = height - boxHeight - 15;
            dg.setARGBColor(0xa0400000);
            g.fillRect(boxPosX, boxPosY, boxWidth, boxHeight);
            g.setColor(0);
            g.drawRect(boxPosX, boxPosY, boxWidth, boxHeight);
            // Clipped to the box so scrolled lines do not spill out; the full clip is restored
            // before the title is drawn.
            g.setClip(boxPosX, boxPosY, boxWidth, boxHeight);
            g.setFont(font);
            g.setColor(0xffffff);
            if(state == 30 || state == 31)
            {
                // offset is zero or negative and moves all lines up by that many pixels.
                drawWrappedLines(g, boxPosX + 1, boxPosY + 1, offset, boxWidth - 2, boxHeight - 2, font);
                int thumbHeight = boxHeight >> 2;
                int thumbTravel = boxHeight - thumbHeight - 2;
                // The last line is reached at this scroll distance. The thumb travels thumbTravel =
                // 55 - 13 - 2 = 40 px, so an offset of -maxScroll puts it 40 px down.
                int maxScroll = wrappedLines.length * 9 - 45 + 10;
                g.setColor(0xaaaaaa);
                // Thumb position is |offset| × 40 / maxScroll; for example, with maxScroll 100 and
                // offset -50 it is 20 px below the top of the box plus 2.
                g.fillRect(boxPosX + boxWidth - 6, boxPosY + 2 + (Math.abs(offset) * thumbTravel) / maxScroll, 4, thumbHeight);
                g.setClip(0, 0, width, height);
                // state - 26 maps 30 to mainMenu[4] and 31 to mainMenu[5], the items that open
                // help and about.
                drawText(g, mainMenu[state - 26] + ":", 12, boxPosY - 2, 4 | 32);
            } else
            if(state == 35)
            {
                drawText(g, "Please wait...", width >> 1, boxPosY + (boxHeight >> 1), 1 | 32);
            }
            break;
        }
        // Softkey labels are drawn only in interactive states; on the records screen the left
        // softkey is labelled "Reset".
        if(state > 10)
        {
            if(leftSoftkey)
            {
                if(state == 21)
                {
                    drawText(g, "Reset", 1, height - 1, 4 | 32);
                } else
                {
                    drawText(g, "Select", 1, height - 1, 4 | 32);
                }
            }
            if(rightSoftkey)
            {
                drawText(g, "Back", width - 1, height - 1, 8 | 32);
            }
        }
    }
    
    /**
     * Proses menanti dalam waktu beberapa milidetik.
     */
    private void waitMillis(int milli)
    {
        // Repaints once, then sleeps in 100 ms steps, so the real wait can run up to one step past
        // milli.
        long t = System.currentTimeMillis();
        refresh();
        while(System.currentTimeMillis() - t < (long)milli) 
        {
            try
            {
                thread.sleep(100L);
            }
            catch(Exception e) { }
        }
    }
    
    /**
     * Proses tombol yang ditekan.
     */
    public void keyPressed(int k)
    {
        // Back is handled only while the right softkey is shown; every other key falls to the
        // branches below.
        if(rightSoftkey && isBackKey(k))
        {
            if(state == 22)
            {
                // Settings are saved on leaving options. The screen returns to the main menu with
                // the options item selected, or, while paused, to the in-game menu at index 1.
                saveSettings();
                if(!paused)
                {
                    showMainMenu();
                    indexChosen = 3;
                } else
                {
                    showInGameMenu(backdrop, null);
                    indexChosen = 1;
                }
            } else
            if(state == 21)
            {
                showMainMenu();
                indexChosen = 2;
            }
            else if(state == 24)
            {
                // Returns to the screen stored by showInGameMenu and releases the menu strings;
                // state stays 24.
                backdrop = null;
                if(returnScreen != null)
                {
                    display.setCurrent(returnScreen);
                }
                clearStrings();
            } 
            else if(state == 26)
            {
                // Back in the confirm box acts as choosing "No" (index 1) and pressing the fire
                // key -6.
                indexChosen = 1;
                keyPressed(-6);
            } 
            else if(state == 30)
            {
                // Help and about go back with their own items (4 and 5) selected again.
                showMainMenu();
                indexChosen = 4;
            } 
            else if(state == 31)
            {
                showMainMenu();
                indexChosen = 5;
            }
        } 
        else if(state == 20 || state == 21 || state == 22 || state == 24 || state == 26)
        {
            // Selection wraps at both ends; for example, DOWN on the last row goes to 0. A blank
            // row is skipped by handling the same key again.
            if(getGameAction(k) == DOWN && items != null)
            {
                indexChosen++;
                if(indexChosen >= items.length)
                {
                    indexChosen = 0;
                }
                if(items[indexChosen].equals(""))
                {
                    keyPressed(k);
                }
            } 
            else if(getGameAction(k) == UP && items != null)
            {
                indexChosen--;
                if(indexChosen < 0)
                {
                    indexChosen = items.length - 1;
                }
                if(items[indexChosen].equals(""))
                {
                    keyPressed(k);
                }
            } 
            else if(isFireKey(k))
            {
                // The first fire press on the records screen opens the confirm box; only the
                // replay after Yes, with confirmed true, resets the records.
                if(state == 21)
                {
                    if(!confirmed)
                    {
                        showConfirm(null, "Reset highscores?", k, indexChosen);
                    } else
                    {
                        gameScreen.resetRecords();
                    }
                    return;
                }
                // Items are matched by text in this order, so an option or in-game string equal to
                // a main menu string is handled as the main menu item.
                String item = items[indexChosen];
                if(item.equals(mainMenu[0]))
                {
                    // States 8 and 9 end the menu loop in run and start a race.
                    state = 8;
                } 
                else if(item.equals(mainMenu[1]))
                {
                    state = 9;
                } 
                else if(item.equals(mainMenu[2]))
                {
                    // items is set to null so paint skips the list and draws the records table
                    // instead.
                    items = null;
                    indexChosen = 0;
                    rightSoftkey = true;
                    state = 21;
                    gameScreen.initRecords();
                } 
                else if(item.equals(mainMenu[3]))
                {
                    items = optionsMenu;
                    indexChosen = 0;
                    rightSoftkey = true;
                    state = 22;
                } 
                else if(item.equals(mainMenu[4]))
                {
                    showHelp();
                } 
                else if(item.equals(mainMenu[5]))
                {
                    // loadTitle fills aboutText, which is wrapped 20 px narrower than the screen;
                    // about shows no Select softkey.
                    loadTitle();
                    wrapText(aboutText, width - 20, font);
                    rightSoftkey = true;
                    leftSoftkey = false;
                    state = 31;
                    offset = 0;
                }
                else if(item.equals(mainMenu[6]))
                {
                    if(!confirmed)
                    {
                        showConfirm(null, item, k, indexChosen);
                    } else
                    {
                        // Clearing thread also stops the loop in run.
                        thread = null;
                        midlet.exitApp();
                    }
                    return;
                } 
                else if(item.equals(optionsMenu[0]))
                {
                    settings[0] = 1 - settings[0];
                    // Sound is stopped whenever entry 0 is toggled.
                    sound.stopSounds();
                } else if(item.equals(optionsMenu[1]))
                {
                    settings[1] = 1 - settings[1];
                } else if(item.equals(optionsMenu[2]))
                {
                    settings[2] = 1 - settings[2];
                } else if(item.equals(optionsMenu[4]))
                {
                    settings[4] = 1 - settings[4];
                } else if(item.equals(inGameMenu[0]))
                {
                    if(!confirmed)
                    {
                        showConfirm(null, item, k, indexChosen);
                    } else
                    {
                        // After Yes, the Yes/No branch then switches to returnScreen, if one is
                        // set.
                        gameScreen.resetRace();
                    }
                } 
                else if(item.equals(inGameMenu[2]))
                {
                    if(!confirmed)
                    {
                        showConfirm(null, item, k, indexChosen);
                    } else
                    {
                        // Dropping backdrop also ends the tiled paused background.
                        gameScreen.reset();
                        backdrop = null;
                    }
                    return;
                } 
                else if(item.equals((new String[] { "Yes", "No" })[0]) || item.equals((new String[] { "Yes", "No" })[1]))
                {
                    state = savedState;
                    items = savedItems;
                    if(confirmIndex != 0x7fffffff)
                    {
                        indexChosen = confirmIndex;
                    }
                    leftSoftkey = savedLeftSoftkey;
                    rightSoftkey = savedRightSoftkey;
                    if(item.equals((new String[] { "Yes", "No" })[0]))
                    {
                        confirmed = true;
                        if(confirmKeyCode != 0x7fffffff)
                        {
                            keyPressed(confirmKeyCode);
                        }
                        if(returnScreen != null)
                        {
                            display.setCurrent(returnScreen);
                        }
                    }
                    confirmed = false;
                }
            }
        } 
        else
            if((state == 30 || state == 31))
            {
                // Each key moves the text by 9 px; UP stops at offset 0, the top of the text.
                if(getGameAction(k) == UP)
                {
                    offset += 9;
                    if(offset > 0)
                    {
                        offset = 0;
                    }
                } else
                    if(getGameAction(k) == DOWN)
                    {
                        // This floor is the negative of maxScroll in paint, so the offset stays
                        // within [-maxScroll, 0] and moves 9 px, one line, per key press.
                        int minOffset = -(wrappedLines.length * 9 - 45 + 10);
                        offset -= 9;
                        if(offset < minOffset)
                    {
                        offset = minOffset;
                    }
                }
            }
    }
    
    /**
     * Proses tombol yang dilepas.
     */
    public void keyReleased(int k) { }
    
    /**
     * Proses refresh MainCanvas dengan update tampilan.
     */
    public void refresh()
    {
        // serviceRepaints waits for paint to finish, and yield gives the UI thread time for keys
        // during the intro loop, which has no sleep.
        repaint();
        serviceRepaints();
        Thread.yield();
    }
    
    /**
     * Proses menampilkan Menu Utama.
     */
    public void showMainMenu()
    {
        // The main menu has no Back, so only the left softkey is shown.
        state = 20;
        items = mainMenu;
        leftSoftkey = true;
        rightSoftkey = false;
    }
    
    /**
     * Proses menampilkan menu dalam permainan.
     */
    public void showInGameMenu(Image backdrop, Displayable returnScreen)
    {
        // paused is true during a race, so paint tiles this image behind the menu.
        this.backdrop = backdrop;
        if(inGameMenu == null)
        {
            // Menu strings are released before each race, so they are reloaded here when needed.
            loadStrings();
        }
        state = 24;
        items = inGameMenu;
        rightSoftkey = true;
        leftSoftkey = true;
        // A null returnScreen keeps the screen stored earlier.
        if(returnScreen != null)
        {
            this.returnScreen = returnScreen;
        }
        display.setCurrent(this);
    }
    
    /**
     * Proses menampilkan confirm.
     */
    private void showConfirm(Displayable returnTo, String message, int k, int index)
    {
        // Cleared first so the replayed action waits for Yes.
        confirmed = false;
        if(returnTo != null)
        {
            returnScreen = returnTo;
        }
        display.setCurrent(this);
        // The snapshot is taken before state, items and softkeys are overwritten for the Yes/No
        // list.
        savedState = state;
        savedItems = items;
        savedLeftSoftkey = leftSoftkey;
        savedRightSoftkey = rightSoftkey;
        state = 26;
        items = new String[]
        {
            "Yes", "No"
        };
        indexChosen = 0;
        confirmMessage = message;
        confirmKeyCode = k;
        confirmIndex = index;
        rightSoftkey = true;
        leftSoftkey = true;
        // Painted at once because the box can open outside the repaint loop in run.
        repaint();
        serviceRepaints();
    }
    
    /**
     * Proses menampilkan help.
     */
    public void showHelp()
    {
        // loadTitle reads both the about text and the help text; only the help text is wrapped
        // here.
        loadTitle();
        wrapText(helpText, width - 20, font);
        state = 30;
        offset = 0;
        leftSoftkey = false;
        rightSoftkey = true;
    }

    /**
     * Proses tombol fire (seleksi.)
     */
    public boolean isFireKey(int keyCode)
    {
        // Key -6 also counts as fire, matching the "Select" label drawn on the left softkey.
        return getGameAction(keyCode) == FIRE || keyCode == -6;
    }
    
    /**
     * Proses tombol kembali.
     */
    public boolean isBackKey(int keyCode)
    {
        // Key -7 is the key that matches the "Back" label drawn on the right softkey.
        return keyCode == -7;
    }
    
    /**
     * Proses pemotongan teks.
     */
    private void wrapText(String text, int maxWidth, Font font)
    {
        int origState = state;
        // State 35 shows "Please wait..." while wrapping runs; the original state is put back at
        // the end.
        state = 35;
        repaint();
        serviceRepaints();
        StringBuffer currentLine = new StringBuffer();
        Vector wrappedText = new Vector();
        int pos = 0;
        do
        {
            if(pos >= text.length())
            {
                break;
            }
            // Words are taken up to and including the next space. A word is added while the line
            // with it still fits maxWidth and no '¤' lies before that space; otherwise the line is
            // stored and a new one started. When a '¤' comes first, pos moves on by one character.
            // If no space remains, the current line is stored and the loop ends.
            int nextSpace = text.indexOf(' ', pos);
            int nextBreak = text.indexOf('¤', pos);
            if(nextSpace >= 0)
            {
                if(font.stringWidth(currentLine.toString() + text.substring(pos, nextSpace + 1)) <= maxWidth)
                {
                    if(nextBreak <= 0 || nextBreak >= nextSpace)
                    {
                        currentLine.append(text.substring(pos, nextSpace + 1));
                        pos = nextSpace + 1;
                        continue;
                    }
                }
                wrappedText.addElement(currentLine.toString());
                currentLine.setLength(0);
                if(nextBreak >= 0 && nextBreak < nextSpace)
                {
                    pos++;
                }
                continue;
            }
            wrappedText.addElement(currentLine.toString());
            break;
        } while(true);
        // Copied into an array because paint and keyPressed index wrappedLines by length.
        wrappedLines = new String[wrappedText.size()];
        for(int i = 0; i < wrappedLines.length; i++)
        {
            wrappedLines[i] = (String)wrappedText.elementAt(i); 
        }
        state = origState;
    }
    
    /**
     * Proses menggambar baris-baris teks dari pemotongan kata.
     */
    private void drawWrappedLines(Graphics g, int x, int y, int offset, int maxWidth, int maxHeight, Font font)
    {
        if(wrappedLines != null)
        {
            int lineY = y + offset;
            for(int i = 0; i < wrappedLines.length; i++)
            {
                // Only lines from one font height above the box down to its bottom edge are drawn.
                if(lineY >= y - font.getHeight() && lineY < y + maxHeight)
                {
                    g.drawString(wrappedLines[i], x, lineY, 20);
                }
                lineY += font.getHeight();
            }
        }
    }
    
    /**
     * Proses menggambar teks biasa.
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        // Text is white with a shadow.
        drawShadowText(g, text, x, y, anchor, 16777215);
    }
    
    /**
     * Proses menggambar shadowed text.
     */
    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color)
    {
        g.setColor(0);
        // A black copy 1 px down and to the right gives the shadow under the coloured text.
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * Proses loading string.
     */
    private void loadStrings()
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d.b"));
            mainMenu = new String[7];
            optionsMenu = new String[5];
            inGameMenu = new String[4];
            // The strings are read in a fixed order after a fixed byte offset: 7 main, 5 option
            // and 4 in-game entries. If an error occurs, it is swallowed and the entries not yet
            // read stay null.
            in.skip(3070L);
            for(int i = 0; i < mainMenu.length; i++)
            {
                mainMenu[i] = in.readUTF();
            }
            for(int i = 0; i < optionsMenu.length; i++)
            {
                optionsMenu[i] = in.readUTF();
            }
            for(int i = 0; i < inGameMenu.length; i++)
            {
                inGameMenu[i] = in.readUTF();
            }
            in.close();
        }
        catch(Exception e) { }
    }
    
    /**
     * Proses clearing string.
     */
    private void clearStrings()
    {
        // items is cleared too, so paint draws no list from the dropped arrays.
        items = null;
        mainMenu = null;
        optionsMenu = null;
        inGameMenu = null;
    }
    
    /**
     * Proses loading judul dari MIDlet.
     */
    private void loadTitle()
    {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d.b"));
        StringBuffer buf = new StringBuffer();
        try
        {
            // The title suffix and then the help text start at byte 3489 of the same resource.
            in.skip(3489L);
            // The about text starts with the MIDlet-Name and MIDlet-Version properties from the
            // application descriptor.
            aboutText = midlet.getAppProperty("MIDlet-Name") + " Version " + midlet.getAppProperty("MIDlet-Version") + in.readUTF();
            helpText = in.readUTF();
            in.close();
        }
        catch(Exception e) { }
    }
    
    /**
     * Proses loading settings.
     */
    private void loadSettings()
    {
        try
        {
            // Reads record 1 of "rO" as a series of ints. If the store does not exist,
            // openRecordStore with false throws and the defaults stay; a short record keeps the
            // values read so far.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("rO")));
            for(int i = 0; i < settings.length; i++)
            {
                settings[i] = in.readInt();
            }
        }
        catch(Exception e) { }
    }
    
    /**
     * Proses menyimpan settings.
     */
    private void saveSettings()
    {
        try
        {
            // Writes the settings as five 4-byte ints, the layout loadSettings reads back.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            for(int i = 0; i < settings.length; i++)
            {
                out.writeInt(settings[i]);
            }
            writeRecord("rO", bos.toByteArray());
        } 
        catch(Exception e) 
        { 

        }
    }
    
    /**
     * Proses membaca Record Store.
     */
    public byte[] readRecord(String name) throws Exception
    {
        // Only record ID 1 is used; the store is opened without being created.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte data[] = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
    
    /**
     * Proses menulis Record Store.
     */
    public void writeRecord(String name, byte data[]) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(data, 0, data.length);
        byte r[] = bos.toByteArray();
        // Record 1 is overwritten when the store holds exactly one record; otherwise a record is
        // added, and the first record added to a new store gets ID 1.
        if(store.getNumRecords() == 1)
        {
            store.setRecord(1, r, 0, r.length);
        } else
        {
            store.addRecord(r, 0, r.length);
        }
        store.closeRecordStore();
    }

    /**
     * Proses meload image.
     */
    public static Image loadImage(String name)
    {
        try
        {
            // Names are resolved from the root of the JAR; a failure returns null, which paint
            // checks before drawing.
            return Image.createImage("/" + name);
        }
        catch(Exception e) { }
        return null;
    }

    /**
     * Proses menjalankan getar (vibration) bila diaktifkan.
     */
    public static void vibrate(int duration)
    {
        // Vibration runs only when settings[1] is nonzero; any running vibration is stopped first
        // and the new one starts at level 50 for duration milliseconds.
        if(settings[1] != 0)
        {
            try
            {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration); 
            }
            catch(Exception e) { }
        }
    }

    /**
     * Proses gambar clipped-area.
     */
    public static void drawClipped(Image src, int rX, int rY, int rW, int rH, Graphics g, int dX, int dY)
    {
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();
        // The rW × rH region at (rX, rY) of src is shown at (dX, dY) by clipping to that rectangle
        // and offsetting the whole image; the previous clip is then restored.
        g.setClip(dX, dY, rW, rH);
        g.drawImage(src, dX - rX, dY - rY, 20);
        g.setClip(cX, cY, cW, cH);
    }
}
