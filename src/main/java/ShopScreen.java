import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ShopScreen implements CommandListener
{
    public int[] thresholds = new int[]{ 316, 772, 1320, 1800, 2360, 2784, 0 };
    public static Image miniFont = GameScreen.loadImage( "minifont" );
    
    public static final int[] charWidths=new int[]{
			0,
			4,4,4,4,4,4,4,4,2,4,4,4,6,	//  a-m
			4,4,4,4,4,4,4,4,4,6,4,4,4,	//  n-z
			4,4,4,4,4,4,4,4,4,4,		//  0-9
			4,4,2,2,2,6,			//  -+:.! and an unused slot
			5,5,5,2,5,5,2,5,5,5,		//  special characters
			3,7,7,7,7,8,8,2,6		//  space, symbols, ><, /
		};
    
    public static final int[] charOffsets=new int[62];
    static
    {
		int sum=0;
		for(int i=0;i<62;++i){
			charOffsets[i]=sum;
			sum+=charWidths[i];
		}
    }
    // Maps a character to its glyph index in the mini font, 0 if it has none.
    private static int charIndex(char c) {
		c=Character.toLowerCase(c);
		if(c>='a'&&c<='z') return 1+(c-'a');
		if(c>='0'&&c<='9') return 27+(c-'0');
		if(c=='-') return 37;
		if(c=='+') return 38;		
		if(c==':') return 39;		
		if(c=='.') return 40;
		if(c=='!') return 41;
		if(c=='\u201e') return 43;		
		if(c=='\u201d') return 44;                    
		if(c=='\u00e1') return 45;
		if(c=='\'') return 46;
		if(c=='\u00e0') return 47;		
		if(c=='\u00f2') return 48;		
		if(c=='\u00a1') return 49;		
		if(c=='\u00a0') return 50;		
		if(c=='\u00a2') return 51;		
		if(c=='\ufffd') return 52;		
		if(c==' ') return 53;	
		if(c=='\u0001') return 54;
		if(c=='\u0002') return 55;
		if(c=='\u0004') return 56;
		if(c=='\u0003') return 57;
		if(c=='>') return 58;
		if(c=='<') return 59;
		if(c=='/') return 60;
 
		return 0;
	}
    public static int textWidth(String text){int w=0;for(int i=0;i<text.length();++i) w+=charWidths[charIndex(text.charAt(i))];return 1+w;}
    public static void drawText(Graphics g,String text,int x,int y,int anchor){
			drawStyledText(g,text,x,y,0,anchor,true);
	}
    public static void drawStyledText(Graphics g,String text,int x,int y,int offset,int anchor,boolean checkClip){
		int drawX=x,x4=x;
 		if ((anchor & 0x4) != 0) {
			drawX=x;
		} else if ((anchor & 0x8) != 0) {
			drawX = x - textWidth(text);
		} else if ((anchor & 0x1) != 0) {
			drawX = x - (textWidth(text) >> 1);
		}

		int drawY=y;
		if ((anchor & 0x10) != 0) {
			drawY=y;
		} else if ((anchor & 0x20) != 0) {
			drawY = y - 10;
		}else if ((anchor & 0x40) != 0) {
			drawY = y - 9;			
		} else if ((anchor & 0x2) != 0) {
			drawY = y - 5;
		}

		int glyph=0;
		int h=10;
		for(int i=0;i<text.length();++i){
			glyph=charIndex(text.charAt(i));
			if(checkClip == true){
				setClipRect(g,drawX,drawY+offset,charWidths[glyph],h-offset);	
			} else if(drawX+charWidths[glyph] < 172) {
				setClipRect(g,drawX,drawY+offset,charWidths[glyph],h-offset);	
			}
			g.drawImage(miniFont,drawX-charOffsets[glyph],drawY+offset,20);
			drawX+=charWidths[glyph];
			x4+=charWidths[glyph];
		}
		if(checkClip == true){
			setClipRect(g,0,0,176,208);	
		}
	}
	public static void setClipRect(Graphics g,int x,int y,int w,int h){
		g.setClip(x,y,w,h);
    }
    private GameScreen host;
    private Display display;
    private Graphics g;
   
    private int width;
    private int height;      
    private static Image backgroundImage;
    public static Image[] bikeImages;
    private static Image selectorImage;
    private static Image bikesImage;
    private static String[] labels;

    private static final int[] levelStars=new int[]{2,6,3,4,3,4,6,5,5};
    
    private boolean[] unlocked;
    private int screenState;
	
    private int selection;
    private int savedSelection;
    
    public int countryIndex;
    public int bikeIndex;
    public boolean detailSelected;
    public boolean extraSelected;
    
    private String leftSoftLabel;
    private String rightSoftLabel;
    private String heading;
    private String[] texts;
    
    public String[] names;
    public int[] bestTimes;
    private byte[] priceTable;
    
    private Object lock;
    private boolean waiting;
	private byte cheatCount = 0;
    public ShopScreen(GameScreen host, Display display, int difficulty, int width, int height, boolean load) {
        this.selection = 0;
	this.savedSelection = 0;
	lock = new Object();
	waiting = false;
        this.host = host;
        this.display = display;
        this.width = width;
        this.height = height;
        
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d.b"));
            in.skip(3303);
            this.texts = new String[23];
            for (int i = 0; i < texts.length; i++) {
                this.texts[i] = in.readUTF();
            }
            in.close();
        } catch (Exception ex) {
			
        }
        if (load) {
            if (backgroundImage == null) {
                backgroundImage = GameScreen.background;
            }
          
            if (selectorImage == null) {
                selectorImage = GameScreen.loadImage("c");
            }
            if (bikesImage == null) {
                bikesImage = GameScreen.loadImage("bikes");
            }
            if (bikeImages == null) {
                bikeImages = new Image[3];
                for (int i = 0; i < bikeImages.length; i++) {
                    bikeImages[i] = GameScreen.loadImage("h" + (i + 1));
                }
            }
            if (labels == null) {
                try {
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d.b"));
                    in.skip(4596);
                    labels = new String[10];
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = in.readUTF();
                    }
                    in.close();
                } catch (Exception ex) {
			
                }
            }
        }
        loadState();
        setScreen(3);
        this.priceTable = new byte[] { -2, 3,
                                       -27, -22, -22, -32,
                                       -20, -9,
				       -35, -29, -28, -38 };
    }
    
    public void save() {
        saveState();
    }
    
    public synchronized void setScreen(int screenType) {
        screenState = screenType;
        leftSoftLabel = texts[0];
        rightSoftLabel = texts[1];
        int oldSelection = selection;
        switch (screenState) {
            case 3: {
                selection = savedSelection;
                heading = texts[2];
                break;
            }
            case 4: {
                countryIndex = selection;
                String[] countries = new String[]{ "Germany", "Japan", "Australia" };
                heading = countries[countryIndex];
                selection = 0;
                break;
            }
        }
        savedSelection = oldSelection;
    }
    
    public synchronized int handleKey(int key){
 	 switch (screenState) {
            case 3: {
                if ((host.getGameAction(key) == Canvas.FIRE) || (key == -6)) {
                    setScreen(4);
			break;
                }
                if (key == -7) {
				return -1;
                }
                if (key < 0) {
                    if (host.getGameAction(key) == Canvas.DOWN) {
                        selection = selection + 1;
                        if (selection > 2) {
                            selection = 0;
                        }
                    } else if (host.getGameAction(key) == Canvas.UP) {
                        selection = selection - 1;
                        if (selection < 0) {
                            selection = 2;
                        }
                    }
                } else if (key == '0') {
					cheatCount++;
				} else if (key == '#') {
					if(cheatCount == 5){//BONUS CODE: unlock every slot
                        	for(int i = 0;i < unlocked.length;i++){
                        		unlocked[i] = true;
                        	}
                        	try{
                                Thread.sleep(1000);
                            }catch(Exception e){
                            }
					} else {
				   		cheatCount = 0;
					}
				}
                break;
            }
            case 4: {
                if ((host.getGameAction(key) == Canvas.FIRE) || (key == -6)) {
                    int max = countBought(-1) < 12 ? 2 : 3;
                    bikeIndex = countryIndex * 2 + selection / max;
                    detailSelected = (selection % max == 1);
                    extraSelected = (max == 3 && selection % max == 2);
                    return 1;
                }
                if (key == -7) {
                    setScreen(3);
                } else if (key < 0) {
                    if (host.getGameAction(key) == Canvas.DOWN) {
                        boolean valid = false;
                        boolean checkPrevious = false;
                        while (!valid) {
                            selection = selection + 1;
                            if (selection > (countBought(-1) < 12 ? 3 : 5)) {
                                selection = 0;
                            }
                            checkPrevious = (countBought(-1) < 12) && (selection >= 2);
                            valid = (selection == 0) ? true : isSlotFilled(countryIndex * 6 + selection + (checkPrevious ? 1 : 0));
                        }
                    } else if (host.getGameAction(key) == Canvas.UP) {
                        boolean valid = false;
                        boolean checkPrevious = false;
                        while (!valid) {
                           
                            selection = selection - 1;
                            if (selection < 0) {
                            	selection = countBought(-1) < 12 ? 3 : 5;
                            } 
                            checkPrevious = (countBought(-1) < 12) && (selection>=2);
                            valid = (selection == 0) ? true : isSlotFilled(countryIndex * 6 + selection + (checkPrevious ? 1 : 0));
                        }
                    }
                }
            }
        }
        return 0;
    }
    
    public synchronized void paint(Graphics g) {
        this.g = g;
        DirectGraphics dg = DirectUtils.getDirectGraphics(this.g);
        this.g.setFont(GameScreen.font);
        this.g.drawImage(GameScreen.background, this.width >> 1, this.height >> 1, 3);
        drawPanel(this.g, dg, 0, 0, this.width - 1, GameScreen.font.getHeight() + 2);
        drawShadowText(this.g, heading, this.width >> 1, 2, 17);
        switch (screenState) {
           
            case 3: {
            	String maxText = countBought(-1)>=12?"/18":"/12";
                drawShadowText(g, texts[3] + " " + countBought(-1)+  maxText, this.width >> 1, GameScreen.font.getHeight() - 1 + 9, 17);
				drawPanel(g, dg, -1, 3 * (GameScreen.font.getHeight() - 1), this.width + 1, 74 + 6 * (GameScreen.font.getHeight() - 1));
                GameScreen.drawSpriteFrame(selectorImage, 0, selectorImage.getHeight() / 3 * selection, selectorImage.getWidth(), selectorImage.getHeight() / 3, g, 3, 3 * (GameScreen.font.getHeight() - 1) + 5);
                drawShadowText(g, texts[4 + selection], 5 + (selectorImage.getWidth() >> 1), 6 * (GameScreen.font.getHeight() - 1) - 4, 33);
                g.setClip(0, 3 * (GameScreen.font.getHeight() - 1) + 6, this.width, 44);
                g.drawImage(bikeImages[selection], selectorImage.getWidth() + 4, 3 * (GameScreen.font.getHeight() - 1), 20);
                g.setClip(0, 0, this.width, this.height);
                
                GameScreen.drawShadowText(g, labels[3 + selection], 11, 7 * (GameScreen.font.getHeight() - 1) + 5, 20, 0xffffa700);
                
                GameScreen.drawSpriteFrame(bikesImage, 0, bikesImage.getHeight() / 3 * selection, bikesImage.getWidth(), bikesImage.getHeight() / 3, g, 13, 8 * (GameScreen.font.getHeight() - 1) + 5);
                for (int i = 0; i < 3; i++) {
                    drawText(g, labels[i], 131, 8 * (GameScreen.font.getHeight() - 1) + 5 + 9 * i, 24);                    
                }
                for (int i = 0; i < 3; i++) {
                	for (int j = 0; j < 6; j++) {
                			drawIndicator(g, 134 + 5*j, 8*(GameScreen.font.getHeight()-1)+7 + 9*i, levelStars[selection * 3 + i] >= j);
                	}                                                       
                }
                String maxText2 = countBought(-1) >= 12?"/6":"/4";
                drawMenu(g, dg, new String[]{ texts[7], texts[8], texts[9]}, new String[]{ countBought(0) +  maxText2, countBought(1) +  maxText2, countBought(2) +  maxText2});
                break;
            }
            case 4: {
                if (countBought(-1) < 12) {
                	drawPanel(this.g, dg, -1, this.height - 6 * (GameScreen.font.getHeight() - 1), this.width + 1, 5 * (GameScreen.font.getHeight() - 1) - 1);	
                } else {
                	drawPanel(this.g, dg, -1, this.height - 8 * (GameScreen.font.getHeight() - 1), this.width + 1, 7 * (GameScreen.font.getHeight() - 1) - 1);	
                }
                
                int index = countryIndex * 6 + selection;
                if ((countBought(-1) < 12) && (selection >= 2))  {
                	index++;
                }
                
                if (unlocked[index]) {
                    GameScreen.drawShadowText(g, texts[22], this.width >> 1, 2 * (GameScreen.font.getHeight() - 1), 17, 0xffffa700);                    
                }
                
                if(countBought(-1) < 12){
                	drawShadowText(g, ((selection & 1) == 1) ? texts[19] : texts[20] + " " + RaceCanvas.formatTime(1000 * (this.priceTable[countryIndex * 2 + selection / 2] + 127)), this.width >> 1, 3 * (GameScreen.font.getHeight() - 1), 17);	
                }else{
                	drawShadowText(g, (selection % 3 == 1) ? texts[19] : texts[20] + " " + RaceCanvas.formatTime(1000 * (this.priceTable[countryIndex * 2 + selection / 3 + (selection % 3 == 2? 6: 0)] + 127)), this.width >> 1, 3 * (GameScreen.font.getHeight() - 1), 17);
                }
                
                int recordIndex = countryIndex * 2 + selection / 2;
                if (countBought(-1) >= 12) {
                	 recordIndex = countryIndex * 2 + selection / 3;
                }
                
                drawShadowText(g, texts[21] + " " + RaceCanvas.formatTime(bestTimes[recordIndex]), this.width >> 1, 4 * (GameScreen.font.getHeight() - 1), 17);
                if (countBought(-1) < 12) {
                	drawMenu(g, dg, new String[]{slotLabel(0), slotLabel(1), slotLabel(3), slotLabel(4)}, null);
                	
                } else {
                	drawMenu(g, dg, new String[]{slotLabel(0), slotLabel(1), slotLabel(2), slotLabel(3), slotLabel(4), slotLabel(5)}, null);
                }
                break;
            }
        } 
        drawShadowText(this.g, leftSoftLabel, 1, this.height - 1, 36);
        drawShadowText(this.g, rightSoftLabel, this.width - 1, this.height - 1, 40);
    }
    
    private void drawIndicator(Graphics g, int x, int y, boolean filled) {
    	g.setColor(0x0f0f0f);
    	g.fillRect(x + 1, y + 1, 4, 6);
    	g.setColor(0xffffa700);
    	if (filled) {
    		g.fillRect(x, y, 4, 6);
    	} else {
    		g.drawRect(x, y, 3, 5);
    	}
    }
    
    private boolean isSlotFilled(int slot) {
    	boolean val = false;
    	if(slot % 6 > (slot - 1) % 6){
    		try{
    			if(countBought(-1) < 12 && slot%3 == 0){
    				val = unlocked[slot - 2];
    			}else{
    				val = unlocked[slot - 1];
    			}
    		}catch(Exception e){}
    	}
    	
        if (!unlocked[slot] && !val) {
            return false;
        }
        return true;
    }
    
    private String slotLabel(int selection) {
        StringBuffer label = new StringBuffer(texts[countryIndex * 2 + (10 + selection / 3)]);
        label.append(" ");
        label.append(texts[16 + selection % 3]);
        if (!isSlotFilled(countryIndex * 6 + selection)) {
            label.append(" ");
        }
        return label.toString();
    }
    
    private void drawMenu(Graphics g, DirectGraphics dg, String[] entries, String[] values) {
        int menuHeight = (entries.length + 2) * (GameScreen.font.getHeight() - 1);
        int panelWidth = maxWidth(entries, GameScreen.font) + 10;
        int y0 = this.height - menuHeight;
        int fontHeight = GameScreen.font.getHeight() - 1;
        int selIdx = 0;
        for (int i = 0; i < entries.length; i++) {
 
            if (!entries[i].equals("")) {
                String value = (values == null) ? null : values[i];
                int y = y0 + i * fontHeight;
                y += (fontHeight >> 1);
                drawMenuItem(selIdx++, g, entries[i], value, y, panelWidth);
            }
        }
    }
    
    private void drawMenuItem(int id, Graphics g, String text, String value, int y, int panelWidth) {
        if (selection == id) {
            DirectUtils.getDirectGraphics(g).setARGBColor((System.currentTimeMillis() % 250L < 125L) ? 0xffffa700 : 0xffef0f00);
            g.fillRect(0, y, this.width, GameScreen.font.getHeight() - 1);
        }
        g.setColor((selection == id) ? 0xffffff : (text.endsWith(" ") ? 0xaaaaaa : 0xffffa700));
        g.drawString(text, 12, y, 20);
        
        if (value != null) {
        	if(value.endsWith("/4") || value.endsWith("/6")){
        		g.drawString(value, this.width - 11, y, 24);
        	}else{
        		g.drawString(value, this.width - 1, y, 24);
        	}
        }
    }
    
    private void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0x0f0f0f);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }
    
    public static void drawPanel(Graphics g, DirectGraphics dg, int x, int y, int width, int height) {
        int[] xb = new int[]{ x, x + width, x + width, x };
        int[] yb = new int[]{ y, y, y + height, y + height };
        dg.fillPolygon(xb, 0, yb, 0, 4, 0xa0400000);
        g.setColor(0x0f0f0f);
        g.drawRect(x, y, width, height);
    }
    
    private int maxWidth(String[] texts, Font font) {
        int maxWidth = 0;
        for (int i = 0; i < texts.length; i++) {
            int width = font.stringWidth(texts[i]);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }
    
    public int countBought(int countryIndex) {
        int count = 0;
        if (countryIndex == -1) {
            for (int i = 0; i < unlocked.length; i++) {
                if (unlocked[i]) {
                    count++;
                }
            }
        } else {
            for (int i = 0; i < 6; i++) {
                if (unlocked[countryIndex * 6 + i]) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getPrice(){
        return 1000 * (this.priceTable[bikeIndex + (extraSelected ? 6 : 0)] + 127);
    }
    public void markOwned(int countryIndex, boolean detailed, boolean extra) {
        if (extra) {
            unlocked[countryIndex * 3 + 2] = true;
        } else {
            unlocked[countryIndex * 3 + (detailed ? 1 : 0)] = true;
        }
    }
    private void resetSlots() {
        this.unlocked = new boolean[18];
		reset(false);
	}
    
    private void loadState() {
        try {
            byte[] data = host.readRecord("pD");
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            resetSlots();
          
            for (int i = 0; i < this.unlocked.length; i++) {
                this.unlocked[i] = din.readBoolean();
            }
            for (int i = 0; i < this.bestTimes.length; i++) {
                this.bestTimes[i] = din.readInt();
                this.names[i] = din.readUTF();
            }
        } catch (Exception ex) {
            saveState();
        }
    }
    
    public void saveState() {
        if (this.unlocked == null) {
            resetSlots();
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            for (int i = 0; i < this.unlocked.length; i++) {
                dout.writeBoolean(this.unlocked[i]);
            }
            for (int i = 0; i < this.bestTimes.length; i++) {
                dout.writeInt(this.bestTimes[i]);
                dout.writeUTF(this.names[i]);
            }
            host.writeRecord("pD", bout.toByteArray());
        } catch (Exception ex) {
        }
    }
    
    public void reset(boolean allData) {
        bestTimes = new int[6];
        names = new String[bestTimes.length];
        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = 300000;
            names[i] = "MrG";
        }
        
        if (allData) {
            saveState();
        }
    }
    
    public void commandAction(Command c, Displayable d) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
    
    public String promptName() {
        waiting = false;
        TextBox dialog = new TextBox("Enter name:", null, 12, TextField.ANY);
        dialog.addCommand(new Command("Ok", Command.OK, 1));
        dialog.setCommandListener(this);
        Displayable old = display.getCurrent();
        display.setCurrent(dialog);
        try {
            synchronized (lock) {
                lock.wait();
            }
        } catch (Exception ex) {
            return " ";
        }
        display.setCurrent(old);
        String name = dialog.getString();
        if (name.equals("")) {
            name = " ";
        }
        dialog.setCommandListener(null);
        dialog = null;
        return name;
    }
}
