import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCanvas implements Runnable
{

	public static MIDlet midlet;
	private static boolean running;
	private static Thread gameThread;

	private static byte[] sound1Data 	= new byte[] { 2, 74, 58, -128, 64, 0, -79, -51, -88, -78, 44, 0, 0 };
	private static byte[] initData = new byte[] { 2, 74, 58, -128, 64, 1, '1', -51, -88, -78, '0', ' ', -62, '0', ' ', -62, '(', 0, 0 };
	private static Sound sounds[];

	private static int ball_soundsmap[]={0,1,2,1};

	private static byte keyCodeMap[];

	public static int flags;

	private static boolean needsRedraw;
	public static boolean exitRequested = false;
	public static int frameCount;
	private static int lastTickMillis;
	private static int elapsed;
	private static int delay;

	private static int menuState;

	public static int cursorX;
	public static int cursorY;

	private static int pendingSteps;
	private static int pendingArg;

	public static byte savedState[];

	private static Image logos[];

	private static int lastAnimIndex;

	private static Image background;
	private static Image buttonImage;
	private static Image carSpriteAlt;

	private static byte buffer[];
	private static byte[] mapData;
	private static Image fontImage;
	private static byte[] glyphWidths;
	private static boolean lowMemory;
	private static Image frameImage;
	private static Image arrowImage;
	private static Image heartImage;
	private static Image groundImage;
	private static Image backImage;
	private static Image bgImage;

	private static byte[] groundBytes;

	private static byte[] menuBytes;
	private static int gameMode;
	private static boolean gameOver;
	private static int lastMove = -1;
	private static int[] stateCounts;
	private static byte[] actionTable;
	private static byte[] moveTable=new byte [] {
    0x1E,0x00,0x05,0x1E,0x02,0x04,0x1F,0x01,0x04,0x1F,0x03,0x05
	};
	private static int[] signYOffsets=new int[] {0xd8,0xe8,0x38,0x44};
	private static short[] labelPositions=new short[]{ 0x00d5,0x00c5,0x00d4,0x00c3,0x0363,0x001b,0x0363,0x001a};
	private static boolean needsRedraw2;
	private static int bonusOffset;
	private static int bonusDelta;
	private static int[] boardSize=new int[]{10,10};
	private static byte[] digits=new byte[10];
	private static byte digitIndex;
	private static int[] playerState;
	private static int activeSide;

	public static int[][] carStates;
	public static int[][][] carTrackStates;
	private static byte[][] slotGrid;
	private static byte[][] gridBuffer;
	private static byte[][] auxGrid;
	private static int[][] pieceTable;
	private static int[] pieceSide;
	private static byte[] boardFlags;
	private static int[] sideValues;
	private static byte[] lineBuffer;
	private static byte[] rowBuffer;
	private static byte[] colBuffer;
	private static byte[] textBuffer;
	private static byte[] digitBuffer; 
	private static int highScore;
	private static int lastSelected;
	private static int bonus2;
	private static int hoverUnit;
	private static int trailX;
	private static int hitCount;
	private static int missCount;
	private static int comboCount;
	private static int ghostY;
	private static int ghostDir;
	private static int levelIndex;
	private static int rivalY;
	private static int ammo;
	private static int activeMask;
	private static int armor;
	private static int energy;
	private static int reserveCount;
	private static int[][] activePieces;
	private static int cellX;
	private static int cameraX;
	private static int cameraY;
	private static int cameraOffset;
	private static int cooldown;
	private static int lastDirection;
	private static int lastDriverIndex;
	private static int lastAction;
	private static int lastCarState;
	private static int lastSpeed;
	private static boolean collisionsEnabled;
	private static boolean bonusReady;
	private static boolean musicOn;
	private static int scrollStep;
	private static byte[] stepDelays=new byte[]{50,50,30,10,10,10,30,50};

	private static long seed=-739132197L;
	private static int initDone;
	private static int lastKey;

	private static int defaultSpeed;
	private static int clockOffset;
	private static int clockBase;
	private static int clockLimit;
	public static int timeScale;

	private static int humanMode;
	private static int mode;
	private static int endDelay;
	private static int pauseDelay;
	public static boolean inGame;
	private static boolean initialized;
	private static int autoPlay;
	private static boolean clockValid;

	private static int lastClockSample;

	private static int frameCounter=0;
	private static int animPhase=0;
	private static int gaugeStep=3;
	private static boolean crashPending=false;
	private static int gaugeMax=0;
	private static boolean gaugeShown=false;
	private static boolean gaugeBlink=false;
	private static boolean menuLocked;
	private static boolean scoreChanged;
	private static boolean halfTimeShown;
	private static boolean goalScored;
	private static boolean kickoffPending;
	private static int kickoffTimer;
	private static int goalTimer;
	private static int messageTimer;
	private static boolean messageShown;
	private static int messageIndex;
	private static int[] sinTable;
	private static byte[] atanTable;
	private static byte[] directionMap=new byte[]{0,5,1,0,7,6,0,0,3,4,2,0,0,0,0,0};
	public static byte[] colorTable;
	private static boolean mgAvailable;
	private static int lineCount;
	private static int[] pitchLines=new int[]{64,175,384,96,384,96,704,15,704,15,1087,112,1087,112,766,191,766,191,
			448,272,448,272,64,175,384,96,766,191};
	private static int[] leftBoxLines=new int[]{161,199,256,175,256,175,447,224,447,224,353,247,192,207,223,199,223,
			199,351,232,351,232,320,239};
	private static int[] rightBoxLines=new int[]{799,40,704,62,704,62,896,112,896,112,991,88,831,48,801,55,801,55,928,
			88,928,88,959,80};

	private static int lapIndex;
	private static int lapLimit;
	private static int[] bestDistances=new int[]{1,1};
	private static int[] bestIndices=new int[]{1,1};

	private static int frameLimit=7;

	private static byte[] formsData;

	public GameCanvas ( MIDlet midlet )
	{
		GameCanvas.midlet = midlet;

		frameCount=0;

		Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL ).getHeight();

		keyCodeMap = new byte[ 256 ];

		savedState = new byte[ 2];

		buffer = new byte[8];

		try
		{
			sounds = new Sound[4];
			sounds[0] = new Sound( sound1Data, Sound.FORMAT_TONE);
			sounds[1] = new Sound( initData, Sound.FORMAT_TONE);
			sounds[ 2 ] = null;
			sounds[ 3 ] = null;

		}
		catch( Exception e ) {}

		// Below this total heap size the lowMemory flag is set.
		if ( Runtime.getRuntime().totalMemory() < 212040L )
		{
			GameCanvas.lowMemory = true;
		}
		else
		{
			GameCanvas.lowMemory = false;
		}

		new TournamentCanvas(this);

		for(int i = 0; i < 256; i++ ) keyCodeMap[i] = 0;

		// key bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 second fire, 64 clear
		keyCodeMap[ '2' ]						= 4;
		keyCodeMap[ '8' ] 						= 8;
		keyCodeMap[ '4' ] 						= 1;
		keyCodeMap[ '6' ] 						= 2;
		keyCodeMap[ '5' ] 						= 16;
		keyCodeMap[ '#' ] 						= 16;
		keyCodeMap[ '*' ] 						= 32;
		keyCodeMap[ '1' ]		= 1 | 4;
		keyCodeMap[ '3' ]		= 2 | 4;
		keyCodeMap[ '7' ]	= 1 | 8;
		keyCodeMap[ '9' ]	= 2 | 8;
		// negative device key codes, masked to a byte
		keyCodeMap[ 253 ]				= 1;
		keyCodeMap[ 252 ]				= 2;
		keyCodeMap[ 255 ]			= 4;
		keyCodeMap[ 254 ]				= 8;
		keyCodeMap[ 251 ]		= 16;
		keyCodeMap[ 250 ]			= 64;
		keyCodeMap[ 249 ]		= 32;

		try
		{ 
			logos = new Image[ 2 ];

			for ( int i = 0; i < logos.length; i++)
			{
				logos[i] = Image.createImage( "/logo" + i + ".png");
			}
			// Runs only if both logos loaded; an exception from either skips it.
			loadMoreGamesConfig();
		}
		catch( Exception e ) {}

		needsRedraw2 = false;
		// carTrackStates holds 2 sides, 11 units each, with 37 fields per unit.
		carStates=new int[3][6+25];
		carTrackStates=new int[2][6+5][36+1];
		// 11 records of 35 bytes; the result is null if loading fails.
		formsData=readResource("/forms.bin",11*35);	

		digitBuffer = new byte[0x1E];

		System.gc();

		// Skips 0..255 values, taken from the low byte of the clock, so each start gets a
		// different sequence.
		int n = (int)System.currentTimeMillis() & 0xFF;

		while ( n > 0)
		{
			nextRandom();
			n--;
		}

		setState( 0 );

		running = true;
	}

	public final synchronized void startThread ( )
	{
		// Only one game thread is created; clearThread uses the same lock, so a later start can
		// make a new one.
		if ( gameThread == null ) 
		{
			gameThread = new Thread( this );
			gameThread.start();
		}
	}


	private static synchronized void clearThread()
	{
		gameThread = null;
	}

	public static int nextRandom() 
	{
        // The seed is a long, so the multiply wraps at 64 bits. The result is bits 16..47 of the
        // new seed.
        seed = 0x41c64e6d * seed + 12345;
        return (int)(seed >> 16);
    }

	private static void loadMoreGamesConfig() {
       
        String wap = "wap";
        TournamentCanvas.playerSlots = new byte[3];
        TournamentCanvas.stringTable = new String[3][2];
        
        mgAvailable = true;
        mgAvailable = false;

        // reading app properties
        String type = midlet.getAppProperty("MG_Impl");

        if (type == null) {
            type = "off";
        } else {
            type = type.toLowerCase();

            if ((type.equals("static") == false)
                    && (type.equals(wap) == false)
                    && (type.equals("wapstatic") == false)) {
                type = "off";
            }
        }

        if (type.equals("off")) {
            TournamentCanvas.tournamentStage = -1;
            return;
        }

        String tmp = midlet.getAppProperty("MoreGames_WAP_URI");

        // Since mgAvailable is false here, wapstatic is always treated as static.
        if (type.equals("wapstatic") && !mgAvailable) {
            type = "static";
        }

        // read MG_PRODUCTS
        String tmpProductsSlot = midlet.getAppProperty("MG_PRODUCTS");

        if ((tmpProductsSlot == null) || tmpProductsSlot.trim().equals("")) {
            TournamentCanvas.tournamentStage = -1;
            return;
        }

        byte fill = (byte) 0;
        String trim = tmpProductsSlot.trim();
        int idx = 0;
        int end = 0;

        // Walks the comma-separated MG_PRODUCTS list. Each lowercased entry is matched against
        // teamCodes, and fill counts the matches.
        while (idx >= 0) {
            end = trim.indexOf(',', idx);

            if (end > 0) {
                tmpProductsSlot = trim.substring( idx, end).toLowerCase();
            } else {
                tmpProductsSlot = trim.substring( idx).toLowerCase();
            }

            if (end == -1) {
                idx = -1;
            } else {
                idx = end + 1;
            }

            for (byte i = (byte) 0; i < 3; i++ ) {
                if (tmpProductsSlot.equals(TournamentCanvas.teamCodes[i])) {
                    TournamentCanvas.playerSlots[fill] = i;
                    tmp = midlet.getAppProperty("MG_BUYURI_" +
                            tmpProductsSlot.toUpperCase());

                    if ((tmp != null) && !tmp.trim().equals("")) {
                        TournamentCanvas.stringTable[i][0] = tmp.trim();
                    } else {
                        TournamentCanvas.stringTable[i][0] = null;
                    }
 
                    tmp = midlet.getAppProperty("MG_CATURI_" +
                            tmpProductsSlot.toUpperCase());

                    if ((tmp != null) && !tmp.trim().equals("")) {
                        TournamentCanvas.stringTable[i][1] = tmp.trim();
                    } else {
                        TournamentCanvas.stringTable[i][1] = null;
                    }

                    fill++;
                }
            }

            // After every entry the unfilled slots are reset to -1.
            for (byte i = fill; i < 3; i++) {
                TournamentCanvas.playerSlots[i] = -1;
            }
        }

        TournamentCanvas.qualifiedCount = fill;

        if (fill == 0) {
            TournamentCanvas.tournamentStage = -1;
            return;
        }

        if (type.equals(wap)) {
            TournamentCanvas.tournamentStage = 1;

            // With mgAvailable false, wap always ends at stage 2.
            if (!mgAvailable) {
                TournamentCanvas.tournamentStage = 2;
                return;
            }
        } else {
            // Static mode keeps the product slots but drops both URIs.
            if (type.equals("static")) {
                for (int i = 0; i < 3; i++) {
                    TournamentCanvas.stringTable[i][0] = null;
                    TournamentCanvas.stringTable[i][1] = null;
                }
            }

            TournamentCanvas.tournamentStage = 0;
        }
    }

	public static byte[] readResource(String name, int len) {
		byte[] data=null;
		try{
			InputStream stream=midlet.getClass().getResourceAsStream(name);
			data=new byte[len];
			int index=0;		
			int ret=0;

			// read may return fewer bytes than asked, so it loops until len is used up. At end of
			// stream the remaining bytes stay zero.
			while(len>0 && (ret=stream.read(data,index,len))>=0){
				index+=ret;
				len-=ret;
			}

			stream.close();

		}catch(Exception e){
			data=null;
		}
		return data;
	}

	// patches two palette colours into a PNG in memory and recomputes the chunk CRC
	private static Image buildImage(byte[] data, int index, int indx1p, int indx2p){

		// Packs the four colorTable bytes of entry indx1p low byte first, so colorTable holds four
		// bytes per entry.
		int i=colorTable[indx1p<<2]&0xff|(colorTable[(indx1p<<2)+1]&0xff)<<8|(colorTable[(indx1p<<2)+2]&0xff)<<16|(colorTable[(indx1p<<2)+3]&0xff)<<24;

		for(int x=0; x<3; x++){
			for(int y=0; y<3; y++){
				// Each colour byte is darkened by (50-10x)*x for shade x, so 0, 40 and 60 for x =
				// 0, 1 and 2, and clamped at 0. Byte y=0 takes bits 16..23 of the packed entry,
				// y=2 takes bits 0..7.
				int v=((i>>(8*(2-y)))&0xff)-(50-(x*10))*x;
				if(v<0){ v=0; }
				data[41+9+x*3+y]=(byte)v;
				}
			}

		i=colorTable[indx2p<<2]&0xff|(colorTable[(indx2p<<2)+1]&0xff)<<8|(colorTable[(indx2p<<2)+2]&0xff)<<16|(colorTable[(indx2p<<2)+3]&0xff)<<24;

		for(int x=0; x<3; x++){
			for(int y=0; y<3; y++){
				int v=((i>>(8*(2-y)))&0xff)-(50-(x*10))*x;
				if(v<0){ v=0; }
				data[41+x*3+y]=(byte)v;
			}
		}

		// Big-endian chunk length at 33..36. The chunk type sits at 37..40 and its data starts at
		// 41, which is where the two colour blocks were written.
		int length=((data[33]&0xFF)<<24)|((data[34]&0xFF)<<16)|((data[35]&0xFF)<<8)|(data[36]&0xFF);

		// CRC-32 over the chunk type and chunk data
		int crc=-1;
		// Covers length+4 bytes from offset 37, the type plus the data. The result is stored
		// big-endian right after the data at 41+length, so it must run after both patches.
		for(int n=0; n<length+4; n++){
			int c=(crc^data[n+37])&0xFF;
			for(int k=0;k<8;k++){if((c&1)!=0){c=(c>>>1)^0xEDB88320;}else{c=c>>>1;}}
			crc=c^(crc>>>8);
		}
		crc=~crc;
		data[length+41  ]=(byte)(crc>>24);
		data[length+41+1]=(byte)(crc>>16);
		data[length+41+2]=(byte)(crc>>8);
		data[length+41+3]=(byte)(crc);

		// Decodes exactly the first 2934 bytes, so data must be at least that long.
		return Image.createImage(data,0,2934);

	}

	private static int angleRatio(int x, int y) {
        int i=0;
        if(x<0){ 
            i=256;
            x = -x; 
        }
        if(y<0){ 
            i|=128; 
            y=-y; 
        }

        if(x==y) { 
            // Here i holds only sign bits, so i>>6 is 0, 2, 4 or 6 and the lookup reads
            // atanTable[512..518].
            i=atanTable[512 +(i>>6)]; 
            // Masked to 0..255, matching the 256-step sinTable index used by moveUnits.
            return i & 0xff; 
        }

        if(y<x){ 

            i|=64; 
            int q=x; 
            x=y; 
            y=q; 
        }

        // Only reached when x and y are both zero.
        if(y==0){ 
            return atanTable[i] & 0xff; 
        }

        // After the swap x <= y, so (x<<6)/y is 0..63 within the block picked by the sign and swap
        // bits 256, 128 and 64.
        return atanTable[i+((x<<6)/y)] & 0xff;
    }

	private static int isqrt(int v) {
        // Returns 1 rather than 0 for zero or negative input.
        if( v<=0 ) return 1;

        int n=v,n1;

        // Newton steps until n stops shrinking. For v=10, n goes 10, 5, 3, 3 and 3 is returned.
        // The n>0 test keeps v/n from dividing by zero.
        do{
            n1=n;
            n=(n+(v/n))>>1;
        }while(n<n1 && n>0);

        return n;
    }


	private static void drawScore(Graphics g, int x, int y) {

				int score1=carStates[0][8];
				int score2=carStates[1][8];
				
				// Layout is code 0..2, score 4..5, code 7..9, score 11..12, with spaces between.
				// The tens digit is written only from 10, so a score of 7 shows as a space and
				// '7'.
				for(int i=0;i<13;i++){digitBuffer[i]=0x20;}
				for(int i=0;i<3;i++){
					digitBuffer[i]=TournamentCanvas.teamSlots[0][i+1]; 
					digitBuffer[i+7]=TournamentCanvas.teamSlots[1][i+1]; 
				}
				digitBuffer[5]=(byte)(score1%10+0x30);
				if(score1>=10){
					digitBuffer[4]=(byte)(score1/10+0x30);
				}
				if(score2>=10){
					digitBuffer[11]=(byte)(score2/10+0x30);
				}
				digitBuffer[12]=(byte)(score2%10+0x30);
			
				if(!gameOver&&menuState!=9){
					TournamentCanvas.drawText(g, digitBuffer, 0, 6, x-12, y+3, Graphics.RIGHT|Graphics.TOP);
					TournamentCanvas.drawText(g, digitBuffer, 7, 6, x  +12, y, Graphics.LEFT|Graphics.TOP);
				} else {
					TournamentCanvas.drawText(g, digitBuffer, 0, 3, 5, y-3, Graphics.LEFT|Graphics.TOP);
					TournamentCanvas.drawText(g, digitBuffer, 7, 3, 5, y+4, Graphics.LEFT|Graphics.TOP);
					TournamentCanvas.drawText(g, digitBuffer, 4, 2, 30, y-3, Graphics.LEFT|Graphics.TOP);
					TournamentCanvas.drawText(g, digitBuffer, 11, 2, 30, y+4, Graphics.LEFT|Graphics.TOP);
					// one symbol per entry: -1 -> frame 0, 0 -> frame 1, 1 -> frame 2
					byte fSymbol;
					for( int i = 9; i >= 0; i-- ){
						fSymbol=digits[9-i];
						if(fSymbol==-1) fSymbol=0;
						else if(fSymbol==1) fSymbol=2;
						else if(fSymbol==0) fSymbol=1;
						// Ten symbols in two rows of five: i>>1 picks the column counted from the
						// right, and even i goes on the lower row. digits[0] (i=9) lands top-left.
						drawFrame(g, fontImage, glyphWidths, fSymbol, x+80-2-((1+(i>>1))*(1+glyphWidths[0])), y+2+3+((i&1)^1)*7, true);
					}
				}

	}



	private static void initUnit ( int[] u, int idx, int def_car) {

			u[0]=idx;
			u[6]=def_car;
			u[4]=0;
			u[3]=0;

			fillTables(u, slotGrid, gridBuffer);

			// Fills digitBuffer, which the loop below reads, so it must come before the loop.
			decodeLayout(u[1],digitBuffer);

			for(int i=0;i<6+5;i++){
				
				initPlayer(carTrackStates[idx][i],u, i);

				carTrackStates[idx][i][15]=digitBuffer[i];

			}
	}

	private static void updateUnit(int[] u,int idx) {
			int valid=0;
			fillTables(u, slotGrid, gridBuffer);
			decodeLayout(u[1],digitBuffer);
			for(int i=0;i<6+5;i++){
				carTrackStates[idx][i][15]=digitBuffer[i];
				if(carTrackStates[idx][i][10]!=4){
					valid=1;
				}
			}
			// Only when no unit is left outside state 4 and u[4] is 9 for the active side.
			if(valid==0&&u[4]==9&&activeSide==idx){
				int pl = findUnitSlot(idx, 5);
				// Ball x is in 16.16 fixed point, and 3<<20 equals 48<<16, the x=48 line. The unit
				// is placed 2 px left of the ball on the left half and 3 px right otherwise.
				int term=playerState[0]<3<<20?playerState[0]-(2<<16):playerState[0]+(3<<16);
				setPosition(carTrackStates[idx][pl], term, playerState[1]);
				setAction(carTrackStates[idx][pl],u,0,0,26);
			}
	}

	private static int findUnitSlot(int i,int team){

		int s;
		// Chooses layout value team+1 or team-1 by the ball's half and the side's field 6. Later
		// matches win, then it falls back to team, then to slot 9.
		if((playerState[0]<3<<20&&carStates[i][6]==1)||(playerState[0]>3<<20&&carStates[i][6]==0)){

			s=team+1;

		}else{

			s=team-1;
		}

		int slot=-1;
		int slot_item=-1;
		
		for(int l=0;l<6+5;l++){
			// Units with field 32 of 3 or more are never picked.
			if(carTrackStates[i][l][32]<3){
				if(carTrackStates[i][l][15]==s){
					slot=l;
				}
				if(carTrackStates[i][l][15]==team){
					slot_item=l;
				}
			}
		}
		if(slot==-1){
			slot=slot_item;
		}
		if(slot==-1){
			slot=9;
		}

		return slot;
	}

	private static void moveUnits(int[][] to, int frp[], boolean flag)
   { int i, x, y, cnt, gx, gy, st, sol, moves, tdis, slot, term;
     int bid=0, action_moved=0, aMap=0;
     byte uX[], uY[];

     if(frp[4]==12) aMap=1;

     int rp=frp[0];
     // Each unit has four bytes in uX and uY, and aset picks one of them from the active side and
     // this side.
     int aset=(activeSide<<1)+rp;

     uX=slotGrid[playerState[9]];
     uY=gridBuffer[playerState[10]];

     cnt=playerState[10];

     // Mirrors the row for the side whose field 6 is 0.
     if(frp[6]==0) cnt=31-cnt;

     // the side without the ball pulls back while the ball is in its own half
     if(activeSide!=rp&&cnt<16)
     { if(cnt<4) cnt=4;
       // cnt is clamped to 4 first, so tdis stays within 1..12.
       tdis=16-cnt;
     }
     else tdis=0;

     for(i=0;i<6+5;i++)
     { 
       stateCounts[0]=((uX[(i<<2)+aset]+48)&0xff)<<16;
       // Moves the unit back by uX*tdis/32 px. For uX=16 and tdis=12 that is 6 px.
       if(tdis>0) stateCounts[0]-=(uX[(i<<2)+aset]<<11)*tdis;
       stateCounts[1]=(uY[(i<<2)+aset]&0xff)<<16;
       if(i!=0&&(activeSide!=rp||aMap==1))
       { 
        x=stateCounts[0]; y=stateCounts[1]; moves=64;
        // 1966080 is 30<<16 and 8519680 is 130<<16. The target y is kept at least 30 or at most
        // 130, depending on the ball's half.
        if(aMap==1) { if(playerState[1]>>16<80) { if(y<1966080) y=1966080; } else { if(y>8519680) y=8519680; }  }
        else
        { if( (playerState[0]>>16) > 48 ) moves=-64;
          if( (playerState[1]>>16) > 80 ) moves=-moves;
        }
        gx=(x-playerState[0])>>16; gy=(y-playerState[1])>>16;
        // keep players at least 24 pixels away from the ball, inside the pitch
        if(gx*gx+gy*gy<576)
        { sol=angleRatio(gx,gy);
          while(true)
          { x=sinTable[sol]*24+playerState[0];
            y=sinTable[(sol+64)&0xff]*24+playerState[1];
            // Bounds are x in 4..96 px and y in 8..160 px, all in 16.16.
            if( x>262144&&x<6291456&&y>524288&&y<10485760 ) break;

												sol+=moves;
												if(sol>=256) sol-=256;
												if(sol<0) sol+=256;
            
          }
        }
        stateCounts[0]=x; 
        stateCounts[1]=y;
       }
       if(flag)
       { st=to[i][10];
         // Units in these states, or with field 32 at 2 or 4, keep moving on their own.
         if(st!=15&&st!=14&&st!=30&&st!=29&&st!=35&&st!=26&&st!=25&&st!=36&&st!=31&&to[i][32]!=2&&to[i][32]!=4)
         { to[i][0]=stateCounts[0]; 
           to[i][1]=stateCounts[1];
           setAction(to[i],frp,0,0,4);
           action_moved=1;
         }
         else if(st==25||st==14||st==29||st==35||st==31)
         { to[i][0]=to[i][0]+to[i][6]*to[i][3];
           to[i][1]=to[i][1]+to[i][6]*to[i][4];
           setAction(to[i],frp,0,0,to[i][11]);
           action_moved=1;
         }
         // A unit already in state 26 stops a second one being placed below.
         if(to[i][10]==26) bid=1;
       }	
       else setAction(to[i],frp,stateCounts[0],stateCounts[1],5);
     }
     if(bid==0&&frp[4]==9&&activeSide==rp&&action_moved!=0)
     { 
				slot = findUnitSlot(rp, 5);

						term=playerState[0]<3<<20?playerState[0]-(2<<16):playerState[0]+(3<<16);
						setPosition(to[slot], term, playerState[1]);
						setAction(to[slot],frp,0,0,26);
     }

	}
}
