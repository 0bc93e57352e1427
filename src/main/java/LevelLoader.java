import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class LevelLoader {
	
	public int[][] objects;
	private int objectPtr;
	public RunLengthArray leftBounds,rightBounds,topBounds,bottomBounds;
	public RunLengthArray startPoints,endPoints,midPoints;
	public RunLengthArray flags;
	public byte[] cellTypes;
	public int scenery;
	public int variant;
	public int streamPos;
	public int theme;

	/**
	 * Reads stages+1 maps in a row, and each one overwrites the fields, so only the last is kept.
	 * streamPos then ends one past the first zero start point.
	 */
	public LevelLoader(InputStream is,int stages){
		DataInputStream dis=new DataInputStream(is);
		int map=-1;
		while(map++<stages)
			loadMap(dis);
		try{
			is.close();
		}catch(Exception e){}
		while(startPoints.get(streamPos++,false)!=0);
	}

	public void rewind(){
		objectPtr=0;
		for(int i=0;i<cellTypes.length;++i)
			if(cellTypes[i]<-50) cellTypes[i]+=64;
		startPoints.rewind();
		endPoints.rewind();
		midPoints.rewind();
		leftBounds.rewind();
		rightBounds.rewind();
		topBounds.rewind();
		bottomBounds.rewind();
		flags.rewind();
	}
	
	private void loadMap(DataInputStream dis){
		try {
			// Header packing: d=0x00010203 gives scenery 1, theme 2, variant 3.
			int d=dis.readInt();
			int objectCount=dis.readInt();
			scenery=d>>16;
			theme=(d&0xff00)>>8;
			variant=(d&0xff);
			int columns=0;
			int[] sData=new int[dis.readShort()-1];
			int[] wData=new int[sData.length];
			int[] eData=new int[sData.length];
			for(int i=0;i<sData.length;i++){
				int cell=dis.readInt();
				int cell2=dis.readInt();
				// The top 20 bits of cell are a run length, summed into columns and repacked at bit
				// 20 of each entry. For example, cell 0x3080 gives run 3 with value 0x080.
				int runBits=(cell>>12)<<20;
				columns+=cell>>12;
				sData[i]=(cell&0xfff)|runBits;
				wData[i]=(cell2&0xffff)|runBits;
				eData[i]=((cell2>>16))|runBits;
			}
		
			startPoints=buildTrack(sData);
			endPoints=buildTrack(eData);
			midPoints=new RunLengthArray(wData);
			
			cellTypes=new byte[columns];
			int span=1;
			for(int i=0;i<columns;++i)
				cellTypes[i]=-5;
			// Follows a run of same-sign start heights, relative to 256, keeping the largest
			// magnitude. It marks the cell 10 earlier at thresholds 15 and 30. Indices below 10
			// throw and are skipped.
			for(int i=0;i<columns;i+=span){
				int peak=0;
				int h=startPoints.get(i,false)-256;
				peak=h;
				boolean f=true;
				span=1;
				if(Math.abs(peak)>0)
					while(f){
						h=startPoints.get(i+span++,false)-256;
						if(h==-256||h==-255) break;
						else if(h==0||(peak<0&&h>0)||(peak>0&&h<0)) break;
						if(h!=0&&Math.abs(h)>Math.abs(peak))
							peak=h;
					}
				try{
					if(peak!=-256&&peak!=-255&&peak!=0){
						if(peak<=-30)
							cellTypes[i-10]=-2;
						else if(peak<=-15)
							cellTypes[i-10]=-1;
						else if(peak>=30)
							cellTypes[i-10]=2;
						else if(peak>=15)
							cellTypes[i-10]=1;
					}
				}catch(Exception ee){}
			}
			int[] data=new int[dis.readShort()-1];
			for(int i=0;i<data.length;i++)
				data[i]=dis.readInt();
			leftBounds=new RunLengthArray(data);

			data=new int[dis.readShort()-1];
			for(int i=0;i<data.length;i++)
				data[i]=dis.readInt();
			rightBounds=new RunLengthArray(data);
			
			data=new int[dis.readShort()-1];
			for(int i=0;i<data.length;i++)
				data[i]=dis.readInt();
			topBounds=new RunLengthArray(data);

			data=new int[dis.readShort()-1];
			for(int i=0;i<data.length;i++)
				data[i]=dis.readInt();
			bottomBounds=new RunLengthArray(data);

			data=new int[dis.readShort()-1];
			for(int i=0;i<data.length;i++)
				data[i]=dis.readInt();
			flags=new RunLengthArray(data);
			
			// A flagged cell forces 0, one cell further back if that cell was already marked.
			for(int i=0;i<columns;++i){
				if(flags.get(i,false)!=0){
					try{
						if(cellTypes[i-10]!=-5)
							cellTypes[i-10-1]=0;
						else cellTypes[i-10]=0;
					}catch(Exception e){}
				}
			}
			
			int x=0,y=0;
			objects=new int[objectCount][4];
			for(int i=0;i<objectCount;i++){
				boolean placed=false;
				while(!placed){
					// x has magnitude 3328..5887 with a random sign. Unless scenery is 1, y
					// snaps to a multiple of 40 and rows already used are rejected.
					x=+3328+GameCanvas.nextRandom()%2560;
					if(GameCanvas.nextRandom()%2==0) x=-x;
					y=GameCanvas.nextRandom()%(40*columns);
					boolean free=true;
					if(scenery!=1){
						y=y/40*40;
						if(i>0){
							for(int j=i-1;j>=0;--j) if(objects[j][1]==y) free=false;
						}
					}
					if(free)
						placed=isPlaceable(x,y);
				}
				objects[i][0]=x;
				objects[i][1]=y;
			}
			// Sorting by y lets getRow scan forward from objectPtr.
			quickSort(objects,0,objects.length-1);
			objectPtr=0;
		} catch (Exception e) {

		}
	}
	
	//expands sloped runs into single steps interpolated towards the next value
	private RunLengthArray buildTrack(int[] in){
		Vector v=new Vector();
		for(int i=0;i<in.length-1;++i){
			int gy1=in[i]&0xfff;
			int gy2=in[i+1]&0xfff;
			if(gy2!=gy1){
				int run=(in[i]&0xfff00000)>>20;
				for(int s=0;s<run;++s){
					int gy=(gy1+((((gy2-gy1)<<8)*s/run)>>8));
					v.addElement(new Integer(0x100000|(gy&0xfff)));
				}
			}else v.addElement(new Integer(in[i]));
		}
		int[] out=new int[v.size()];
		for(int i=0;i<v.size();++i)
			out[i]=((Integer)v.elementAt(i)).intValue();
		v=null;
		return new RunLengthArray(out);
	}
	
	/**
	 * Negative x reads the high byte, positive x the low byte.
	 */
	private boolean isPlaceable(int x,int y){
		int cell=0;
		if(x<0) cell=(bottomBounds.get(y/40,false)&0xff00)>>8;
		else cell=bottomBounds.get(y/40,false)&0xff;
		if(cell==0||cell==4||cell==64||cell==65) return false;
		else if(leftBounds.get(y/40,false)!=0) return false;
		return true;
	}
	
	private void quickSort(int data[][],int p,int r) {
       int a = p;
       int b = r;
       if (r > p) {
            int x = data[ (p+r)>>1 ][1];
            while (a <= b) {
                 while (a < r && data[a][1]<x) a++;
                 while (b > p && data[b][1]>x) b--;
                 if (a <= b) {
                     int[] h = data[a];
				     data[a]= data[b];
				     data[b]=h;
                     a++;
                     b--;
                 }
            }
            if (p < b) quickSort(data,p,b);
            if (a < r) quickSort(data,a,r);
       }
   }

	/**
	 * Needs objects sorted by y. With advance set, objectPtr advances to the row's first object, so
	 * later calls must not ask for earlier rows.
	 */
	public Vector getRow(int i, boolean advance) {
		Vector v=new Vector();
		int o=objectPtr;
		boolean f=true,m=false;
		while(f&&o<objects.length){
			int y=objects[o][1]/40;
			if(y==i){
				v.addElement(objects[o]);
				if(advance&&!m){
					objectPtr=o;
					m=true;
				}
			}else if(y>i)
				f=false;
			++o;
		}
		return v;
	}
}
