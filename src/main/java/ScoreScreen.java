/*
 * Drives a two-level menu: a general screen that picks one of three countries, then a per-country
 * list of options for that country's tracks, with progress kept between runs. setMode switches
 * screens and swaps row with savedRow. handleKey moves row and returns 0 to stay, 1 once an option
 * is chosen (after filling selection, rivalRace and masterTrial) or -1 to leave. The collected
 * flags and the six best times with names are written together to record "pD" by save and read
 * back by load. promptName blocks its caller until commandAction wakes it through lock.
 */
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

public class ScoreScreen implements CommandListener {

	private static final byte MODE_GENERAL=3;
	private static final byte MODE_COUNTRY=4;
	
	private Graphics g;
	private MainCanvas canv;
	private Display display;
	private int w,h;
	private Image logo,subLogo,cursor;
	/**
	 * Eighteen entries, six per country at country*6+i; collect fills them as three slots per
	 * track.
	 */
	private boolean[] collected;
	private int mode=0;
	private int row=0;
	private int savedRow=0;
	public int country;
	public int selection;
	public boolean rivalRace;
	public boolean masterTrial;
	private String leftSoftLabel,rightSoftLabel,heading;
	private String[] texts;
	public String[] recordNames;
	public int[] bestTimes;
	/**
	 * One signed byte per target time, read as (b+127)*1000 ms, so a byte of 0 gives 127000.
	 */
	private byte[] mem;
	/**
	 * Counts presses of key 48 ('0') on the general screen; '#' acts only when it is exactly 5,
	 * otherwise it resets it.
	 */
	private byte cheat=0;
	/**
	 * promptName waits on this object and commandAction notifies it.
	 */
	private Object lock=new Object();
	private boolean nameInput=false;
	
	//Init stuff: headings, collected tracks, default values etc.
	public ScoreScreen(MainCanvas canvas,Display display,int mem3,int screenWidth,int screenHeight,boolean load) {
		canv=canvas;
		this.display=display;
		w=screenWidth;
		h=screenHeight;
		
		//language stuff
		try{ 
			// Reads 23 UTF strings after a fixed byte offset; setMode, paint and buildOptionLabel
			// index them from 0 to 22.
			DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/d.b"));
			dis.skip(3229);
			texts=new String[21+2];
			for(int i=0;i<texts.length;++i)
				texts[i]=dis.readUTF();
			dis.close();
		}catch(Exception e){}
		
		// paint draws logo, cursor and subLogo, so painting expects them to have been loaded here.
		if(load){
			logo=MainCanvas.loadImage("l");
			cursor=MainCanvas.loadImage("c");
			subLogo=MainCanvas.loadImage("bikes");
		}
		load();
		setMode(MODE_GENERAL);
		mem=new byte[]{-2,3,-27,-22,-22,-32,-20,-9,-35,-29,-28,-38};
	}
	
	public void release(){
		logo=null;
		cursor=null;
		subLogo=null;
		texts=null;
		mem=null;
		save();
	}
	
	//Switch to level select or back
	public synchronized void setMode(int mode){
		// The row of the screen being left goes to savedRow. For example, with general row 2,
		// entering the country screen sets country 2, row 0 and savedRow 2, and going back
		// restores row 2.
		this.mode=mode;
		leftSoftLabel=texts[0];
		rightSoftLabel=texts[1];
		int previousRow=row;
		switch(mode){
			case MODE_GENERAL:
				row=savedRow;
				heading=texts[0+2];
				break;
			case MODE_COUNTRY:
				country=row;
				heading=new String[]{"Germany","Japan","Australia"}[country];
				row=0;
				break;
			default:break;
		}
		savedRow=previousRow;
	}
	
	//key handling
	public int handleKey(int k){
		switch(mode){
			case MODE_GENERAL:
				// Fire or key -6 opens the country screen; key -7 returns -1 so the caller leaves
				// the menu.
				if(canv.getGameAction(k)==Canvas.FIRE||k==-6){
					setMode(MODE_COUNTRY);
					return 0;
				}
				else if(k==-7) return -1; //bye
				else if(k<0){
					if(canv.getGameAction(k)==Canvas.DOWN){
						++row;
						if(row>2) row=0;
					}else if(canv.getGameAction(k)==Canvas.UP){
						--row;
						if(row<0) row=2;
					}
				}else if(k==48) //cheater!
					++cheat;
				else if(k=='#')
					if(cheat==5){
						for(int i=0;i<collected.length;++i)
							collected[i]=true;
						try{
							Thread.sleep(1000);
						}catch(Exception e){}
					}
					else
						cheat=0;
				return 0;
			case MODE_COUNTRY:
				if(canv.getGameAction(k)==Canvas.FIRE||k==-6){
					// With 12 or more tracks collected each country offers three options per
					// track, otherwise two. For example, with shift 3, country 1 and row=5,
					// selection is 3 and row%3==2, so masterTrial is set.
					int shift=countCollected(-1)>=12?3:2;
					selection=country*2+row/shift;
					rivalRace=row%shift==1;
					masterTrial=shift==3&&row%shift==2;
					return 1;
				}
				else if(k==-7){
					setMode(MODE_GENERAL);
					return 0;
				}else if(k<0){
					// Moves down with wrap-around, skipping rows whose option is locked; row 0 is
					// always accepted. Below 12 collected, e adds 1 from row 2 on, so the hidden
					// master slot is skipped: country 1, row 2 checks isCollected(9).
					if(canv.getGameAction(k)==Canvas.DOWN){
						boolean f=false;
						while(!f){
							++row;
							if(row>(countCollected(-1)>=12?5:3)) row=0;
							int e=countCollected(-1)>=12||row<2?0:1;
							f|=row==0||isCollected(country*6+row+e);
						}
					}else if(canv.getGameAction(k)==Canvas.UP){
						boolean f=false;
						while(!f){
							--row;
							if(row<0) row=countCollected(-1)>=12?5:3;
							int e=countCollected(-1)>=12||row<2?0:1;
							f|=row==0||isCollected(country*6+row+e);
						}
					}
					return 0;
				}else return 0;
			default: return 0;
		}
	}

	//menu rendering
	public void paint(Graphics gr) {
		g=gr;
		DirectGraphics dg=DirectUtils.getDirectGraphics(g);
		g.setFont(MainCanvas.font);
		g.drawImage(logo,w>>1,h>>1,Graphics.VCENTER|Graphics.HCENTER);
		drawPanel(g,dg,0,0,w-1,MainCanvas.font.getHeight()+2);
		drawShadowText(g,heading,w>>1,1,Graphics.TOP|Graphics.HCENTER);
		if(mode==MODE_GENERAL){
			String p=countCollected(-1)>=12?"/18":"/12";
			drawShadowText(gr,texts[3]+" "+countCollected(-1)+p,w>>1,19,Graphics.TOP|Graphics.HCENTER);
			drawPanel(gr,dg,-1,36,w+1,77);
			// The cursor and subLogo sheets hold three frames stacked vertically, and frame row is
			// drawn.
			TrackRenderer.drawClipped(cursor,0,cursor.getHeight()/3*row,cursor.getWidth(),cursor.getHeight()/3,gr,5,44);
			TrackRenderer.drawClipped(subLogo,0,subLogo.getHeight()/3*row,subLogo.getWidth(),subLogo.getHeight()/3,gr,10+cursor.getWidth(),41);
			drawShadowText(gr,texts[4+row],5+(cursor.getWidth()>>1),54,Graphics.TOP|Graphics.HCENTER);
			p=countCollected(-1)>=12?"/6":"/4";
			drawMenu(gr,dg,new String[]{texts[0+7],texts[1+7],texts[2+7]}
			, new String[]{countCollected(0)+p, countCollected(1)+p, countCollected(2)+p});
		}else if(mode==MODE_COUNTRY){
			if(countCollected(-1)<12) drawPanel(g,dg,-1,h-9-36-18,w+1,35+10);
			else drawPanel(g,dg,-1,h-81,w+1,63);
			
			// Maps row to a collected index, skipping the master slot below 12 collected, the same
			// way handleKey does.
			int e=country*6+row;
			if(countCollected(-1)<12&&row>=2) ++e;
			if(collected[e])
				MainCanvas.drawShadowText(gr,texts[21+1],w>>1,18,Graphics.TOP|Graphics.HCENTER,0xffffa700);
			
			// Below 12 collected each track has two rows, and odd rows are the race option showing
			// texts[19]. Otherwise each track has three rows, and the master row reads mem six
			// entries further on, as getScore does.
			if(countCollected(-1)<12) drawShadowText(gr,(row&1)==1?texts[21-2]:texts[21-1]+" "+GameCanvas.formatTime((mem[country*2+row/2]+127)*1000),w>>1,27,Graphics.TOP|Graphics.HCENTER);
			else drawShadowText(gr,row%3==1?texts[21-2]:texts[21-1]+" "+GameCanvas.formatTime((mem[country*2+row/3+(row%3==2?6:0)]+127)*1000),w>>1,27,Graphics.TOP|Graphics.HCENTER);
			
			// bestTimes has one entry per track: country*2 plus the row divided by rows per track.
			e=country*2+row/2;
			if(countCollected(-1)>=12) e=country*2+row/3;
			drawShadowText(gr,texts[21]+" "+GameCanvas.formatTime(bestTimes[e]),w>>1,36,Graphics.TOP|Graphics.HCENTER);
			// Below 12 collected, options 2 and 5 are left out, which leaves four rows.
			drawMenu(gr,dg,countCollected(-1)<12?new String[]{buildOptionLabel(0),buildOptionLabel(1),buildOptionLabel(3),buildOptionLabel(4)}
				:new String[]{buildOptionLabel(0),buildOptionLabel(1),buildOptionLabel(2),buildOptionLabel(3),buildOptionLabel(4),buildOptionLabel(5)},null);
		}
		drawShadowText(g,leftSoftLabel,1,h-1,Graphics.BOTTOM|Graphics.LEFT);
		drawShadowText(g,rightSoftLabel,w-1,h-1,Graphics.BOTTOM|Graphics.RIGHT);
	}
	
	/**
	 * An entry is open if it or the entry before it is collected. When e%6 is 0 only its own flag
	 * counts, since the test fails or collected[-1] throws. Below 12 with e%3==0, e-2 is checked
	 * instead, so e=3 looks at collected[1].
	 */
	private boolean isCollected(int e){
		boolean f=false;
		if(e%6>(e-1)%6){
			try{
				f=countCollected(-1)<12&&e%3==0?collected[e-2]:collected[e-1];
			}catch(Exception f2){}
		}
		if(!collected[e]&&!f) return false;
		else return true;
	}
	
	private String buildOptionLabel(int i) {
		// i/3 picks the track name and i%3 the mode word from texts[16..18]; a trailing space
		// marks a locked option, which drawMenuItem draws grey.
		StringBuffer buf=new StringBuffer(texts[country*2+(10+i/3)]);
		buf.append(" ");
		buf.append(texts[16+i%3]);
		if(!isCollected(country*6+i)) buf.append(" ");
		return buf.toString();
	}
	
	private void drawMenu(Graphics gr,DirectGraphics dg,String[] options,String[] hint){
		int o=0;
		// Rows are 9 px high and bottom-aligned. Empty options are skipped and take no row, so o,
		// not i, is compared with row.
		int yc=(options.length+2)*9;
		int x=maxWidth(options,MainCanvas.font)+10;
		for(int i=0;i<options.length;++i){
			if(!options[i].equals(""))
				drawMenuItem(o++,gr,options[i],hint==null?null:hint[i],h-yc-9+(i*9)+4,x);
		}
	}
	
	private void drawMenuItem(int i,Graphics gr,String txt,String hint,int y,int x){
		if(row==i){
			// The highlighted row flashes between two colours every 125 ms, taken from the system
			// clock.
			DirectUtils.getDirectGraphics(gr).setARGBColor((System.currentTimeMillis()%250)<125?0xffffa700:0xffef0f00);
			gr.fillRect(0,y,w,9);
		}
		if(row==i) gr.setColor(0xffffffff);
		else if(txt.endsWith(" ")) gr.setColor(0xffaaaaaa);
		else gr.setColor(0xffffa700);
		gr.drawString(txt,12,y,Graphics.LEFT|Graphics.TOP);
		if(hint!=null) gr.drawString(hint,w-1,y,Graphics.TOP|Graphics.RIGHT);
	}
	
	private void drawShadowText(Graphics gr,String t,int x,int y,int a){
		// A black copy one pixel down and right sits under the white text.
		gr.setColor(0xff000000);
		gr.drawString(t,x+1,y+1,a);
		gr.setColor(0xffffffff);
		gr.drawString(t,x,y,a);
	}
	
	public static void drawPanel(Graphics g,DirectGraphics dg,int x,int y,int w,int h){
		// Translucent fill with alpha 0xa0, then an opaque black outline.
		dg.setARGBColor(0xa0400000);
		g.fillRect(x,y,w,h);
		g.setColor(0xff000000);
		g.drawRect(x,y,w,h);
	}
	
	private int maxWidth(String[] s,Font f){
		int x=0;
		for(int i=0;i<s.length;++i)
			if(f.stringWidth(s[i])>x) x=f.stringWidth(s[i]);
		return x;
	}
	
	/**
	 * With -1 all 18 entries are counted; 0 to 2 count that country's six entries.
	 */
	public int countCollected(int a){
		int s=0;
		if(a==-1)
			for(int i=0;i<collected.length;++i){
				if(collected[i])
					++s;
			}
		else{
			for(int i=0;i<6;++i)
				if(collected[a*6+i])
					++s;
		}
		return s;
	}
	
	public int getScore(){
		// A master trial reads the second block: selection 3 with masterTrial reads mem[9].
		return (mem[selection+(masterTrial?6:0)]+127)*1000;
	}
	
	/**
	 * There are 3 slots per track: slot 2 when master is set, slot 1 when race is set, slot 0 otherwise.
	 */
	public void collect(int track,boolean race,boolean master){
		if(master)
			collected[track*3+2]=true;
		else
			collected[track*3+(race?1:0)]=true;
	}
	
	private void resetCollected(){
		collected=new boolean[18];
		// Also resets best times and names, without saving.
		reset(false);
	}
	
	private void load(){
		// The record holds 18 booleans, then six pairs of an int time and a UTF name. On any
		// failure, including a missing record where collected is still null, save writes default
		// state.
		try {
			DataInputStream dis=new DataInputStream(new ByteArrayInputStream(canv.readRecord("pD")));
			resetCollected();
			for(int i=0;i<collected.length;++i)
				collected[i]=dis.readBoolean();
			for(int i=0;i<bestTimes.length;++i){
				bestTimes[i]=dis.readInt();
				recordNames[i]=dis.readUTF();
			}
		} catch(Exception e) {
			save();
		}
	}

	public void save(){
		if(collected==null) resetCollected();
		try{
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			for(int i=0;i<collected.length;++i)
				dos.writeBoolean(collected[i]);
			for(int i=0;i<bestTimes.length;++i){
				dos.writeInt(bestTimes[i]);
				dos.writeUTF(recordNames[i]);
			}
			canv.writeRecord("pD",baos.toByteArray());
		}catch(Exception e){}
	}
	
	public void reset(boolean f){
		// Every time defaults to 300000 ms with the name "Ace"; f also saves the result.
		bestTimes=new int[6];
		recordNames=new String[bestTimes.length];
		for(int i=0;i<bestTimes.length;++i){
			bestTimes[i]=300000;
			recordNames[i]="Ace";
		}
		if(f) save();
	}
	
	public void commandAction(Command c,Displayable d){
		// Any command wakes the thread waiting in promptName.
		synchronized(lock){
			lock.notifyAll();
		}
	}
	
	public String promptName(){
		// Shows a 12-character text box in place of the current screen and blocks until a command
		// arrives. An interrupted wait returns " " without restoring the screen; empty input also
		// becomes " ".
		TextBox t=null;
		nameInput=false;
		t=new TextBox("Enter name:",null,12,TextField.ANY);
		t.addCommand(new Command("Ok",Command.OK,1));
		t.setCommandListener(this);
		Displayable lastD=display.getCurrent();
		display.setCurrent(t);
		try{
			synchronized(lock){
				lock.wait();
			}
		}catch(Exception e){
			return " ";
		}
		display.setCurrent(lastD);
		String r=t.getString();
		if(r.equals("")) r=" ";
		t.setCommandListener(null);
		t=null;
		return r;
	}
}
