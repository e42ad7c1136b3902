/*
 * Runs the whole match game on one full-screen canvas. A thread repaints about every 66 ms, and
 * paint dispatches on menuState to the logos, a staged loading screen, the TournamentCanvas menus
 * or one match step. setState switches screens. Entering state 5 or 9 sets up a new match, the
 * next period or a resumed one, and it needs runLoadStage to have finished its nine stages, which
 * allocate the match arrays and load the sprites and the sine and angle tables. Each match frame
 * runs ball physics, keeper logic, one action step per side, a pass-candidate scan, the clock and
 * the phase changes, then piece movement, pick-ups and depth-sorted drawing. All state is static
 * and shared by these steps.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose paint method both advances and draws each screen. menuState picks the screen. In a
 * match, the static matchPhase field holds a single-bit phase code that decides which rules run this
 * frame, so a mask test matches several phases at once. The game's main FullCanvas.
 */
final class GameCanvas extends FullCanvas implements Runnable
{

	/**
	 * The MIDlet that owns the canvas. It supplies the application properties, the class used to
	 * open resources, and notifyDestroyed when state 10 exits.
	 */
	public static MIDlet midlet;
	/**
	 * Loop condition for run and guard for paint. Only setState(10) clears it; after that paint
	 * draws nothing and the thread ends.
	 */
	private static boolean running;
	/**
	 * At most one game thread exists. startThread creates one only while this is null, and run
	 * clears it through clearThread when its loop ends, so a later startThread can start a new
	 * one.
	 */
	private static Thread gameThread;

	/**
	 * Tone data for sounds[0], played through playSound(0) at the kick-off, at restarts, at fouls
	 * and at missed shoot-out kicks.
	 */
	private static byte[] whistleTone 	= new byte[] { 2, 74, 58, -128, 64, 0, -79, -51, -88, -78, 44, 0, 0 };
	/**
	 * Tone data for sounds[1], played through playSound(1) when a goal is scored and when a period
	 * ends.
	 */
	private static byte[] longWhistleTone = new byte[] { 2, 74, 58, -128, 64, 1, '1', -51, -88, -78, '0', ' ', -62, '0', ' ', -62, '(', 0, 0 };
	/**
	 * Four sound slots. Slots 2 and 3 are set to null, so playSound ignores those indices; if
	 * creating a Sound throws, the constructor's empty catch leaves the remaining slots null as
	 * well.
	 */
	private static Sound sounds[];

	private static int ball_soundsmap[]={0,1,2,1};

	/**
	 * Maps keyCode & 0xff to key bits. The 256 entries cover every masked code, so keyPressed and
	 * keyReleased can never index outside the table.
	 */
	private static byte keyCodeMap[];

	/**
	 * Key bits currently held. keyPressed ORs bits in and keyReleased clears them. Menu and match
	 * code also clears the bits it has consumed, so a single press acts only once even while the
	 * key stays down.
	 */
	public static int flags;

	/**
	 * Set by setTeamState commands 7, 9 and 11 while the teams walk to a restart. It is cleared
	 * once a key press has snapped both teams into place.
	 */
	private static boolean setPieceActive;
	/**
	 * Set by paint when key bit 64 is pressed during a match. run reads and clears it before the
	 * next repaint and opens the in-match menu from there.
	 */
	public static boolean exitRequested = false;
	/**
	 * Counts loading stages. runLoadStage advances it after each stage, drawLoading turns it into
	 * the progress bar, and stage 8 sets it back to 0 for the next load.
	 */
	public static int frameCount;
	/**
	 * Has two uses. In state 0 it is the millisecond time the current logo appeared. In a match it
	 * is a frame countdown for timed phases: 72 after a goal or a period end, 36 after the ball
	 * goes out, and 18 or 10 for short waits.
	 */
	private static int lastTickMillis;
	/**
	 * Values used here: 2 kick-off walk-on, 4 kick-off countdown, 16 period end, 32 ball out, 64
	 * and 128 after a goal, 256 and 512 after a foul that raises [32], 1024 before a penalty, 2048
	 * shoot-out setup, 4096 open play, 8192 keeper holds, 16384 to 131072 restarts, 262144
	 * penalty, 524288 shoot-out kick, 1048576 shoot-out ball in flight.
	 */
	private static int matchPhase;
	/**
	 * Frames the loading screen waits before its first stage runs. setState 4, 6 and 7 set it to
	 * 2.
	 */
	private static int delay;

	/**
	 * Current screen, as set by setState (see its list). paint switches on it each frame.
	 */
	private static int menuState;
	// the menu screen that opens when a suspended match hands over: 21 statistics, 22 in-match menu
	private static int resumeScreen = 21;

	/**
	 * The state setState enters once a loading screen (state 1 or 4) has finished all its stages.
	 */
	public static int nextState;
	/**
	 * Which request started the current load. State 1 sets it to 6 or 7 when a match is left. In
	 * state 4, the values 3 and 6 load with firstLoad false and go straight into the match.
	 */
	public static int loadReason;

	/**
	 * Phase entered when the phase-256 or phase-512 pause after a foul ends.
	 */
	private static int pendingSteps;
	/**
	 * setTeamState command that both teams run when that pause ends: 11 or 12, depending on where
	 * the foul happened.
	 */
	private static int pendingArg;

	public static byte savedState[];

	/**
	 * The two start-up logos. The constructor loads them, and paint releases them once the last
	 * one has been shown.
	 */
	private static Image logos[];

	/**
	 * Counts frames in which an on-screen piece has [32] 2. Each foul that raises [32] resets it
	 * to 0, and the first 59 such frames each extend the current phase countdown by one.
	 */
	private static int lastAnimIndex;

	/**
	 * A 1x1 image made in loading stage 0 and dropped by releaseResources. paint runs the match
	 * step only while it is non-null, so it marks a loaded match.
	 */
	private static Image background;
	/**
	 * Sprite sheets for sides 0 and 1. buildImage makes both from the same PNG bytes, each with
	 * that side's two kit colours patched into the palette.
	 */
	private static Image homeSprites;
	private static Image awaySprites;

	/**
	 * Eight kit colour indices into colorTable. loadSquad puts side 0's four bytes at 0-3 and side
	 * 1's bytes at 6-7 and 4-5. Loading stage 1 takes pairs (k - 1, k) for each sheet.
	 */
	private static byte kitColours[];
	/**
	 * Six bytes per sprite frame, shared by both sheets. drawFrame reads them with stride 6, and
	 * byte 5 is the offset used to place markers and gauges above a sprite.
	 */
	private static byte[] playerFrames;
	private static Image kickMarkImage;
	private static byte[] kickMarkFrames;
	/**
	 * Set when the runtime reports less than 212040 bytes of total memory. The match view is then
	 * drawn 16 px lower, black bands cover its top and bottom 16 px, and the camera origin uses 48
	 * instead of 64 vertically.
	 */
	private static boolean lowMemory;
	private static Image tackleMarkImage;
	private static Image hparcImage;
	private static Image lparcImage;
	private static Image postImage;
	private static Image ballImage;
	private static Image markerImage;

	/**
	 * Four bytes per goal-post frame, read by drawGoalPost with stride 4.
	 */
	private static byte[] postFrames;

	/**
	 * Marker frames, six bytes each: the controlled-piece marker, the receiver markers and the
	 * edge arrows, picked by frame number.
	 */
	private static byte[] markerFrames;
	/**
	 * Kicks taken in the shoot-out so far. Phase 2048 increments it, and its parity picks the
	 * kicking side.
	 */
	private static int shootOutKicks;
	private static boolean shootOut;
	/**
	 * The keeper's guess for the current shoot-out kick, 0-7, or -1 before it is drawn. It goes
	 * back to -1 before every kick.
	 */
	private static int keeperGuess = -1;
	/**
	 * Scratch x,y in 16.16 fixed point. moveTeam and setTeamState command 14 build a target here
	 * before handing it on.
	 */
	private static int[] targetPoint;
	/**
	 * Four bytes per action, indexed by action * 4: the sprite frame code for [17], the value for
	 * [16], the follow-up action for [11], and the flag bits that setPlayerAction tests.
	 */
	private static byte[] actionTable;
	/**
	 * Sprite frames for frame codes 0 and 2. There are three entries per heading quarter (heading
	 * >> 3), and the jump height band 0-2 picks one of them.
	 */
	private static byte[] moveTable=new byte [] {
    0x1E,0x00,0x05,0x1E,0x02,0x04,0x1F,0x01,0x04,0x1F,0x03,0x05
	};
	/**
	 * Screen rows of the four goal posts. They are used only to place the posts in lineBuffer's
	 * depth order.
	 */
	private static int[] postYs=new int[] {0xd8,0xe8,0x38,0x44};
	/**
	 * Screen x,y of the four goal posts in isometric coordinates, two entries per post.
	 */
	private static short[] postPositions=new short[]{ 0x00d5,0x00c5,0x00d4,0x00c3,0x0363,0x001b,0x0363,0x001a};
	/**
	 * Forces the human side's two nearest players to be picked again on the next frame. It is set
	 * whenever the CPU gains the ball, passes or restarts.
	 */
	private static boolean repickNearest;
	/**
	 * Aim offset of the next aimed shot, in angle units of 256 per turn. shoot computes it from
	 * aimCycle for the human side; CPU action 32 draws it at random.
	 */
	private static int shotAim;
	/**
	 * A non-zero value gives an aimed shot extra lift that grows with power. Only CPU action 32
	 * sets it non-zero.
	 */
	private static int chipShot;
	/**
	 * For each side, the index of the next shoot-out taker shown in the HUD label. It counts down
	 * from 10, wraps to 10 and skips pieces with [32] 4.
	 */
	private static int[] nextTaker=new int[]{10,10};
	/**
	 * Ten shoot-out marks: -1 not taken, 0 missed, 1 scored. After ten kicks the array shifts left
	 * two slots at a time, so it keeps only the latest ten.
	 */
	private static byte[] kickResults=new byte[10];
	private static byte digitIndex;
	/**
	 * Nineteen ints allocated in loading stage 6; see the layout comment in paint. [13] is the
	 * side whose half holds the ball, [15] a depth-sort row shift and [17] and [18] the carry
	 * offset.
	 */
	private static int[] ball;
	/**
	 * Side in possession: 0 is the key-driven side and 1 the CPU. It chooses the formation tables,
	 * who takes restarts and which keeper acts.
	 */
	private static int activeSide;

	/**
	 * Rows 0 and 1 are the two sides and row 2 the menu's formation picture. [0] side index, [1]
	 * formation, [2] tactic, [4] last command, [5] count of pieces out of play or in a counted
	 * action, [6] end (1 puts the keeper spot at y 5), [8] goals, [9..30] eleven x,y spots.
	 */
	public static int[][] teams;
	/**
	 * Indexed [side][index][37] and holds per-piece state; see the layout comment in paint. [32]
	 * rises with fouls and 4 removes the piece. [33] indexes playerNames, [34] and [35] hold
	 * packed skills and the speed reciprocal, and [36] the squad member.
	 */
	public static int[][][] players;
	/**
	 * 24 column cells by 44 entries of formation x offsets from 48. Entry (slot << 2) +
	 * (activeSide << 1) + side holds that side's x target for the ball's column.
	 */
	private static byte[][] slotGrid;
	/**
	 * 32 row cells by 44 entries of formation y targets. They are indexed like slotGrid but by the
	 * ball's row.
	 */
	private static byte[][] gridBuffer;
	private static byte[][] auxGrid;
	private static int[][] pieceTable;
	/**
	 * For each opponent index, the boardFlags sector it was counted in last frame, or -1.
	 */
	private static int[] pieceSide;
	/**
	 * Counts the ball side's opponents within 30 px of the ball in each of 32 direction sectors. A
	 * pass direction counts as open when its sector and both neighbouring sectors are 0.
	 */
	private static byte[] boardFlags;
	private static int[] sideValues;
	/**
	 * Depth-sort buffer with one slot per 4 screen rows. Each slot holds a draw code for a piece,
	 * the ball or a post, or -1 when empty; the draw loop empties every slot it draws.
	 */
	private static byte[] lineBuffer;
	private static byte[] rowBuffer;
	private static byte[] colBuffer;
	private static byte[] textBuffer;
	/**
	 * 30-byte scratch shared by decodeLayout (column codes), the clock digits and drawScore. Each
	 * user fills it just before reading it.
	 */
	private static byte[] digitBuffer; 
	/**
	 * Receiver picked by action 17 or 28. Action 19 later passes to it.
	 */
	private static int chosenReceiver;
	/**
	 * The human carrier's short and long pass targets, -1 when none. They decide where a released
	 * pass goes and which receiver markers are drawn.
	 */
	private static int shortReceiver;
	private static int longReceiver;
	private static int crossReceiver;
	/**
	 * Screen position and edge code of the off-screen long-receiver arrow. An edge of -1 hides the
	 * arrow.
	 */
	private static int longArrowX;
	private static int longArrowY;
	private static int longArrowEdge;
	private static int shortArrowX;
	private static int shortArrowY;
	private static int shortArrowEdge;
	/**
	 * Screen position and edge code of the arrow pointing at the human-controlled piece when it is
	 * off screen.
	 */
	private static int ownArrowX;
	private static int ownArrowY;
	private static int ownArrowEdge;
	/**
	 * One bit per piece, set while it moves. initPlayer gives index i of side s the bit ((10 - i)
	 * << 1) + s. This matches the loops that walk index 10 down to 0 and side 0 then 1 while
	 * shifting a copy of the mask right.
	 */
	private static int movingMask;
	/**
	 * Frames after a kick during which the kicker cannot take the ball back. When it runs out,
	 * lastKickerBit returns to -1.
	 */
	private static int kickCooldown;
	private static int lastKickerBit;
	private static int reserveCount;
	/**
	 * The piece each side controls. Most action steps run only for these two pieces.
	 */
	private static int[][] activePlayers;
	/**
	 * Frames left before the human side's nearest-player candidates are rebuilt. A value of -1
	 * forces a rebuild.
	 */
	private static int nearestTimer;
	/**
	 * Camera centre in screen coordinates. The value 1 << 30 in cameraX means the camera snaps to
	 * its focus on the next frame.
	 */
	private static int cameraX;
	private static int cameraY;
	/**
	 * Vertical camera lead in 16.16 fixed point, toward the end the side in possession attacks: 6
	 * px normally and 16 px during a penalty.
	 */
	private static int cameraOffset;
	/**
	 * Frames that must pass before another fire press may reset a CPU restart in action 17 or 28.
	 */
	private static int restartCooldown;
	private static int lastDirection;
	/**
	 * Index of the human piece stepped this frame, or -1. It is reset every frame and used for
	 * that piece's marker and arrow.
	 */
	private static int controlledIndex;
	/**
	 * Edge code of the last ball out: 1 side line, 2 and 3 the two ends. It is read when phase 32
	 * ends.
	 */
	private static int outEdge;
	private static int sentOffPlayer;
	private static int lastSpeed;
	/**
	 * True only in open play and in the shoot-out phases. Only then may pieces take a loose ball.
	 */
	private static boolean collisionsEnabled;
	private static boolean shootingEnabled;
	private static boolean passingEnabled;
	private static int scrollStep;
	private static byte[] stepDelays=new byte[]{50,50,30,10,10,10,30,50};

	/**
	 * Linear congruential state. nextRandom advances it, and the constructor runs it 0-255 steps
	 * from the clock so each run starts differently.
	 */
	private static long seed=-739132197L;
	/**
	 * Becomes 1 once the ball has been inside the grid during open play. Only then does leaving
	 * the grid call ballOutOfPlay.
	 */
	private static int edgesArmed;
	/**
	 * playerNames index shown in the event overlay: the scorer, the fouler or the kicker.
	 */
	private static int eventName;

	/**
	 * Match minute within the current period. It is computed from (now - clockOffset) / timeScale
	 * during phases 4096 and 8192.
	 */
	private static int minute;
	/**
	 * Millisecond base of the clock. Outside open play it moves forward every frame, which freezes
	 * the minute.
	 */
	private static int clockOffset;
	private static int clockBase;
	private static int clockLimit;
	/**
	 * Milliseconds per match minute, set outside this class.
	 */
	public static int timeScale;

	/**
	 * 0 or 1: the first or second period, in normal time or in extra time.
	 */
	private static int half;
	/**
	 * Tournament mode, set through setMode. Mode 2 changes how a level match ends.
	 */
	private static int mode;
	private static int endDelay;
	private static int pauseDelay;
	/**
	 * When true, the next setState(5 or 9) starts a fresh match and sets this back to false.
	 */
	public static boolean inGame;
	/**
	 * True from setState(5 or 9) until the kick-off countdown ends. While it is false in phase 2,
	 * the camera looks at the ball instead of the kick-off taker.
	 */
	private static boolean initialized;
	/**
	 * Power of the next shot: 5 at rest, 65 for a released open-play charge and 35 for an aimed
	 * kick. CPU action 32 draws its own value at random.
	 */
	private static int shotPower;
	private static boolean clockValid;

	/**
	 * 24-bit millisecond time of the last pass-candidate rebuild for the human carrier.
	 */
	private static int lastClockSample;

	/**
	 * Frames that fire has been held for the current shot or tackle gauge.
	 */
	private static int chargeTicks=0;
	/**
	 * Gauge position 0-31. It bounces between the ends while fire is held and sets both shot aim
	 * and tackle strength.
	 */
	private static int aimCycle=0;
	/**
	 * Gauge step per frame, +3 or -3.
	 */
	private static int gaugeStep=3;
	private static boolean hardTackle=false;
	/**
	 * Half-width of the tackle gauge's target zone; the tackle step sets it to 7.
	 */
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
	/**
	 * 256-entry sine table in 16.16, where 0x10000 is 1, built in loading stage 3. Index 64 is the
	 * peak, and entry i + 64 gives the y component for angle i.
	 */
	private static int[] sinTable;
	/**
	 * Angle lookup for angleRatio: 512 entries built from runs, plus 8 entries for equal |x| and
	 * |y|.
	 */
	private static byte[] atanTable;
	/**
	 * Maps the four direction key bits to one of eight directions, angle d * 32. Opposite-key
	 * combinations also map to 0. For example, up alone (4) gives 7.
	 */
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

	/**
	 * Which of the two nearest candidates gets control next. It alternates while fire is pressed.
	 */
	private static int nearestTurn;
	private static int nearestLast;
	/**
	 * Squared distances and indices of the human side's two outfield players nearest the ball.
	 */
	private static int[] nearestDistances=new int[]{1,1};
	private static int[] nearestIndices=new int[]{1,1};

	/**
	 * Width in px of the two target zones on the shot gauge.
	 */
	private static int frameLimit=7;

	/**
	 * Formation data: 11 bytes per row and 5 rows per formation. Each row holds a player count,
	 * then pairs of (slot number from 1, column code).
	 */
	private static byte[] formsData;

	/**
	 * Sets up input, sounds, memory mode, logos, the optional application-property configuration
	 * and the player arrays. It then seeds the random generator and enters state 0. The game
	 * thread is started separately through startThread.
	 */
	public GameCanvas ( MIDlet midlet )
	{
		GameCanvas.midlet = midlet;

		frameCount=0;

		Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL ).getHeight();

		keyCodeMap = new byte[ 256 ];

		savedState = new byte[ 2];

		kitColours = new byte[8];

		try
		{
			// If creating a Sound throws, the empty catch takes over. playSound copes with the
			// slots left null.
			sounds = new Sound[4];
			sounds[0] = new Sound( whistleTone, Sound.FORMAT_TONE);
			sounds[1] = new Sound( longWhistleTone, Sound.FORMAT_TONE);
			sounds[ 2 ] = null;
			sounds[ 3 ] = null;

		}
		catch( Exception e ) {}

		// The reduced drawing mode switches on below 212040 bytes of total heap.
		if ( Runtime.getRuntime().totalMemory() < 212040L )
		{
			GameCanvas.lowMemory = true;
		}
		else
		{
			GameCanvas.lowMemory = false;
		}

		// The companion TournamentCanvas is created with this canvas before any screen is shown.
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
			// This call shares the try with the logo loading. A failure in either one skips the
			// rest of this block.
			loadMoreGamesConfig();
		}
		catch( Exception e ) {}

		repickNearest = false;
		// players holds 2 sides, 11 units each, with 37 fields per unit.
		teams=new int[3][6+25];
		// teams gets 31 ints per row: a 9-value header, then 11 x,y pairs starting at [9].
		players=new int[2][6+5][36+1];
		// 385 bytes hold 7 formations of 5 rows of 11 bytes. The result is null if the resource
		// cannot be read.
		formsData=readResource("/forms.bin",11*35);	

		digitBuffer = new byte[0x1E];

		System.gc();

		// The low 8 bits of the clock give 0-255 warm-up steps, so the random sequence differs
		// between runs.
		int n = (int)System.currentTimeMillis() & 0xFF;

		while ( n > 0)
		{
			nextRandom();
			n--;
		}

		// State 0 records the start time of the first logo.
		setState( 0 );

		running = true;
	}

	/**
	 * Starts the frame loop. Calls made while a thread exists do nothing.
	 */
	public final synchronized void startThread ( )
	{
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

	/**
	 * Frame loop. It handles a pending in-match menu request, paints synchronously through repaint
	 * and serviceRepaints, then sleeps so that each frame lasts about 66 ms, sleeping at least 5
	 * ms. A frame that took 20 ms sleeps 46 ms; one that took 70 ms still sleeps 5 ms.
	 */
	public void run()
	{
		while ( running )
		{
			long start = System.currentTimeMillis();
			// The left soft key in a match asks for the in-match menu; in phase 16 the period
			// end already leads to the menu, so the request is dropped there.
			if ( exitRequested && ( menuState == 5 || menuState == 9 ) )
			{
				exitRequested = false;
				flags = 0;
				if ( matchPhase != 16 )
				{
					resumeScreen = 22;
					setState( 6 );
				}
			}
			repaint();
			serviceRepaints();
			long wait = 66 - ( System.currentTimeMillis() - start );
			try
			{
				Thread.sleep( wait < 5 ? 5 : wait );
			}
			catch( Exception e ) {}
		}
		clearThread();
	}

	/**
	 * Example: a device key code of -1 masks to 255 and sets the up bit 4. Digits, * and # index
	 * the table by their character codes.
	 */
	protected void keyPressed( int keyCode )
	{
		flags |= keyCodeMap[ keyCode & 0xff ];
	}

	protected void keyReleased( int keyCode )
	{
		// Releasing a key clears every bit it maps to, even when another held key maps to the same
		// bit.
		flags &= ~keyCodeMap[ keyCode & 0xff ];
	}

	/**
	 * 0 logos, 2 menu, 3 menu of a suspended match, 4 match load, 5/9 match (9 a penalties
	 * match), 6 period over and 7 match over (menu load), 10 exit.
	 */
	public static void setState( int s )
	{
		switch ( s )
		{
		case 0:
			lastTickMillis = (int) System.currentTimeMillis();
			matchPhase = 0;
			introTicks = 0;
			break;
		case 3:
			// The suspended-match screen opens on resumeScreen. resumeScreen then goes back to 21,
			// so later suspensions default to it again.
			TournamentCanvas.setScreen( resumeScreen, 0 );
			resumeScreen = 21;
			break;
		case 4:
			// frameCount 0 makes the match load start at stage 0.
			frameCount = 0;
			delay = 2;
			break;
		case 6:
		case 7:
			if ( s == 7 )
			{
				// The final score is copied into matchStats[0] and [1] before the loading screen
				// takes over. nextState 2 leaves for the menu, and 3 keeps the match suspended.
				TournamentCanvas.matchStats[0] = teams[0][8];
				TournamentCanvas.matchStats[1] = teams[1][8];
				loadReason = 7;
				nextState = 2;
			}
			else
			{
				loadReason = 6;
				nextState = 3;
			}
			// Both cases continue as loading screen 1, which later enters nextState.
			s = 1;
			frameCount = 0;
			delay = 2;
			stopSound();
			exitRequested = false;
			break;
		case 5:
		case 9:
			// A fresh match (inGame) or the end of a period (phase 16) sets up a kick-off.
			// Otherwise the match was only suspended and resumes where it stopped.
			if ( inGame || matchPhase == 16 )
			{
				if ( inGame )
				{
					// new match
					inGame = false;
					for ( int i = 0; i < 2; i++ )
					{
						teams[i][8] = 0;
						// Side 0 starts with [6] 1, keeper spot at y 5, and side 1 with 0. Each
						// new period swaps them.
						teams[i][6] = i ^ 1;
						for ( int j = 0; j < 11; j++ )
						{
							// These arrays come from loading stage 6, so a match must have been
							// loaded before this code runs.
							bounds[i][j] = -1;
						}
					}
					for ( int i = 0; i < 11; i++ )
					{
						cooldowns[i] = -1;
						pieceSide[i] = -1;
					}
					// The occupancy counts and each piece's cell are cleared together. This keeps
					// them consistent, because the scan decrements a piece's old cell before it
					// adds the new one.
					for ( int i = 0; i < bufferPair[0].length; i++ )
					{
						bufferPair[0][i] = bufferPair[1][i] = 0;
					}
					for ( int i = 0; i < 32; i++ )
					{
						boardFlags[i] = 0;
						if ( i < 8 ) animData[i] = 0;
					}
					for ( int i = 0; i < 10; i++ )
					{
						kickResults[i] = -1;
					}
					bonus = 0;
					half = 0;
					extraTime = 0;
					shootOut = false;
					shootOutKicks = 0;
					keeperGuess = -1;
					nextTaker[0] = nextTaker[1] = 10;
					movingMask = 0;
					kickCooldown = 0;
					lastKickerBit = -1;
					focusPlayer = -1;
					setPieceTimer = 0;
					restartCooldown = 0;
					shootingEnabled = passingEnabled = true;
					setPieceActive = repickNearest = false;
					overlayTicks = 0;
				}
				else
				{
					// next period: the ends change
					if ( half == 0 )
					{
						// half toggles. Leaving half 1 also sets extraTime to 1, so the next
						// period's clock starts at minute 90.
						half = 1;
					}
					else
					{
						half = 0;
						extraTime = 1;
					}
					teams[0][6] ^= 1;
					teams[1][6] ^= 1;
				}
				for ( int i = 0; i < 2; i++ )
				{
					// initTeam rebuilds each side's formation tables for its new end and clears
					// every piece's per-frame state.
					initTeam( teams[i], i, teams[i][6] );
				}
				// a ball held when the period ended is loose at the kick-off
				resetBall();
				// The side whose index equals half kicks off: side 0 in the first period and side
				// 1 in the second.
				activeSide = half;
				minute = extraTime == 0 ? 0 : 90;
				// Ball at the centre (48, 80) in 16.16, at rest, with restart cell column 12, row
				// 16.
				ball[0] = 48 << 16;
				ball[1] = 80 << 16;
				for ( int i = 2; i < 6; i++ )
				{
					ball[i] = 0;
				}
				ball[9] = 12;
				ball[10] = 16;
				currentDir = 1;
				initialized = true;
				edgesArmed = 0;
				// Command 0 walks every piece on from off the left edge. Phase 2 waits until both
				// sides' [5] reach 11.
				setTeamState( teams[0], 0, false );
				setTeamState( teams[1], 0, false );
				matchPhase = 2;
				if ( s == 9 )
				{
					// A shoot-out match (state 9) goes straight to phase 2048, with no countdown
					// or walk-on.
					lastTickMillis = 0;
					shootOut = true;
					matchPhase = 2048;
				}
			}
			else
			{
				// Resuming rebuilds the formation tables and column codes from the current [1]
				// without moving anyone.
				updateTeam( teams[0], 0 );
				updateTeam( teams[1], 1 );
				// the clock stood still while the match was suspended
				clockOffset = (int) System.currentTimeMillis() - minute * timeScale;
			}
			// Makes the camera jump to its focus instead of easing toward it.
			cameraX = 1 << 30;
			exitRequested = false;
			break;
		case 10:
			// Saves settings and records before the MIDlet is destroyed. menuState is not changed
			// because the method returns here.
			TournamentCanvas.commitSettings();
			TournamentCanvas.saveRecord();
			running = false;
			midlet.notifyDestroyed();
			return;
		}
		menuState = s;
		flags = 0;
	}

	/**
	 * Draws frame number frame of img. It uses table entries of 4 bytes (fourByte) or 6 bytes,
	 * starting at frame * stride, anchored top-left at x,y.
	 */
	static void drawFrame( Graphics g, Image img, byte[] table, int frame, int x, int y, boolean fourByte )
	{
		int stride = fourByte ? 4 : 6;
		GameUtils.drawPackedSprite( g, img, table, frame * stride, stride, x, y, Graphics.TOP | Graphics.LEFT, false );
	}

	private static void drawGoalPost( Graphics g, int x, int y, int post )
	{
		drawFrame( g, postImage, postFrames, post, x, y, true );
	}

	/**
	 * Stops all sounds, then plays sounds[i]. It does nothing when sound is off or the slot is
	 * empty, and playback errors are ignored.
	 */
	static void playSound( int i )
	{
		if ( TournamentCanvas.soundOn == 0 || sounds[i] == null ) return;
		try
		{
			stopSound();
			sounds[i].play( 1 );
		}
		catch( Exception e ) {}
	}

	private static void stopSound()
	{
		for ( int i = 0; i < sounds.length; i++ )
		{
			if ( sounds[i] != null ) sounds[i].stop();
		}
	}

	static void setMode( int m )
	{
		mode = m;
	}

	/** Row 2 of teams lays out the formation picture of the menu. */
	static void setPictureFormation( int layout )
	{
		teams[2][0] = 0;
		teams[2][1] = layout;
		teams[2][6] = 0;
		setSlotPositions( teams[2], 0, false, true );
	}

	/**
	 * Takes a side's formation, tactic, kit colours, names, skills and cards from the team
	 * record; order lists the squad members on the pitch.
	 */
	static void loadSquad( byte[] teamData, int team, byte[] order, int side, boolean all )
	{
		// Each team record is 360 bytes after a 24-byte header. Kit bytes sit at +16 to +19, and
		// the CPU side's formation and tactic at +20 and +21.
		int rec = 24 + 360 * team;
		if ( side == 0 )
		{
			teams[0][1] = TournamentCanvas.userFormation;
			teams[0][2] = TournamentCanvas.userTactic;
			System.arraycopy( teamData, rec + 16, kitColours, 0, 4 );
		}
		else
		{
			teams[1][1] = teamData[rec + 20];
			teams[1][2] = teamData[rec + 21];
			// Side 1's kit bytes land swapped in pairs: record bytes 16-17 go to 6-7 and bytes
			// 18-19 to 4-5.
			System.arraycopy( teamData, rec + 16, kitColours, 6, 2 );
			System.arraycopy( teamData, rec + 18, kitColours, 4, 2 );
		}
		for ( int i = 0; i < 11; i++ )
		{
			int m = order[i];
			// Squad members are 22 bytes each from rec + 30: a 16-byte name, then skill bytes 18
			// and 19.
			int p = rec + 30 + 22 * m;
			int[] u = players[side][i];
			u[36] = m;
			if ( side == 0 )
			{
				// Side 1's [32] is reset to 0 only for a new match, so its marks carry over when a
				// suspended match is reloaded.
				u[32] = TournamentCanvas.teamAssignments[m];
			}
			else if ( inGame )
			{
				u[32] = 0;
			}
			u[33] = side * 11 + i;
			// Example: skill byte 18 = 0x53 and byte 19 = 0x42 give speed 41, so [34] = 41 | 3 <<
			// 12 | 92 << 16 | 2 << 24. Bits 8-15 are read as CPU tackle odds, bits 16-23 (60-180)
			// as shot speed and accuracy, and bits 24 and up scale pressure in the CPU carrier's
			// openness.
			int speed = 36 + ( teamData[p + 18] >> 4 & 15 );
			u[34] = speed | ( teamData[p + 18] & 15 ) << 12 | 60 + 8 * ( teamData[p + 19] >> 4 & 15 ) << 16
					| Math.max( 1, teamData[p + 19] & 15 ) << 24;
			// [35] is 32768 / speed, so [6] = distance * [35] >> 8 in moveTo is the number of
			// frames to cover a distance at full speed. Speed 41 gives 799, and 50 px then takes
			// 156 frames at 0.32 px per frame.
			u[35] = 32768 / speed;
			System.arraycopy( teamData, p, TournamentCanvas.playerNames[u[33]], 0, 16 );
			TournamentCanvas.playerNames[u[33]][16] = 0;
		}
	}

	/**
	 * Advances a 64-bit linear congruential state (multiplier 0x41c64e6d, increment 12345) and
	 * returns bits 16 and up as an int. Callers mask the low bits they need, for example & 0xff
	 * for odds out of 256.
	 */
	public static int nextRandom() 
	{
        seed = 0x41c64e6d * seed + 12345;
        return (int)(seed >> 16);
    }

	/**
	 * Reads the MG_Impl, MG_PRODUCTS, MG_BUYURI_ and MG_CATURI_ properties into TournamentCanvas.
	 * playerSlots gets the teamCodes index of each listed product, stringTable its two property
	 * values, and tournamentStage the outcome: -1 when off or nothing matched, 0 static, 1 or 2
	 * wap.
	 */
	private static void loadMoreGamesConfig() {
       
        String wap = "wap";
        TournamentCanvas.playerSlots = new byte[3];
        TournamentCanvas.stringTable = new String[3][2];
        
        mgAvailable = true;
        // With mgAvailable false, "wapstatic" is handled as "static" and "wap" ends at stage 2.
        mgAvailable = false;

        // reading app properties
        String type = midlet.getAppProperty("MG_Impl");

        if (type == null) {
            type = "off";
        } else {
            type = type.toLowerCase();

            // Any other MG_Impl value counts as off.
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

        // Walks the comma-separated product list. idx becomes -1 once the last item has been read.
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

            // A product name equal to one of the three teamCodes fills the next playerSlots entry.
            // The matching MG_BUYURI_ and MG_CATURI_ values are stored trimmed, or null when
            // blank.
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

            // Unfilled slots are set to -1 after each product, so the list always ends with -1
            // entries.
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

            if (!mgAvailable) {
                TournamentCanvas.tournamentStage = 2;
                return;
            }
        } else {
            // Static mode clears every stored property value.
            if (type.equals("static")) {
                for (int i = 0; i < 3; i++) {
                    TournamentCanvas.stringTable[i][0] = null;
                    TournamentCanvas.stringTable[i][1] = null;
                }
            }

            TournamentCanvas.tournamentStage = 0;
        }
    }

	/**
	 * Reads up to len bytes of a classpath resource into a new array. It loops because read may
	 * return fewer bytes than asked. Bytes past the end of a short resource stay 0, and any
	 * failure, including a missing resource, returns null.
	 */
	public static byte[] readResource(String name, int len) {
		byte[] data=null;
		try{
			InputStream stream=midlet.getClass().getResourceAsStream(name);
			data=new byte[len];
			int index=0;		
			int ret=0;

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
	private static Image buildImage(byte[] data, int index, int firstColour, int secondColour){

		// Packs the four colorTable bytes of entry firstColour low byte first, so colorTable holds four
		// bytes per entry.
		int i=colorTable[firstColour<<2]&0xff|(colorTable[(firstColour<<2)+1]&0xff)<<8|(colorTable[(firstColour<<2)+2]&0xff)<<16|(colorTable[(firstColour<<2)+3]&0xff)<<24;

		// Writes three shades of the first colour into bytes 50-58. Each shade takes colorTable
		// bytes +2, +1 and +0, darkened by 0, 40 and 60 and clamped at 0, so a byte of 200 gives
		// 200, 160 and 140. The second colour fills bytes 41-49 the same way below.
		for(int x=0; x<3; x++){
			for(int y=0; y<3; y++){
				int v=((i>>(8*(2-y)))&0xff)-(50-(x*10))*x;
				if(v<0){ v=0; }
				data[41+9+x*3+y]=(byte)v;
				}
			}

		i=colorTable[secondColour<<2]&0xff|(colorTable[(secondColour<<2)+1]&0xff)<<8|(colorTable[(secondColour<<2)+2]&0xff)<<16|(colorTable[(secondColour<<2)+3]&0xff)<<24;

		for(int x=0; x<3; x++){
			for(int y=0; y<3; y++){
				int v=((i>>(8*(2-y)))&0xff)-(50-(x*10))*x;
				if(v<0){ v=0; }
				data[41+x*3+y]=(byte)v;
			}
		}

		// The length of the chunk at byte 33 is read big-endian from bytes 33-36. Its type starts
		// at 37 and its data at 41, so the CRC covers bytes 37 through 40 + length and is stored
		// right after them.
		int length=((data[33]&0xFF)<<24)|((data[34]&0xFF)<<16)|((data[35]&0xFF)<<8)|(data[36]&0xFF);

		// CRC-32 over the chunk type and chunk data
		int crc=-1;
		for(int n=0; n<length+4; n++){
			int c=(crc^data[n+37])&0xFF;
			// Bitwise CRC-32 with the reflected polynomial 0xEDB88320, started from all ones and
			// inverted at the end, as PNG chunks require.
			for(int k=0;k<8;k++){if((c&1)!=0){c=(c>>>1)^0xEDB88320;}else{c=c>>>1;}}
			crc=c^(crc>>>8);
		}
		crc=~crc;
		data[length+41  ]=(byte)(crc>>24);
		data[length+41+1]=(byte)(crc>>16);
		data[length+41+2]=(byte)(crc>>8);
		data[length+41+3]=(byte)(crc);

		// data is patched in place. The calls for the home and away sheets each rewrite the same
		// palette bytes before creating their own image.
		return Image.createImage(data,0,2934);

	}

	/**
	 * Returns the direction of (x, y) as 0-255, 256 per turn, from atanTable. Bit 256 marks x < 0,
	 * bit 128 y < 0 and bit 64 |x| > |y|, and the low 6 bits hold smaller * 64 / larger. For
	 * example, (3, 5) reads index (3 << 6) / 5 = 38.
	 */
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
            i=atanTable[512 +(i>>6)]; 
            // Masked to 0..255, matching the 256-step sinTable index used by moveTeam.
            return i & 0xff; 
        }

        if(y<x){ 

            i|=64; 
            int q=x; 
            x=y; 
            y=q; 
        }

        if(y==0){ 
            return atanTable[i] & 0xff; 
        }

        return atanTable[i+((x<<6)/y)] & 0xff;
    }

	private static int isqrt(int v) {
        if( v<=0 ) return 1;

        int n=v,n1;

        do{
            n1=n;
            n=(n+(v/n))>>1;
        }while(n<n1 && n>0);

        return n;
    }


	private static void drawScore(Graphics g, int x, int y) {

				int score1=teams[0][8];
				int score2=teams[1][8];
				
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
			
				if(!shootOut&&menuState!=9){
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
						fSymbol=kickResults[9-i];
						if(fSymbol==-1) fSymbol=0;
						else if(fSymbol==1) fSymbol=2;
						else if(fSymbol==0) fSymbol=1;
						// Ten symbols in two rows of five: i>>1 picks the column counted from the
						// right, and even i goes on the lower row. kickResults[0] (i=9) lands top-left.
						drawFrame(g, kickMarkImage, kickMarkFrames, fSymbol, x+80-2-((1+(i>>1))*(1+kickMarkFrames[0])), y+2+3+((i&1)^1)*7, true);
					}
				}

	}



	private static void initTeam ( int[] u, int idx, int defendsTop) {

			u[0]=idx;
			u[6]=defendsTop;
			u[4]=0;
			u[3]=0;

			fillTables(u, slotGrid, gridBuffer);

			decodeLayout(u[1],digitBuffer);

			for(int i=0;i<6+5;i++){
				
				initPlayer(players[idx][i],u, i);

				players[idx][i][15]=digitBuffer[i];

			}
	}

	private static void updateTeam(int[] u,int idx) {
			int valid=0;
			fillTables(u, slotGrid, gridBuffer);
			decodeLayout(u[1],digitBuffer);
			for(int i=0;i<6+5;i++){
				players[idx][i][15]=digitBuffer[i];
				if(players[idx][i][10]!=4){
					valid=1;
				}
			}
			if(valid==0&&u[4]==9&&activeSide==idx){
				int pl = findPlayerByLayout(idx, 5);
				int term=ball[0]<3<<20?ball[0]-(2<<16):ball[0]+(3<<16);
				setPosition(players[idx][pl], term, ball[1]);
				setPlayerAction(players[idx][pl],u,0,0,26);
			}
	}

	private static int findPlayerByLayout(int i,int team){

		int s;
		if((ball[0]<3<<20&&teams[i][6]==1)||(ball[0]>3<<20&&teams[i][6]==0)){

			s=team+1;

		}else{

			s=team-1;
		}

		int slot=-1;
		int slot_item=-1;
		
		for(int l=0;l<6+5;l++){
			if(players[i][l][32]<3){
				if(players[i][l][15]==s){
					slot=l;
				}
				if(players[i][l][15]==team){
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

	private static void moveTeam(int[][] to, int frp[], boolean flag)
   { int i, x, y, cnt, gx, gy, st, sol, moves, tdis, slot, term;
     int bid=0, action_moved=0, aMap=0;
     byte uX[], uY[];

     if(frp[4]==12) aMap=1;

     int rp=frp[0];
     int aset=(activeSide<<1)+rp;

     uX=slotGrid[ball[9]];
     uY=gridBuffer[ball[10]];

     cnt=ball[10];

     if(frp[6]==0) cnt=31-cnt;

     // the side without the ball pulls back while the ball is in its own half
     if(activeSide!=rp&&cnt<16)
     { if(cnt<4) cnt=4;
       tdis=16-cnt;
     }
     else tdis=0;

     for(i=0;i<6+5;i++)
     { 
       targetPoint[0]=((uX[(i<<2)+aset]+48)&0xff)<<16;
       if(tdis>0) targetPoint[0]-=(uX[(i<<2)+aset]<<11)*tdis;
       targetPoint[1]=(uY[(i<<2)+aset]&0xff)<<16;
       if(i!=0&&(activeSide!=rp||aMap==1))
       { 
        x=targetPoint[0]; y=targetPoint[1]; moves=64;
        if(aMap==1) { if(ball[1]>>16<80) { if(y<1966080) y=1966080; } else { if(y>8519680) y=8519680; }  }
        else
        { if( (ball[0]>>16) > 48 ) moves=-64;
          if( (ball[1]>>16) > 80 ) moves=-moves;
        }
        gx=(x-ball[0])>>16; gy=(y-ball[1])>>16;
        // keep players at least 24 pixels away from the ball, inside the pitch
        if(gx*gx+gy*gy<576)
        { sol=angleRatio(gx,gy);
          while(true)
          { x=sinTable[sol]*24+ball[0];
            y=sinTable[(sol+64)&0xff]*24+ball[1];
            if( x>262144&&x<6291456&&y>524288&&y<10485760 ) break;

												sol+=moves;
												if(sol>=256) sol-=256;
												if(sol<0) sol+=256;
            
          }
        }
        targetPoint[0]=x; 
        targetPoint[1]=y;
       }
       if(flag)
       { st=to[i][10];
         if(st!=15&&st!=14&&st!=30&&st!=29&&st!=35&&st!=26&&st!=25&&st!=36&&st!=31&&to[i][32]!=2&&to[i][32]!=4)
         { to[i][0]=targetPoint[0]; 
           to[i][1]=targetPoint[1];
           setPlayerAction(to[i],frp,0,0,4);
           action_moved=1;
         }
         else if(st==25||st==14||st==29||st==35||st==31)
         { to[i][0]=to[i][0]+to[i][6]*to[i][3];
           to[i][1]=to[i][1]+to[i][6]*to[i][4];
           setPlayerAction(to[i],frp,0,0,to[i][11]);
           action_moved=1;
         }
         if(to[i][10]==26) bid=1;
       }	
       else setPlayerAction(to[i],frp,targetPoint[0],targetPoint[1],5);
     }
     if(bid==0&&frp[4]==9&&activeSide==rp&&action_moved!=0)
     { 
				slot = findPlayerByLayout(rp, 5);

						term=ball[0]<3<<20?ball[0]-(2<<16):ball[0]+(3<<16);
						setPosition(to[slot], term, ball[1]);
						setPlayerAction(to[slot],frp,0,0,26);
     }

	}
    private static int sentOffSide;
    private static int lastShooter;
    private static int reactionTime;
    private static boolean passPending;
    private static boolean tackleLocked = false;
    private static boolean shotCharging;
    private static boolean shotReleased;
    private static boolean passReleased;
    private static boolean outOfShotRange;
    private static int setPieceTimer;

    private static void setTeamState(int[] team, int state, boolean includeFirst) {
        team[4] = state;
        int teamIndex = team[0];
        int[][] squad = players[teamIndex];
        int count = 0;
        for (int i = 0; i < 11; i++) {
            if (squad[i][32] >= 3) {
                count++;
            }
        }
        team[5] = count;
        switch (state) {
            case 0:
                {
                    resetControlFlags();
                    initSlotPositions(team);
                    for (int i = 0; i < 11; i++) {
                        if (squad[i][32] < 3) {
                            setPlayerAction(squad[i], team, 0, 0, 0);
                            squad[i][0] = team[9 + (i << 1)];
                            squad[i][1] = team[9 + (i << 1) + 1];
                        }
                    }
                    int[] lineup = team;
                    for (int i = 0; i < 11; i++) {
                        int y = 86;
                        if (lineup[6] == 1) {
                            y = 74;
                        }
                        lineup[9 + (i << 1)] = 13 << 16;
                        lineup[9 + (i << 1) + 1] = y << 16;
                    }
                    int side = team[0];
                    for (int i = 0; i < 11; i++) {
                        if (squad[i][32] < 3) {
                            moveTo(squad[i], team[9 + (i << 1)], team[9 + (i << 1) + 1]);
                        }
                    }
                    setSlotPositions(team, activeSide, true, false);
                    activePlayers[side] = squad[10];
                    return;
                }
            case 1:
                setSlotPositions(team, activeSide, true, false);
                for (int i = 0; i < 11; i++) {
                    if (squad[i][32] < 4) {
                        setPlayerAction(squad[i], team, 0, 0, 1);
                    }
                }
                activePlayers[teamIndex] = squad[10];
                return;
            case 2:
                resetControlFlags();
                for (int i = 0; i < 11; i++) {
                    setPlayerAction(squad[i], team, 0, 0, 4);
                }
                if (activeSide == teamIndex) {
                    setPlayerAction(squad[9], team, 0, 0, 9);
                    setPlayerAction(squad[10], team, 0, 0, 2);
                    squad[10][27] = 9;
                    squad[10][26] = 9;
                    squad[9][27] = -1;
                    squad[9][26] = -1;
                    if (activeSide == 0) {
                        longReceiver = 9;
                        shortReceiver = 9;
                    }
                }
                activePlayers[teamIndex] = squad[10];
                return;
            case 3:
                {
                    int taker = lastShooter;
                    int roll;
                    int targetX;
                    int targetY;
                    if ((roll = nextRandom() & 0xff) > 128) {
                        targetX = squad[taker][0] >> 16;
                        targetY = squad[taker][1] >> 16;
                    } else {
                        int offset = roll * 48 >> 8;
                        if (squad[taker][0] < 3145728) {
                            targetX = offset + 1;
                        } else {
                            targetX = 95 - offset;
                        }
                        targetY = 1;
                        if (team[6] == 1) {
                            targetY = 159;
                        }
                    }
                    int fixedX = targetX << 16;
                    int fixedY = targetY << 16;
                    setPlayerAction(squad[taker], team, fixedX, fixedY, 5);
                    squad[taker][6] -= taker;
                    for (int i = 5; i < 11; i++) {
                        if (squad[i][32] < 4) {
                            setPlayerAction(squad[i], team, fixedX, fixedY, 5);
                            squad[i][6] -= i;
                        }
                    }
                    break;
                }
            case 4:
                for (int i = includeFirst ? 0 : 1; i < 11; i++) {
                    setPlayerAction(squad[i], team, 0, 0, 4);
                }
                break;
            case 5:
                initSlotPositions(team);
                for (int i = 0; i < 11; i++) {
                    setPlayerAction(squad[i], team, team[9 + (i << 1)], team[9 + (i << 1) + 1], 24);
                }
                break;
            case 6:
                return;
            case 7:
                moveTeam(squad, team, false);
                setPieceActive = true;
                if (activeSide == teamIndex) {
                    int picked = findPlayerByLayout(teamIndex, 5);
                    int offsetX = ball[0] < 48 ? -131072 : 131072;
                    setPieceTimer = 0;
                    setPlayerAction(squad[picked], team, ball[0] + offsetX, ball[1], 14);
                    activePlayers[teamIndex] = squad[picked];
                    return;
                }
                break;
            case 8:
                setSlotPositions(team, activeSide, false, false);
                for (int i = 1; i < 11; i++) {
                    setPlayerAction(squad[i], team, team[9 + (i << 1)], team[9 + (i << 1) + 1], 5);
                }
                if (activeSide == teamIndex) {
                    setPieceTimer = 0;
                    int offsetY = squad[0][24] << 18;
                    int targetY = ball[1] - offsetY;
                    setPlayerAction(squad[0], team, ball[0], targetY, 16);
                    activePlayers[teamIndex] = squad[0];
                    return;
                }
                break;
            case 9:
                moveTeam(squad, team, false);
                setPieceActive = true;
                if (activeSide == teamIndex) {
                    int picked = findPlayerByLayout(teamIndex, 5);
                    setPieceTimer = 0;
                    int ballX;
                    int targetX;
                    if ((ballX = ball[0]) < 3145728) {
                        targetX = ballX - 131072;
                    } else {
                        targetX = ballX + 131072;
                    }
                    setPlayerAction(squad[picked], team, targetX, ball[1], 25);
                    activePlayers[teamIndex] = squad[picked];
                    return;
                }
                break;
            case 10:
                setSlotPositions(team, activeSide, false, false);
                for (int i = 1; i < 11; i++) {
                    setPlayerAction(squad[i], team, team[9 + (i << 1)], team[9 + (i << 1) + 1], 5);
                }
                if (activeSide == teamIndex && includeFirst) {
                    int targetY = 10;
                    if (team[6] == 0) {
                        targetY = 150;
                    }
                    setPieceTimer = 0;
                    setPlayerAction(squad[0], team, 3145728, targetY << 16, 27);
                    activePlayers[teamIndex] = squad[0];
                    return;
                }
                break;
            case 11:
                {
                    moveTeam(squad, team, false);
                    setPieceActive = true;
                    if (activeSide != teamIndex) {
                        // line up a four-man wall between the ball and the goal posts
                        int side = teamIndex;
                        int postA;
                        int postB;
                        if (ball[0] < 3145728) {
                            postA = 42;
                            postB = 54;
                        } else {
                            postA = 54;
                            postB = 42;
                        }
                        int dy;
                        if (teams[side][6] == 0) {
                            dy = 160 - (ball[1] >> 16);
                        } else {
                            dy = ball[1] >> 16;
                        }
                        int dxA = postA - (ball[0] >> 16);
                        int dxB = postB - (ball[0] >> 16);
                        int distSqA = dxA * dxA + dy * dy;
                        int distSqB = dxB * dxB + dy * dy;
                        if (dy > 10 && distSqA < 4096 && distSqB < 4096) {
                            int distA = isqrt(distSqA);
                            int distB = isqrt(distSqB);
                            if (distA > 0 && distB > 0) {
                                if (teams[side][6] == 1) {
                                    dy = -dy;
                                }
                                int ax = dxA * 10 / distA;
                                int ay = dy * 10 / distA;
                                int bx = dxB * 10 / distB;
                                int by = dy * 10 / distB;
                                int wallDx = bx - ax;
                                int wallDy = by - ay;
                                int wallLength;
                                if ((wallLength = isqrt(wallDx * wallDx + wallDy * wallDy)) > 0) {
                                    int stepX = (wallDx * 3 << 16) / wallLength;
                                    int stepY = (wallDy * 3 << 16) / wallLength;
                                    int wallX = (ax << 16) + ball[0];
                                    int wallY = (ay << 16) + ball[1];
                                    for (int k = 0; k < 4; k++) {
                                        setPlayerAction(players[side][k + 7], teams[side], wallX, wallY, 35);
                                        wallX += stepX;
                                        wallY += stepY;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    int picked = findPlayerByLayout(teamIndex, 5);
                    setPieceTimer = 0;
                    setPlayerAction(squad[picked], team, ball[0], ball[1], 29);
                    activePlayers[teamIndex] = squad[picked];
                    return;
                }
            case 12:
                moveTeam(squad, team, false);
                if (activeSide == teamIndex) {
                    int picked = findPlayerByLayout(teamIndex, 9);
                    int offsetY = -131072;
                    if (team[6] == 0) {
                        offsetY = -offsetY;
                    }
                    setPlayerAction(squad[picked], team, ball[0], ball[1] + offsetY, 31);
                    activePlayers[teamIndex] = squad[picked];
                    return;
                }
                break;
            case 13:
                for (int i = 10; i >= 0; i--) {
                    setPlayerAction(squad[i], team, 0, 0, 4);
                }
                if (sentOffSide == teamIndex) {
                    setPlayerAction(squad[sentOffPlayer], team, -1310720, 5242880, 5);
                    return;
                }
                break;
            case 14:
                {
                    int[] lineup = team;
                    int[][] members = squad;
                    int side = lineup[0];
                    for (int i = 0; i < 11; i++) {
                        if (i != 0) {
                            targetPoint[0] = 1572864;
                            targetPoint[1] = 5242880;
                            setPlayerAction(members[i], lineup, targetPoint[0], targetPoint[1], 5);
                        } else {
                            if (side == activeSide) {
                                targetPoint[0] = 1048576;
                            } else {
                                targetPoint[0] = 3145728;
                            }
                            targetPoint[1] = 10354688;
                            setPosition(members[i], targetPoint[0], targetPoint[1]);
                            setPlayerAction(members[i], lineup, targetPoint[0], targetPoint[1], 4);
                            members[i][24] = -1;
                            members[i][18] = 0;
                        }
                    }
                    if (activeSide == teamIndex) {
                        int picked = findPlayerByLayout(teamIndex, 9);
                        initPlayer(squad[picked], team, picked);
                        squad[picked][0] = 3145728;
                        squad[picked][1] = 7864320;
                        setPlayerAction(squad[picked], team, ball[0], ball[1] - 3, 31);
                        activePlayers[teamIndex] = squad[picked];
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void resetTeamPositions(int[] team) {
        setSlotPositions(team, activeSide, true, false);
        int teamIndex = team[0];
        for (int i = 0; i < 11; i++) {
            if (players[teamIndex][i][32] < 4) {
                if (teamIndex == activeSide && i == 9) {
                    players[teamIndex][i][0] = team[9 + (i << 1)];
                    players[teamIndex][i][1] = team[9 + (i << 1) + 1] + (4 * players[teamIndex][i][24] << 16);
                } else {
                    players[teamIndex][i][0] = team[9 + (i << 1)];
                    players[teamIndex][i][1] = team[9 + (i << 1) + 1];
                }
                setPlayerAction(players[teamIndex][i], team, 0, 0, 4);
            }
        }
        team[5] = 11;
    }

    private static void initPlayer(int[] player, int[] team, int index) {
        for (int i = 0; i < 32; i++) {
            player[i] = 0;
        }
        player[12] = index;
        player[18] = team[6];
        player[7] = 1 << (10 - index << 1) + team[0];
        if (player[18] == 1) {
            player[24] = 1;
            return;
        }
        player[24] = -1;
    }

    private static void resetControlFlags() {
        shotCharging = false;
        longReceiver = -1;
        shortReceiver = -1;
        crossReceiver = -1;
        shotPower = 5;
        shotCharging = false;
        passReleased = false;
        shotReleased = false;
        gaugeShown = false;
        chargeTicks = 0;
        hardTackle = false;
        tackleLocked = false;
        passPending = false;
    }

    private static void setPlayerAction(int[] player, int[] team, int x, int y, int action) {
        if (player[32] == 4) {
            return;
        }
        if (team[0] == 0 && (action == 20 || action == 21)) {
            action = 12;
        }
        if (action == -1) {
            action = 4;
        }
        int entry = action << 2;
        int slot = player[12];
        player[10] = action;
        player[17] = actionTable[entry] & 0xff;
        player[16] = actionTable[entry + 1];
        player[11] = actionTable[entry + 2];
        player[22] = 0;
        player[8] = 0;
        byte actionFlags;
        if (((actionFlags = actionTable[entry + 3]) & 1) != 0) {
            moveTo(player, x, y);
        }
        if ((actionFlags & 2) != 0) {
            movingMask &= ~player[7];
        }
        if ((actionFlags & 4) != 0) {
            team[5]++;
        }
        if ((actionFlags & 8) != 0) {
            if (player[0] < 3145728) {
                player[25] = 8;
            } else {
                player[25] = 24;
            }
        }
        if ((actionFlags & 0x10) != 0) {
            if (player[18] == 0) {
                player[25] = 16;
            } else {
                player[25] = 0;
            }
        }
        if ((actionFlags & 0x20) != 0) {
            player[22] = 18 - ((1 - TournamentCanvas.difficulty) * 18 >> 2);
        }
        if ((actionFlags & 0x40) != 0) {
            player[21] = reactionTime;
        }
        if (action == 4) {
            int dx = ball[0] - player[0] >> 16;
            int dy = ball[1] - player[1] >> 16;
            int facing;
            if (dx * dx + dy * dy < 9) {
                if (player[18] == 0) {
                    facing = 4;
                } else {
                    facing = 0;
                }
            } else {
                int octant;
                if ((octant = (angleRatio(dx, dy) + 16 & 0xe0) >> 5) > 2 && octant <= 6) {
                    facing = 4;
                } else {
                    facing = 0;
                }
            }
            player[25] = facing << 2;
            movingMask &= ~player[7];
            return;
        }
        if (action == 1) {
            moveTo(player, team[9 + (slot << 1)], team[9 + (slot << 1) + 1]);
            return;
        }
        if (action == 18) {
            moveTo(player, ball[0], ball[1]);
            return;
        }
        if (action == 9) {
            player[21] = 9;
            return;
        }
        if (action == 10) {
            player[21] = 0;
            player[30] = 0;
            player[6] = 10000;
            player[27] = -1;
            player[26] = -1;
            player[28] = -1;
            player[14] = 1;
            player[3] = 0;
            shotPower = 5;
            shotReleased = false;
            passReleased = false;
            shotCharging = false;
            outOfShotRange = false;
            if (team[0] == 0) {
                flags &= ~0x10;
            } else {
                player[31] = (nextRandom() & 0xff & 0xf) - 7;
            }
            player[4] = player[24] * (player[34] & 0xff) << 9;
            movingMask |= player[7];
            ball[17] = 0;
            ball[18] = player[24] << 1 << 16;
            if (player[18] == 0) {
                player[25] = 16;
                return;
            }
            player[25] = 0;
            return;
        }
        if (action == 12) {
            if (team[0] != 0) {
                int[] opponent = activePlayers[team[0] ^ 1];
                int targetX;
                int targetY;
                if ((movingMask & opponent[7]) != 0) {
                    targetX = opponent[0] + (opponent[3] << 4);
                    targetY = opponent[1] + (opponent[4] << 4);
                } else {
                    targetX = opponent[0];
                    targetY = opponent[1];
                }
                player[20] = opponent[25];
                moveTo(player, targetX, targetY);
                return;
            }
            player[6] = 10000;
            if ((movingMask & player[7]) == 0) {
                flags &= ~0x10;
                player[17] = 30;
                player[3] = 0;
                player[4] = 0;
                if (player[18] == 0) {
                    player[25] = 16;
                    return;
                }
                player[25] = 0;
                return;
            }
        } else {
            if (action == 39 || action == 40) {
                // run at double speed
                int savedSpeed = player[34];
                player[34] = (player[34] & 0xff) << 1;
                player[35] = 32768 / player[34];
                moveTo(player, x, y);
                player[34] = savedSpeed;
                player[35] = 32768 / (savedSpeed & 0xff);
                return;
            }
            if (action == 20 || action == 21 || action == 45) {
                int targetX;
                int targetY;
                if (action != 20 && action != 45) {
                    int[] opponent = activePlayers[team[0] ^ 1];
                    if ((movingMask & opponent[7]) != 0) {
                        targetX = opponent[0] + (opponent[3] << 4);
                        targetY = opponent[1] + (opponent[4] << 4);
                    } else {
                        targetX = opponent[0];
                        targetY = opponent[1];
                    }
                } else if (ball[11] == 0) {
                    targetX = ball[0] + (ball[3] << 2);
                    targetY = ball[1] + (ball[4] << 2);
                } else {
                    targetX = ball[0];
                    targetY = ball[1];
                }
                moveTo(player, targetX, targetY);
                player[6] = 100;
                player[20] = 40000;
                player[21] = 8;
                return;
            }
            if (action == 33) {
                player[25] = angleRatio(ball[0] + (ball[3] >> 1) - player[0] >> 16, ball[1] + (ball[4] >> 1) - player[1] >> 16) >> 3;
                movingMask |= player[7];
                int direction = player[25] << 3;
                if (hardTackle) {
                    // A hard tackle runs at full velocity for 27 ticks and a normal one at half
                    // velocity for 13, so both cover about the same distance.
                    player[3] = sinTable[direction] * (player[34] & 0xff) >> 7;
                    player[4] = sinTable[direction + 64 & 0xff] * (player[34] & 0xff) >> 7;
                    player[6] = 27;
                    return;
                }
                player[3] = sinTable[direction] * (player[34] & 0xff) >> 8;
                player[4] = sinTable[direction + 64 & 0xff] * (player[34] & 0xff) >> 8;
                player[6] = 13;
                return;
            }
            if (action == 15) {
                ball[11] = 1;
                ball[0] = player[0];
                ball[1] = player[1];
                ball[2] = 204800;
                player[14] = 1;
                return;
            }
            if (action == 44) {
                // run at one and a half speed
                int savedSpeed = player[34];
                player[34] = (player[34] & 0xff) * 3 >> 1;
                player[35] = player[35] = 32768 / player[34];
                moveTo(player, x, y);
                player[34] = savedSpeed;
                player[35] = player[35] = 32768 / (savedSpeed & 0xff);
                return;
            }
            if (action == 5 && player[12] == 0 && (y < 0 || y >= 10485760)) {
                if (y < 0) {
                    moveTo(player, x, 100);
                    return;
                }
                moveTo(player, x, 10420224);
            }
        }
    }

    private static void setPosition(int[] player, int x, int y) {
        player[0] = x;
        player[1] = y;
    }

    private static void moveTo(int[] player, int x, int y) {
        if (player[32] <= 4) {
            int dx = x - player[0] >> 16;
            int dy = y - player[1] >> 16;
            int distance = isqrt(dx * dx + dy * dy);
            int direction = angleRatio(dx, dy);
            player[6] = distance * player[35] >> 8;
            player[3] = sinTable[direction] * (player[34] & 0xff) >> 7;
            player[4] = sinTable[direction + 64 & 0xff] * (player[34] & 0xff) >> 7;
            player[8] = (nextRandom() & 3) << 2;
            player[25] = (direction + 16 & 0xe0) >> 3;
            movingMask |= player[7];
        }
    }

    private static void kickBall(int[] player, int direction, int speed) {
        ball[3] = sinTable[direction] * speed >> 7;
        ball[4] = sinTable[direction + 64 & 0xff] * speed >> 7;
        ball[5] = 0;
        kickCooldown = 5;
        lastKickerBit = player[7];
        player[14] = 0;
        ball[11] = 0;
        resetControlFlags();
        outOfShotRange = false;
    }

    private static boolean shoot(int[] player, int teamIndex, int spread, boolean forced) {
        int midRange = 0;
        int power = shotPower;
        shotPower = 5;
        shotReleased = false;
        int aimed = (matchPhase & 0xc0000) != 0 ? 1 : 0;
        int distance = player[1] >> 16;
        if (teams[teamIndex][6] == 1) {
            distance = 160 - distance;
        }
        if (aimed == 0 && !forced) {
            if (distance < 60 && distance > 30) {
                midRange = 1;
            }
        } else {
            midRange = 0;
        }
        int direction;
        int wide;
        if (aimed != 0) {
            int base = 0;
            if (!shootOut) {
                base = 128 * (1 - player[18]);
            }
            if (teamIndex == 0) {
                int swing;
                if ((swing = aimCycle & 0xf) > 8) {
                    swing = 16 - swing;
                }
                if (swing == 0) {
                    swing = 12;
                } else if (aimCycle < 3 || aimCycle > 28) {
                    swing = 11;
                }
                if (aimCycle < 15) {
                    shotAim = -(swing * 15) >> 3;
                } else {
                    shotAim = swing * 15 >> 3;
                }
            }
            if (shotAim > 0 && shotAim < 55) {
                shotAim = shotAim * 3 >> 1;
            } else {
                shotAim = (shotAim << 1) / 3;
            }
            if (ball[1] >> 16 < 80) {
                direction = base - shotAim & 0xff;
            } else {
                direction = base + shotAim & 0xff;
            }
            wide = 0;
        } else {
            int dx = 48 - (player[0] >> 16);
            int swing;
            if ((swing = aimCycle & 0xf) > 8) {
                swing = 16 - swing;
            }
            int dy;
            int aimX;
            if (player[18] == 0) {
                dy = -(player[1] >> 16);
                if (aimCycle >= 15) {
                    aimX = dx - (spread * swing >> 3);
                } else {
                    aimX = dx + (spread * swing >> 3);
                }
            } else {
                dy = 160 - (player[1] >> 16);
                if (aimCycle < 15) {
                    aimX = dx - (spread * swing >> 3);
                } else {
                    aimX = dx + (spread * swing >> 3);
                }
            }
            wide = dy >= -90 && dy <= 90 ? 0 : 1;
            int goalAngle;
            int deviation;
            if ((deviation = (goalAngle = angleRatio(aimX, dy)) - (player[25] << 3)) < 0) {
                deviation = -deviation;
            }
            if (deviation > 128) {
                deviation = 256 - deviation;
            }
            if (wide != 0 || deviation > 96) {
                goalAngle = 128 * (1 - player[18]);
            }
            int inaccuracy = 64 - ((player[34] >> 16 & 0xff) >> 3);
            direction = goalAngle + ((inaccuracy >> 1) - (((nextRandom() & 0x7f) + (nextRandom() & 0x7f)) * inaccuracy >> 8)) & 0xff;
        }
        if (wide != 0) {
            power = 0;
        } else {
            TournamentCanvas.matchStats[teamIndex + 2]++;
        }
        if (wide != 0) {
            kickBall(player, direction, (player[34] >> 16 & 0xff) + 50);
        } else if (aimed == 0 && midRange == 0) {
            kickBall(player, direction, player[34] >> 16 & 0xff);
        } else {
            kickBall(player, direction, ((player[34] >> 16 & 0xff) * ((power << 16) / 70) >> 15) + 1);
        }
        if (ball[2] < 131072) {
            ball[5] = 69632;
        }
        if (aimed != 0) {
            if (chipShot != 0) {
                ball[5] = 86016 + (power << 8);
            }
            if ((nextRandom() & 0xff) < 153 && power > 52) {
                ball[5] += power + 8192 << 3;
            }
        } else if (wide != 0) {
            ball[5] = 90000;
        } else if (midRange != 0) {
            ball[5] = 69632 + (power << 7);
        }
        ball[12] = 0;
        return true;
    }
   private static int[] sequence = {0, 1, 2, 1};
   private static byte currentDir;
   private static byte[][] bufferPair;
   private static int[][] bounds;
   private static int[] cooldowns;
   private static byte[] animData;
   private static byte[] pathData;
   private static byte[] bitData;
   private static int frameSlot;
   private static int bonus;
   private static byte[] slotWeights = {50, 50, 30, 10, 10, 10, 30, 50};
   private static int extraTime;
   private static boolean isSelecting;
   private static int overlayTicks;
   private static int focusPlayer;
   private static boolean ballLoose;
   private static int introTicks;
   private static int aimX;
   private static int[] wallLinesA = {64, 175, 384, 96, 384, 96, 704, 15, 704, 15, 1087, 112, 1087, 112, 766, 191, 766, 191,
         448, 272, 448, 272, 64, 175, 384, 96, 766, 191};
   private static int[] wallLinesB = {161, 199, 256, 175, 256, 175, 447, 224, 447, 224, 353, 247, 192, 207, 223, 199, 223,
         199, 351, 232, 351, 232, 320, 239};
   private static int[] wallLinesC = {799, 40, 704, 62, 704, 62, 896, 112, 896, 112, 991, 88, 831, 48, 801, 55, 801, 55, 928,
         88, 928, 88, 959, 80};

   /**
    * Gives the ball to piece of side team and returns false; returns true, leaving the ball loose,
    * when the piece is out of the game ([32] 3 or more) or play is stopped: tackles and pickups
    * still run in the frame in which a goal, the ball going out or a foul changes the phase, and
    * must not hand the restart to the other side. A keeper holds it (43) outside the shoot-out
    * phases, and a diving keeper goes on with the dive and holds it afterwards.
    */
   private static boolean failsToTakeBall(int[] piece, int team) {
      if (piece[32] >= 3 || matchPhase != 4096 && (matchPhase & 0x100800) == 0) {
         return true;
      }
      activeSide = team;
      activePlayers[team] = piece;
      piece[14] = 1;
      ball[11] = 1;
      // A held ball ends any pass under way.
      ball[12] = 0;
      if (piece[12] == 0 && piece[10] >= 39 && piece[10] <= 42) {
         piece[11] = 43;
      } else if (piece[12] == 0 && (matchPhase & 0x100800) == 0) {
         setPlayerAction(piece, teams[team], 0, 0, 43);
      } else {
         setPlayerAction(piece, teams[team], 0, 0, 10);
      }
      return false;
   }

   /**
    * Kicks the ball towards team-mate receiverIndex of side. A rolling ball covers 16 times its
    * start speed (128 is 1 px a frame), so a ground pass gets 8 per px plus 4 px to spare, at most
    * power; a pass that falls short sends the receiver to meet it (45), otherwise he waits (9).
    * Power -1 lofts the ball, higher the longer the pass: lift l keeps it up l / 6144 frames, so
    * distance * 786432 / l lands it at the receiver.
    */
   private static void passTo(int[] from, int side, int power, int receiverIndex) {
      int[] receiver = players[side][receiverIndex];
      int dx = receiver[0] - ball[0] >> 16;
      int dy = receiver[1] - ball[1] >> 16;
      int distance = isqrt(dx * dx + dy * dy);
      int action = 9;
      if (power == -1) {
         int lift = 69632 + (distance << 10);
         kickBall(from, angleRatio(dx, dy), distance * 786432 / lift);
         ball[5] = lift;
      } else {
         int speed;
         if ((speed = (distance << 3) + 32) > power) {
            speed = power;
            action = 45;
         }
         kickBall(from, angleRatio(dx, dy), speed);
      }
      ball[12] = 1;
      setPlayerAction(receiver, teams[side], 0, 0, action);
   }

   /**
    * Steers the human player with the direction keys in flags: directionMap gives one of 8
    * directions d, run at angle d * 32 with the player's speed. With the ball, the carry offset
    * turns with him. No key stops him.
    */
   private static void applyInput(int[] unit, boolean withBall) {
      int keys;
      if ((keys = flags & 15) != 0) {
         int direction = directionMap[keys];
         int angle = direction << 5;
         unit[3] = sinTable[angle] * (unit[34] & 0xff) >> 7;
         unit[4] = sinTable[angle + 64 & 0xff] * (unit[34] & 0xff) >> 7;
         unit[25] = direction << 2;
         movingMask |= unit[7];
         unit[6] = 10000;
         unit[17] = 6;
         if (withBall) {
            ball[17] = sinTable[angle] * 3;
            ball[18] = sinTable[angle + 64 & 0xff] * 3;
         }
         return;
      }
      unit[3] = 0;
      unit[4] = 0;
      movingMask &= ~unit[7];
      unit[17] = 30;
   }

   /**
    * Picks the receiver of a restart and turns the taker towards him. Receivers are outfield
    * players (1 to 10) other than the taker, as for the pass candidates; [27] is 0 when never set.
    * The first choice is the taker's [27], else the nearest team-mate still playing. The human
    * side (0) keeps the highlighted one in focusPlayer, steps through the team-mates with left and
    * right and confirms with fire; the CPU side takes its choice. Either needs more than delay
    * calls, counted in setPieceTimer. Returns -1 while waiting.
    */
   private static int pickReceiver(int[] taker, int side, int delay) {
      int[][] squad = players[side];
      int pick = -1;
      setPieceTimer++;
      if (side == 0) {
         pick = focusPlayer;
      }
      if (pick < 0 && ((pick = taker[27]) <= 0 || pick == taker[12] || squad[pick][32] >= 3)) {
         int best = 0x7fffffff;
         pick = -1;
         for (int i = 1; i < 11; i++) {
            int[] mate = squad[i];
            if (i != taker[12] && mate[32] < 3) {
               int dx = mate[0] - taker[0] >> 16;
               int dy = mate[1] - taker[1] >> 16;
               if (dx * dx + dy * dy < best) {
                  best = dx * dx + dy * dy;
                  pick = i;
               }
            }
         }
      }
      if (side == 0) {
         // Left steps down and right up through 1 to 10, wrapping and skipping the taker.
         if ((flags & 3) != 0) {
            int step = (flags & 1) != 0 ? 8 : 0;
            do {
               pick = (pick + step) % 10 + 1;
            } while (pick == taker[12] || squad[pick][32] >= 3);
            flags &= ~3;
         }
         focusPlayer = pick;
      }
      int[] mate = squad[pick];
      taker[25] = (angleRatio(mate[0] - taker[0] >> 16, mate[1] - taker[1] >> 16) + 16 & 0xe0) >> 3;
      if (setPieceTimer > delay && (side != 0 || (flags & 0x10) != 0)) {
         if (side == 0) {
            flags &= ~0x10;
         }
         return pick;
      }
      return -1;
   }

   /**
    * Hands control of side to team-mate index (nothing when index is below 0) and sets him to
    * action. The piece that had control stands (4) and is re-targeted by the formation code.
    */
   private static void giveControl(int side, int index, int action) {
      if (index < 0) {
         return;
      }
      int[] piece = players[side][index];
      int[] previous;
      if ((previous = activePlayers[side]) != piece) {
         setPlayerAction(previous, teams[side], 0, 0, 4);
         previous[9] = -1;
         activePlayers[side] = piece;
      }
      if (piece[10] != action) {
         setPlayerAction(piece, teams[side], 0, 0, action);
      }
   }

   /**
    * The ball left the grid at edge (1 side line, 2 past y 0, 3 past y 160), in open play or a
    * shoot-out kick. Saves its position and the edge for phase 32. Between the posts (under 8 px
    * from x 48) and under the bar (6 px) it is a goal: in play the scorer's side celebrates and
    * phase 64 follows; in a shoot-out the kick is marked scored (1) or else missed (0) in kickResults.
    * Anything else goes to phase 32 for 36 frames. A ball dribbled over the line is let go, so no
    * piece still holds it at the restart. Edge handling is disarmed (edgesArmed 0) until the ball is
    * back on the grid in open play: a throw-in starts from outside the line.
    */
   private static void ballOutOfPlay(int edge) {
      if (matchPhase != 4096 && matchPhase != 1048576) {
         return;
      }
      edgesArmed = 0;
      resetBall();
      System.arraycopy(ball, 0, ball, 6, 3);
      outEdge = edge;
      int fromCentre = (ball[0] >> 16) - 48;
      int scored = 0;
      if (edge != 1 && fromCentre > -8 && fromCentre < 8 && ball[2] < 393216) {
         int side = teams[0][6];
         if (edge == 3) {
            side ^= 1;
         }
         if (!shootOut) {
            teams[side][8]++;
            TournamentCanvas.matchStats[side]++;
            activeSide = side ^ 1;
            lastShooter = activePlayers[side][12];
            eventName = activePlayers[side][33];
            setTeamState(teams[side], 3, false);
            setTeamState(teams[side ^ 1], 4, false);
            lastTickMillis = 72;
            matchPhase = 64;
            playSound(1);
            return;
         }
         teams[activeSide][8]++;
         scored = 1;
      }
      if (shootOut) {
         kickResults[shootOutKicks < 10 ? shootOutKicks - 1 : 8 + (shootOutKicks - 1 & 1)] = (byte) scored;
      }
      matchPhase = 32;
      lastTickMillis = 36;
      flags = 0;
      playSound(0);
   }

   /**
    * Nobody holds the ball any more and no pass is under way (a foul or the ball leaving the
    * pitch stops play).
    */
   private static void resetBall() {
      for (int side = 0; side < 2; side++) {
         for (int index = 0; index < 11; index++) {
            players[side][index][14] = 0;
         }
      }
      ball[11] = 0;
      ball[12] = 0;
      resetControlFlags();
   }

   /**
    * Does nothing while running is false. Cases 1 and 4 are loading screens that run one load
    * stage per frame after delay frames. Cases 2, 3 and 6 hand drawing to TournamentCanvas. Cases 5 and 9
    * run one match step and then draw it, so play advances once per paint call.
    */
   public final void paint(Graphics graphics) {
      if (running) {
         switch (menuState) {
            case 0:
               {
                  Graphics screen = graphics;
                  // matchPhase is the logo index here. Index 2 gets a black background and the others
                  // white.
                  if (matchPhase == 2) {
                     screen.setGrayScale(0);
                  } else {
                     screen.setGrayScale(255);
                  }
                  screen.fillRect(0, 0, 128, 128);
                  screen.drawImage(logos[matchPhase], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                  int shownMillis;
                  if ((shownMillis = (int) System.currentTimeMillis() - lastTickMillis) <= 2000
                        && (matchPhase != 2 || introTicks != 1 || shownMillis <= 500)) {
                     introTicks = 1;
                     return;
                  }
                  lastTickMillis = (int) System.currentTimeMillis();
                  if (++matchPhase == 2) {
                     for (int logo = 0; logo < 2; logo++) {
                        logos[logo] = null;
                     }
                     logos = null;
                     System.gc();
                     while (!TournamentCanvas.loadStage(frameCount)) {}
                     setState(2);
                  }
                  introTicks = 0;
                  return;
               }
            case 1:
               drawLoading(graphics);
               if (--delay < 0) {
                  if (frameCount == 0) {
                     // Runs only on the first stage (frameCount 0). The argument is false when the
                     // target state nextState is 3 or 8.
                     releaseResources(nextState != 3 && nextState != 8);
                  }
                  if (TournamentCanvas.loadStage(frameCount)) {
                     // The state changes to nextState only after loadStage returns true. loadReason 7
                     // also gets one TournamentCanvas.tick first.
                     if (loadReason == 7) {
                        TournamentCanvas.tick();
                     }
                     System.gc();
                     setState(nextState);
                  }
               }
               return;
            case 2:
            case 3:
            case 6:
               TournamentCanvas.paintScreen(graphics, flags);
               flags = 0;
               return;
            case 4:
               drawLoading(graphics);
               if (--delay < 0) {
                  if (frameCount == 0) {
                     TournamentCanvas.releaseResources();
                  }
                  // loadReason 3 and 6 load with runLoadStage(false, ...) and go straight to the
                  // match: state 9 when shootOut is set, else 5. Other targets load with true and
                  // go to nextState.
                  if (loadReason != 3 && loadReason != 6) {
                     if (runLoadStage(true, frameCount)) {
                        setState(nextState);
                     }
                  } else if (runLoadStage(false, frameCount)) {
                     if (shootOut) {
                        nextState = 9;
                     } else {
                        nextState = 5;
                     }
                     setState(nextState);
                     return;
                  }
               }
               return;
            case 5:
            case 9:
               if (background != null) {
                  if ((flags & 0x40) != 0) {
                     exitRequested = true;
                     return;
                  }
                  int[] depthShift = {0, 0};
                  System.gc();
                  if (restartCooldown > 0) {
                     restartCooldown--;
                  }
                  controlledIndex = -1;
                  // Ball layout: [0..2] are position and height in 16.16 fixed point, [3..5] the
                  // speeds, and [6..8] a saved copy of [0..2]. [9] and [10] hold a restart cell,
                  // and [11] is 1 while a player holds the ball. ballLoose is true exactly while
                  // the ball is loose.
                  ballLoose = ball[11] == 0;
                  // free ball: gravity, bounces and contacts with posts and net
                  if (ball[11] == 0) {
                     int prevY = ball[1] >> 16;
                     int prevZ = ball[2];
                     ball[5] -= 12288;
                     ball[0] += ball[3];
                     ball[1] += ball[4];
                     ball[2] += ball[5];
                     if (ball[2] <= 0) {
                        ball[2] = 0;
                        ball[5] = -(ball[5] * 11 >> 4);
                     }
                     if (ball[2] == 0) {
                        ball[3] = ball[3] * 60 >> 6;
                        ball[4] = ball[4] * 60 >> 6;
                     }
                     int offsetX = (ball[0] >> 16) - 48;
                     int newY;
                     if (((newY = ball[1] >> 16) < 0 && prevY >= 0 || newY >= 160 && prevY < 160) && ball[2] < 393216
                           && (offsetX <= -8 && offsetX > -10 || offsetX < 10 && offsetX >= 8)) {
                        if (newY < 0) {
                           ball[1] = 0;
                        } else {
                           ball[1] = 10420224;
                        }
                        ball[3] = ball[3] * 3 >> 2;
                        ball[4] = -(ball[4] * 3 >> 2);
                     }
                     if ((newY < 0 && newY >= -5 || newY >= 160 && newY <= 165) && offsetX >= -10 && offsetX <= 10 && prevZ >= 393216
                           && ball[2] < 393216) {
                        ball[2] = 393216;
                        ball[5] = -(ball[5] * 3 >> 2);
                     }
                     if (ball[2] < 393216 && newY >= 165 && newY < 167) {
                        ball[1] = 10747904;
                     }
                  }
                  // [13] records whose half the ball is in. Past y 80 (5242880 = 80 << 16) it is
                  // the side in teams[0][6], otherwise the other side.
                  if (ball[1] > 5242880) {
                     ball[13] = teams[0][6];
                  } else {
                     ball[13] = teams[0][6] ^ 1;
                  }
                  if (matchPhase != 4096) {
                     clockOffset = (int) System.currentTimeMillis() - minute * timeScale;
                  }
                  if (matchPhase >= 4096) {
                     // 0x34000 is 16384 | 65536 | 131072. In those phases one key press while
                     // setPieceActive is set steps both teams once through moveTeam and clears
                     // setPieceActive.
                     if ((matchPhase & 0x34000) != 0 && flags != 0 && setPieceActive) {
                        moveTeam(players[0], teams[0], true);
                        moveTeam(players[1], teams[1], true);
                        setPieceActive = false;
                     }
                     // lastKickerBit is compared with piece[7] when the ball is picked up. It goes back
                     // to -1 once kickCooldown counts below zero, and kickCooldown then restarts at 1000.
                     if (kickCooldown-- <= 0) {
                        kickCooldown = 1000;
                        lastKickerBit = -1;
                     }
                     int cellColumn;
                     int cellRow;
                     if ((matchPhase & 0x1a000) != 0) {
                        cellColumn = ball[9];
                        cellRow = ball[10];
                     } else {
                        cellColumn = (ball[0] >> 16) * 192 / 96 >> 3;
                        cellRow = (ball[1] >> 16 << 8) / 160 >> 3;
                     }
                     int edgeHit = 0;
                     if (cellColumn < 0) {
                        cellColumn = 0;
                        edgeHit = 1;
                     }
                     if (cellColumn > 23) {
                        cellColumn = 23;
                        edgeHit = 1;
                     }
                     if (cellRow < 0) {
                        cellRow = 0;
                        edgeHit = 2;
                     }
                     if (cellRow > 31) {
                        cellRow = 31;
                        edgeHit = 3;
                     }
                     // Edge handling is armed by the first 4096 frame with the ball inside the
                     // grid. Until then a ball outside never calls ballOutOfPlay.
                     if (edgesArmed == 1) {
                        if (edgeHit != 0) {
                           ballOutOfPlay(edgeHit);
                        }
                     } else if (edgeHit == 0 && matchPhase == 4096) {
                        edgesArmed = 1;
                     }
                     int zoneMask = pathData[cellColumn] | bitData[cellRow];
                     // For the side without the ball, rows under 16 (counted from its own end,
                     // mirrored when teams[side][6] is 0) give a depthShift of 16 - max(row,
                     // 4), which is 0 to 12. Row 10 gives 6 and row 2 gives 12; the side in
                     // possession gets 0.
                     for (int side = 0; side < 2; side++) {
                        depthShift[side] = cellRow;
                        if (teams[side][6] == 0) {
                           depthShift[side] = 31 - depthShift[side];
                        }
                        if (activeSide != side && depthShift[side] < 16) {
                           if (depthShift[side] < 4) {
                              depthShift[side] = 4;
                           }
                           depthShift[side] = 16 - depthShift[side];
                        } else {
                           depthShift[side] = 0;
                        }
                     }
                     byte[] columnSlots = slotGrid[cellColumn];
                     byte[] rowSlots = gridBuffer[cellRow];
                     int cellKey = (cellRow << 8) + cellColumn;
                     // one formation slot per frame follows the ball's cell
                     if ((matchPhase & 0x7a000) == 0 && !shootOut) {
                        int slotIndex = (frameSlot << 2) + (activeSide << 1);
                        for (int team = 0; team < 2; team++) {
                           int[] unit;
                           if ((unit = players[team][frameSlot])[16] == 0 && unit[9] != cellKey) {
                              unit[9] = cellKey;
                              int targetX = (columnSlots[slotIndex] + 48 & 0xff) << 16;
                              if (depthShift[team] > 0) {
                                 targetX -= (columnSlots[slotIndex] << 11) * depthShift[team];
                              }
                              setPlayerAction(unit, teams[team], targetX, (rowSlots[slotIndex] & 0xff) << 16, 5);
                           }
                           slotIndex++;
                        }
                        if (++frameSlot > 10) {
                           frameSlot = 1;
                        }
                     }
                     goalkeeping: {
                        if ((matchPhase & 0x123800) != 0) {
                           int ballSide = ball[13];
                           if (players[ballSide ^ 1][0][10] != 4) {
                              setPlayerAction(players[ballSide ^ 1][0], teams[ballSide ^ 1], 0, 0, 4);
                           }
                           int[] keeper;
                           if ((keeper = players[ballSide][0])[10] == 43) {
                              if (keeper[14] != 0) {
                                 setTeamState(teams[0], 10, true);
                                 setTeamState(teams[1], 10, true);
                                 matchPhase = 8192;
                              } else {
                                 setPlayerAction(keeper, teams[ballSide], 0, 0, 4);
                              }
                           } else if (keeper[22] == 0 && keeper[16] == 0) {
                              int keeperTeam = ballSide;
                              int[] keeperUnit = keeper;
                              int aheadX;
                              int projX = aheadX = ball[0] + (ball[3] << 1);
                              int aheadY;
                              int projY = aheadY = ball[1] + (ball[4] << 1);
                              int dxRaw = projX - keeperUnit[0];
                              int dyRaw = projY - keeperUnit[1];
                              int dx = dxRaw >> 8;
                              int dy = dyRaw >> 8;
                              // Positional play happens only outside phases 2048 and 1048576, and
                              // only while the ball is held (ballLoose false), the keeper is in
                              // action 4, or it is in action 5 within about 11 px. dx and dy are
                              // in 1/256 px, so the sum >> 16 is in px squared, here under 120.
                              if (!ballLoose && (keeperUnit[10] == 4 || dx * dx + dy * dy >> 16 < 120 && keeperUnit[10] == 5)
                                    && (matchPhase & 0x100800) == 0) {
                                 if (aheadY < 0) {
                                    aheadY = -aheadY;
                                 }
                                 // aheadY is measured from this keeper's own line. It is mirrored
                                 // across y 160 (10485760 = 160 << 16) when
                                 // teams[keeperTeam][6] is 0, and guardY is mirrored back the
                                 // same way.
                                 if (teams[keeperTeam][6] == 0) {
                                    aheadY = 10485760 - aheadY;
                                 }
                                 int guardX = 20768 * (aheadX >> 16) + 2162688;
                                 int guardY = 12320 * (aheadY >> 16);
                                 if (teams[keeperTeam][6] == 0) {
                                    guardY = 10485760 - guardY;
                                 }
                                 int offX = guardX - keeperUnit[0] >> 8;
                                 int offY = guardY - keeperUnit[1] >> 8;
                                 if (dx * dx + dy * dy >> 16 < 0 && (offX > 50 || offX < -50)) {
                                    setPlayerAction(keeperUnit, teams[keeperTeam], ball[0], guardY, 5);
                                 } else if (offX * offX + offY * offY >> 8 > 150
                                       || offX * offX + offY * offY >> 8 < -150) {
                                    setPlayerAction(keeperUnit, teams[keeperTeam], guardX, guardY, 5);
                                 }
                              }
                              int rivalDistance = 1000;
                              if ((matchPhase & 0xc0000) == 0) {
                                 int otherSide = ballSide ^ 1;
                                 if (activePlayers[otherSide][14] == 1) {
                                    int carrierDx = keeper[0] - activePlayers[otherSide][0] >> 16;
                                    int carrierDy = keeper[1] - activePlayers[otherSide][1] >> 16;
                                    // This check runs outside phases 262144 and 524288. Within 4
                                    // px (16 px squared), if failsToTakeBall leaves the ball held
                                    // (ballLoose false), the carrier loses it and goes to action
                                    // 4, and the dive code is skipped.
                                    if ((rivalDistance = carrierDx * carrierDx + carrierDy * carrierDy) < 16
                                          && !(ballLoose = failsToTakeBall(keeper, ballSide))) {
                                       keeper[20] = 0;
                                       activePlayers[otherSide][14] = 0;
                                       setPlayerAction(activePlayers[otherSide], teams[otherSide], 0, 0, 4);
                                       break goalkeeping;
                                    }
                                 }
                              }
                              if (ball[4] * keeper[24] <= 0 && (ballLoose || rivalDistance < 256)) {
                                 int futureX = ball[0] + ball[3] * 30 >> 16;
                                 int futureY = ball[1] + ball[4] * 30 >> 16;
                                 int ballX = ball[0] >> 16;
                                 int ballY = ball[1] >> 16;
                                 int keeperX = keeper[0] >> 16;
                                 int keeperY = keeper[1] >> 16;
                                 int postX = (keeper[0] >> 16) + 10;
                                 int postY = keeper[1] >> 16;
                                 int x2 = postX;
                                 int y1 = keeperY;
                                 int x1 = keeperX;
                                 int y4 = futureY;
                                 int x4 = futureX;
                                 int y3 = ballY;
                                 int x3 = ballX;
                                 // where the ball's path crosses the keeper's line
                                 int numerator = (x2 - x1) * (y3 - y1) - (postY - y1) * (x3 - x1);
                                 int denominator;
                                 int crossing;
                                 if ((denominator = (postY - y1) * (x4 - x3) - (x2 - x1) * (y4 - y3)) == 0) {
                                    crossing = 0;
                                 } else {
                                    aimX = x3 + ((numerator << 8) / denominator * (x4 - x3) >> 8);
                                    crossing = 1;
                                 }
                                 if (crossing != 0) {
                                    // In a shoot-out the keeper picks one guess per kick, held in
                                    // keeperGuess until it is reset to -1. Values 0-2 go to x 56, 3-5
                                    // to x 40, and 6-7 stay 1 px right of the keeper, so each side
                                    // is picked 3 times in 8.
                                    if (shootOut && keeperGuess == -1) {
                                       keeperGuess = nextRandom() & 7;
                                    }
                                    if (!shootOut) {
                                       keeperGuess = -1;
                                    }
                                    switch (keeperGuess) {
                                       case -1:
                                          break;
                                       case 0:
                                       case 1:
                                       case 2:
                                          aimX = 56;
                                          break;
                                       case 3:
                                       case 4:
                                       case 5:
                                          aimX = 40;
                                          break;
                                       default:
                                          aimX = (keeper[0] >> 16) + 1;
                                          break;
                                    }
                                    int aimOffset = aimX - 48;
                                    int keeperShift = aimX - (keeper[0] >> 16);
                                    int gapY = ball[1] - keeper[1];
                                    int framesToGoal;
                                    if (ball[4] != 0) {
                                       framesToGoal = gapY / ball[4];
                                    } else {
                                       framesToGoal = 9;
                                    }
                                    if (framesToGoal < 0) {
                                       framesToGoal = -framesToGoal;
                                    }
                                    if (aimOffset < 15 && aimOffset > -15) {
                                       if (keeperShift <= -2 && keeperShift > -25 && framesToGoal < 8) {
                                          setPlayerAction(keeper, teams[ballSide], aimX << 16, keeper[1], 39);
                                          keeper[5] = 40;
                                          keeper[2] = 0;
                                       } else if (keeperShift > 2 && keeperShift < 25 && framesToGoal < 8) {
                                          setPlayerAction(keeper, teams[ballSide], aimX << 16, keeper[1], 40);
                                          keeper[5] = 40;
                                          keeper[2] = 0;
                                       } else {
                                          if (shootOut) {
                                             if (aimX > 52) {
                                                aimX = 50;
                                             } else if (aimX < 44) {
                                                aimX = 46;
                                             }
                                          }
                                          int moveX = keeper[0] - (aimX << 16) >> 8;
                                          if (moveX * moveX > 16384) {
                                             setPlayerAction(keeper, teams[ballSide], aimX << 16, keeper[1], 5);
                                          } else if (ball[2] > 393216 && ball[5] < 10000
                                                || shootOut && ball[5] > 70000) {
                                             keeper[5] = 10;
                                             keeper[2] = 0;
                                             setPlayerAction(keeper, teams[ballSide], keeper[0], keeper[1], 49);
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                     gaugeShown = false;
                     nearestTimer--;
                     // When the CPU has the ball, outside phases 8192 and 32768, this re-picks the
                     // human team's two nearest outfield players. It runs on fire (0x10) or after
                     // a change of possession (repickNearest), and not while a tackle target is
                     // locked.
                     if (activeSide != 0 && (matchPhase & 0xa000) == 0 && ((flags & 0x10) != 0 || repickNearest) && (!tackleLocked || repickNearest)) {
                        // The candidates are rebuilt once nearestTimer has counted 27 frames down, or at
                        // once on repickNearest. The ball point is moved by -8 * [24] of team 0's
                        // piece 0.
                        if (nearestTimer < 0 || repickNearest) {
                           nearestTimer = 27;
                           nearestTurn = 0;
                           nearestDistances[0] = 32000;
                           nearestDistances[1] = 32000;
                           nearestIndices[0] = -1;
                           nearestIndices[1] = -1;
                           int ballX = ball[0] >> 16;
                           int ballY = (ball[1] >> 16) - (players[0][0][24] << 3);
                           for (int index = 1; index < 11; index++) {
                              int[] unit;
                              if ((unit = players[0][index])[32] != 4 && unit[22] == 0) {
                                 int distance;
                                 if ((distance = ((unit[0] >> 16) - ballX) * ((unit[0] >> 16) - ballX)
                                       + ((unit[1] >> 16) - ballY) * ((unit[1] >> 16) - ballY)) < nearestDistances[0]) {
                                    nearestDistances[1] = nearestDistances[0];
                                    nearestIndices[1] = nearestIndices[0];
                                    nearestDistances[0] = distance;
                                    nearestIndices[0] = index;
                                 } else if (distance < nearestDistances[1]) {
                                    nearestDistances[1] = distance;
                                    nearestIndices[1] = index;
                                 }
                              }
                           }
                           nearestLast = 1;
                        }
                        // Each call in phase 4096 gives control to one of the two, alternating 0,
                        // 1, 0 because nearestLast is 1.
                        if (matchPhase == 4096) {
                           giveControl(0, nearestIndices[nearestTurn], 20);
                           if (++nearestTurn > nearestLast) {
                              nearestTurn = 0;
                           }
                           repickNearest = false;
                        }
                        if (activePlayers[0][10] != 9) {
                           flags &= ~0x10;
                        }
                     }
                     int facingAngle = 0;
                     int markedUnit = -1;
                     int openness = 1000;
                     // One action step per side for the player at activePlayers[side]. Piece
                     // layout: [0] and [1] are position and [3] and [4] speed in 16.16, [10] the
                     // action, [11] the action to return to, [12] the index in the team, [14] 1
                     // while holding the ball, and [25] the heading in 32 steps. A nextAction
                     // other than -1 goes to setAction after the switch.
                     for (int side = 0; side < 2; side++) {
                        int nextAction = -1;
                        int[] unit;
                        switch ((unit = activePlayers[side])[10]) {
                           case 2:
                              flags = 0;
                              // Action 2 passes with power 128 to [27] and moves control to the
                              // receiver. A CPU pass also forces the human selection to be rebuilt
                              // (repickNearest, nearestTimer -1).
                              passTo(unit, side, 128, unit[27]);
                              activePlayers[side] = players[side][unit[27]];
                              nextAction = unit[11];
                              if (side == 1) {
                                 repickNearest = true;
                                 nearestTimer = -1;
                              }
                              break;
                           case 9:
                           case 44:
                           case 45:
                              if (unit[14] == 1) {
                                 nextAction = 10;
                                 unit[21] = 0;
                                 break;
                              }
                              if (!ballLoose) {
                                 nextAction = 4;
                                 unit[21] = 0;
                                 break;
                              }
                              if (--unit[21] < 0) {
                                 ball[12] = 0;
                                 nextAction = 20;
                                 unit[21] = 0;
                                 break;
                              }
                              if (side == 0) {
                                 controlledIndex = unit[12];
                                 if ((flags & 0x10) != 0) {
                                    if (ball[2] > 300) {
                                       unit[2] = 128;
                                    }
                                    flags = 0;
                                 }
                              }
                              break;
                           case 10:
                              ball[11] = 1;
                              if (side == 0) {
                                 if ((flags & 0x10) != 0) {
                                    // chargeTicks counts frames with fire down, and the first 3
                                    // do nothing. After that, with y between 0 and 80 measured
                                    // along [18] and shootingEnabled set, a gauge bounces aimCycle 0,
                                    // 3 ... 30, 31, 28 ... 1, 0. Elsewhere the hold only sets
                                    // shotCharging and outOfShotRange.
                                    int goalDistance;
                                    if (unit[18] == 0) {
                                       goalDistance = -(unit[1] >> 16);
                                    } else {
                                       goalDistance = 160 - (unit[1] >> 16);
                                    }
                                    if (chargeTicks < 3) {
                                       chargeTicks++;
                                    } else if (chargeTicks >= 3) {
                                       if (goalDistance >= -80 && goalDistance <= 80) {
                                          if (shootingEnabled) {
                                             if (chargeTicks == 3) {
                                                aimCycle = 0;
                                                gaugeStep = 3;
                                             }
                                             shotCharging = true;
                                             if ((aimCycle += gaugeStep) >= 31) {
                                                aimCycle = 31;
                                                gaugeStep = -3;
                                             }
                                             if (aimCycle <= 0) {
                                                aimCycle = 0;
                                                gaugeStep = 3;
                                             }
                                             chargeTicks++;
                                          }
                                       } else {
                                          shotCharging = true;
                                          outOfShotRange = true;
                                          chargeTicks++;
                                       }
                                    }
                                 } else if (shotCharging) {
                                    shotReleased = true;
                                    chargeTicks = 0;
                                    shotPower = 65;
                                 } else if (chargeTicks != 0) {
                                    chargeTicks = 0;
                                    if (passingEnabled) {
                                       passReleased = true;
                                    }
                                 }
                                 if (!shotCharging) {
                                    crossReceiver = -1;
                                    longReceiver = -1;
                                    shortReceiver = -1;
                                 }
                                 controlledIndex = unit[12];
                                 applyInput(unit, true);
                                 unit[30]++;
                                 // Every second of the 24-bit millisecond clock, or right after a
                                 // pass (passPending), markedUnit asks the loop further down to
                                 // rebuild pass candidates.
                                 if (((int) System.currentTimeMillis() & 0xffffff) - lastClockSample > 1000 || passPending) {
                                    passPending = false;
                                    markedUnit = unit[12];
                                    lastClockSample = (int) System.currentTimeMillis() & 0xffffff;
                                 }
                                 openness = 0;
                                 if (!shotCharging) {
                                    int offsetX = (unit[0] >> 16) - 48;
                                    int depth = unit[1] >> 16;
                                    if (teams[side][6] == 1) {
                                       depth = 160 - depth;
                                    }
                                    if (depth < 60 && (offsetX < -30 || offsetX > 30) && unit[28] != -1) {
                                       longReceiver = crossReceiver = unit[28];
                                       shortReceiver = -1;
                                    } else {
                                       shortReceiver = unit[27];
                                       longReceiver = unit[26];
                                    }
                                 }
                                 if (passReleased && passingEnabled) {
                                    if (shortReceiver == -1 && longReceiver == -1 && crossReceiver == -1) {
                                       if (unit[30] > 4) {
                                          kickBall(unit, unit[25] << 3, 250);
                                          nextAction = 20;
                                       }
                                    } else {
                                       int passPower = 200;
                                       int receiver;
                                       if (crossReceiver != -1) {
                                          passPower = -1;
                                          receiver = crossReceiver;
                                       } else if (shortReceiver != -1) {
                                          receiver = shortReceiver;
                                       } else {
                                          receiver = longReceiver;
                                       }
                                       passTo(unit, side, passPower, receiver);
                                       activePlayers[side] = players[side][receiver];
                                       passPending = true;
                                       lastClockSample = 0;
                                       nextAction = 4;
                                    }
                                    flags &= ~0x10;
                                 } else if (shootingEnabled && shotReleased) {
                                    shoot(unit, side, 4, false);
                                    repickNearest = true;
                                    nextAction = 20;
                                    flags &= ~0x20;
                                 }
                              } else {
                                 if (unit[21] > 0) {
                                    unit[21]--;
                                 }
                                 int pressure = bonus;
                                 if (zoneMask != 0) {
                                    pressure += 100;
                                 }
                                 int nearestFoe;
                                 if ((nearestFoe = unit[19]) < 100 && (pressure += 100 - nearestFoe) > 256) {
                                    pressure = 256;
                                 }
                                 openness = 256 - pressure * (unit[34] >>> 24) / 10;
                                 int slotIndex;
                                 if (side == 0) {
                                    slotIndex = unit[12] << 2;
                                 } else {
                                    slotIndex = (unit[12] << 2) + 3;
                                 }
                                 int depth;
                                 if (unit[18] == 0) {
                                    depth = unit[1] >> 16;
                                 } else {
                                    depth = 160 - (unit[1] >> 16);
                                 }
                                 int laneOffset;
                                 if (depth > 30) {
                                    laneOffset = unit[0] - ((columnSlots[slotIndex] + 48 & 0xff) << 16) >> 16;
                                 } else {
                                    laneOffset = (unit[0] >> 16) - 48;
                                 }
                                 int direction;
                                 if (unit[18] == 0) {
                                    if (laneOffset > -13 && laneOffset < 13) {
                                       direction = 4;
                                    } else if (laneOffset < 0) {
                                       direction = 3;
                                    } else {
                                       direction = 5;
                                    }
                                 } else if (laneOffset > -13 && laneOffset < 13) {
                                    direction = 0;
                                 } else if (laneOffset < 0) {
                                    direction = 1;
                                 } else {
                                    direction = 7;
                                 }
                                 int centerDistance;
                                 if ((centerDistance = (unit[0] >> 16) - 48) < 0) {
                                    centerDistance = -centerDistance;
                                 }
                                 unit[30]++;
                                 if (unit[30] > 1) {
                                    markedUnit = unit[12];
                                    if (centerDistance < 24 && depth < 24 - unit[31]) {
                                       shoot(unit, side, 4, false);
                                       nextAction = 4;
                                    } else if (unit[27] != -1 && unit[30] > 20) {
                                       passTo(unit, side, 188, unit[27]);
                                       activePlayers[side] = players[side][unit[27]];
                                       nextAction = 4;
                                       nearestTimer = -1;
                                    } else if (nearestFoe < 144 && unit[21] == 0) {
                                       int heading = unit[25] >> 2;
                                       int forwardDir;
                                       if (unit[18] == 0) {
                                          forwardDir = 4;
                                       } else {
                                          forwardDir = 0;
                                       }
                                       // dodge: try the lane, straight ahead, then turns of growing size
                                       if (animData[heading] != 0 || (zoneMask & 1 << heading) != 0) {
                                          int newDir;
                                          if (animData[direction] == 0 && (zoneMask & 1 << direction) == 0) {
                                             newDir = direction;
                                          } else if (animData[forwardDir] == 0 && (zoneMask & 1 << forwardDir) == 0) {
                                             newDir = forwardDir;
                                          } else {
                                             int rightDir = heading + 1 & 7;
                                             if (animData[rightDir] == 0 && (zoneMask & 1 << rightDir) == 0) {
                                                newDir = rightDir;
                                             } else {
                                                int leftDir = heading - 1 & 7;
                                                if (animData[leftDir] == 0 && (zoneMask & 1 << leftDir) == 0) {
                                                   newDir = leftDir;
                                                } else {
                                                   int wideRightDir = heading + 2 & 7;
                                                   if (animData[wideRightDir] == 0 && (zoneMask & 1 << wideRightDir) == 0) {
                                                      newDir = wideRightDir;
                                                   } else {
                                                      int wideLeftDir = heading - 2 & 7;
                                                      if (animData[wideLeftDir] == 0 && (zoneMask & 1 << wideLeftDir) == 0) {
                                                         newDir = wideLeftDir;
                                                      } else {
                                                         newDir = heading + 4 & 7;
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                          // The dodge holds for 8 frames ([21]). Direction d is
                                          // angle d * 32 on the 256-entry sine table. The sine
                                          // gives the x speed and the entry 64 later the y speed,
                                          // both scaled by the low byte of [34] / 128.
                                          // ball[17] and [18] are three sine lengths,
                                          // halved when the dribbler carries the ball.
                                          unit[21] = 8;
                                          unit[25] = newDir << 2;
                                          int angle = newDir << 5;
                                          unit[3] = sinTable[angle] * (unit[34] & 0xff) >> 7;
                                          unit[4] = sinTable[angle + 64 & 0xff] * (unit[34] & 0xff) >> 7;
                                          ball[17] = sinTable[angle] * 3;
                                          ball[18] = sinTable[angle + 64 & 0xff] * 3;
                                       }
                                    } else if (unit[25] >> 2 != direction && animData[direction] == 0 && (zoneMask & 1 << direction) == 0
                                          && unit[21] == 0) {
                                       unit[21] = 8;
                                       unit[25] = direction << 2;
                                       int angle = direction << 5;
                                       unit[3] = sinTable[angle & 0xff] * (unit[34] & 0xff) >> 7;
                                       unit[4] = sinTable[angle + 64 & 0xff] * (unit[34] & 0xff) >> 7;
                                       ball[17] = sinTable[angle & 0xff] * 3;
                                       ball[18] = sinTable[angle + 64 & 0xff] * 3;
                                    }
                                 }
                              }
                              facingAngle = unit[25] << 3;
                              break;
                           case 12:
                              {
                                 int[] opponent = activePlayers[side ^ 1];
                                 int dx = unit[0] - opponent[0] >> 16;
                                 int dy = unit[1] - opponent[1] >> 16;
                                 int distSq = dx * dx + dy * dy;
                                 if (side == 0) {
                                    controlledIndex = unit[12];
                                    applyInput(unit, false);
                                    if (ballLoose) {
                                       int ballNextX = ball[0] + ball[3];
                                       int ballNextY = ball[1] + ball[4];
                                       int[] self = unit;
                                       int toX = ballNextX - self[0] >> 16;
                                       int toY = ballNextY - self[1] >> 16;
                                       int distance = isqrt(toX * toX + toY * toY);
                                       int angle;
                                       int turn;
                                       if ((turn = (((angle = angleRatio(toX, toY)) + 16 & 0xe0) >> 3) - self[25] & 0x1f)
                                             >= -8 && turn <= 8) {
                                          self[6] = distance * self[35] >> 8;
                                          self[3] = sinTable[angle] * (self[34] & 0xff) >> 7;
                                          self[4] = sinTable[angle + 64 & 0xff] * (self[34] & 0xff) >> 7;
                                          self[25] = (angle + 16 & 0xe0) >> 3;
                                       }
                                    } else {
                                       moveTo(unit, opponent[0], opponent[1]);
                                       unit[17] = 6;
                                    }
                                    if (unit[0] < -655360) {
                                       unit[0] = -655360;
                                    }
                                    if (unit[0] > 6946816) {
                                       unit[0] = 6946816;
                                    }
                                    if (unit[1] < -655360) {
                                       unit[1] = -655360;
                                    }
                                    if (unit[1] > 11141120) {
                                       unit[1] = 11141120;
                                    }
                                    if (distSq < 30 && !ballLoose) {
                                       tackleLocked = true;
                                    }
                                    if (tackleLocked) {
                                       unit[3] = opponent[3];
                                       unit[4] = opponent[4];
                                       // Holding fire runs the gauge, and releasing folds it to
                                       // 0-15 (phase 20 gives 12). Above 13 is a hard tackle (33
                                       // with hardTackle), above gaugeMax 7 wins the ball
                                       // outright, and anything lower is a tackle with
                                       // hardTackle false.
                                       if ((flags & 0x10) != 0) {
                                          if (chargeTicks == 0) {
                                             hardTackle = false;
                                             aimCycle = 0;
                                             gaugeStep = 3;
                                          }
                                          gaugeShown = true;
                                          if ((aimCycle += gaugeStep) >= 31) {
                                             aimCycle = 31;
                                             gaugeStep = -3;
                                          }
                                          if (aimCycle <= 0) {
                                             aimCycle = 0;
                                             gaugeStep = 3;
                                          }
                                          gaugeMax = 7;
                                          chargeTicks++;
                                          break;
                                       }
                                       if (chargeTicks != 0) {
                                          chargeTicks = 0;
                                          gaugeShown = false;
                                          int swing;
                                          if ((swing = aimCycle) > 15) {
                                             swing = 32 - swing;
                                          }
                                          if (swing > 13) {
                                             nextAction = 33;
                                             hardTackle = true;
                                          } else if (swing > gaugeMax) {
                                             opponent[14] = 0;
                                             activePlayers[side ^ 1][14] = 0;
                                             setPlayerAction(opponent, teams[side ^ 1], 0, 0, 23);
                                             ballLoose = failsToTakeBall(unit, side);
                                          } else {
                                             nextAction = 33;
                                             hardTackle = false;
                                          }
                                          tackleLocked = false;
                                       }
                                       break;
                                    }
                                    chargeTicks = 0;
                                    gaugeShown = false;
                                    break;
                                 }
                                 if (unit[24] > 0) {
                                    dy = -dy;
                                 }
                                 if (opponent[14] == 0) {
                                    nextAction = 20;
                                    break;
                                 }
                                 if (dy < 0) {
                                    nextAction = 21;
                                    break;
                                 }
                                 // More than 12 px away, with the carrier turned since the last
                                 // look ([20] holds its heading), the player re-aims. He leads by
                                 // 16 frames of the carrier's speed when its bit is set in
                                 // movingMask.
                                 if (distSq > 144 && unit[20] != opponent[25]) {
                                    int leadX;
                                    int leadY;
                                    if ((movingMask & opponent[7]) != 0) {
                                       leadX = opponent[0] + (opponent[3] << 4);
                                       leadY = opponent[1] + (opponent[4] << 4);
                                    } else {
                                       leadX = opponent[0];
                                       leadY = opponent[1];
                                    }
                                    unit[20] = opponent[25];
                                    moveTo(unit, leadX, leadY);
                                    break;
                                 }
                                 if (distSq < 49 && distSq > 25 && (nextRandom() & 0xff) < (unit[34] >> 8 & 0xff) >> 3) {
                                    nextAction = 33;
                                    break;
                                 }
                                 if (distSq < 9 && (nextRandom() & 0xff) < (unit[34] >> 8 & 0xff)) {
                                    opponent[14] = 0;
                                    setPlayerAction(opponent, teams[side ^ 1], 0, 0, 23);
                                 }
                                 break;
                              }
                           case 13:
                              {
                                 int[] opponent = activePlayers[side ^ 1];
                                 int dx = unit[0] - opponent[0] >> 16;
                                 int dy = unit[1] - opponent[1] >> 16;
                                 int distSq = dx * dx + dy * dy;
                                 if (unit[24] > 0) {
                                    dy = -dy;
                                 }
                                 if (dy >= 0 && opponent[14] != 0) {
                                    if (distSq < 9) {
                                       opponent[14] = 0;
                                       setPlayerAction(opponent, teams[side ^ 1], 0, 0, 23);
                                       ballLoose = failsToTakeBall(unit, side);
                                       repickNearest = true;
                                       break;
                                    }
                                    if (distSq > 144 && unit[20] != opponent[25]) {
                                       nextAction = 12;
                                    }
                                    break;
                                 }
                                 nextAction = 4;
                                 break;
                              }
                           case 15:
                              {
                                 int receiver;
                                 // pickReceiver returns a negative value until a receiver is chosen,
                                 // so the restart waits. Then the pass goes out, play resumes in
                                 // phase 4096, and control moves to the receiver.
                                 if ((receiver = pickReceiver(unit, side, 0)) >= 0) {
                                    unit[27] = receiver;
                                    unit[8] = 0;
                                    passTo(unit, side, 184, receiver);
                                    nextAction = 4;
                                    nearestTimer = -1;
                                    activePlayers[side] = players[side][unit[27]];
                                    matchPhase = 4096;
                                    focusPlayer = -1;
                                    if (side == 1) {
                                       repickNearest = true;
                                    }
                                 }
                                 break;
                              }
                           case 17:
                              {
                                 // With a CPU taker, pressing fire after restartCooldown places both
                                 // teams again and restarts this action. The next press then waits
                                 // 12 frames, and setPieceTimer restarts at 8.
                                 if (side == 1 && (flags & 0x10) != 0 && restartCooldown <= 0) {
                                    resetTeamPositions(teams[0]);
                                    resetTeamPositions(teams[1]);
                                    nextAction = 17;
                                    restartCooldown = 12;
                                    setPieceTimer = 8;
                                 }
                                 int receiver;
                                 if ((receiver = pickReceiver(unit, side, 12)) >= 0) {
                                    // chosenReceiver holds the chosen receiver for the next action,
                                    // which passes with power 192.
                                    chosenReceiver = receiver;
                                    focusPlayer = -1;
                                    nextAction = 18;
                                 }
                                 break;
                              }
                           case 19:
                              unit[27] = chosenReceiver;
                              passTo(unit, side, 192, chosenReceiver);
                              nearestTimer = -1;
                              activePlayers[side] = players[side][unit[27]];
                              nextAction = 4;
                              if (side == 1) {
                                 repickNearest = true;
                              }
                              matchPhase = 4096;
                              break;
                           case 20:
                              {
                                 int dx = unit[0] - ball[0] >> 16;
                                 int dy = unit[1] - ball[1] >> 16;
                                 int distSq = dx * dx + dy * dy;
                                 if (!ballLoose) {
                                    if (unit[24] > 0) {
                                       dy = -dy;
                                    }
                                    if (side == activeSide) {
                                       nextAction = 4;
                                       break;
                                    }
                                    if (dy > 0) {
                                       nextAction = 12;
                                       break;
                                    }
                                    nextAction = 21;
                                    break;
                                 }
                                 if (distSq > 9) {
                                    if (unit[21]-- <= 0 || distSq > unit[20]) {
                                       moveTo(unit, ball[0] + (ball[3] << 2), ball[1] + (ball[4] << 2));
                                       unit[21] = 8;
                                    }
                                    unit[20] = distSq;
                                 }
                                 break;
                              }
                           case 21:
                              {
                                 Object spare = null;
                                 int[] opponent = activePlayers[side ^ 1];
                                 int dx = unit[0] - opponent[0] >> 16;
                                 int dy = unit[1] - opponent[1] >> 16;
                                 int distSq = dx * dx + dy * dy;
                                 if (ballLoose) {
                                    nextAction = 20;
                                    break;
                                 }
                                 if (unit[24] > 0) {
                                    dy = -dy;
                                 }
                                 if (side == activeSide) {
                                    nextAction = 4;
                                 } else if (dy > 0) {
                                    nextAction = 12;
                                 } else {
                                    // Action 21 closes on the carrier from behind. Within 3 px, a
                                    // carrier whose bit is clear in movingMask loses the ball at
                                    // once. Otherwise a random byte under 32, plus 32 per point of
                                    // [8] the chasing side trails by, starts a tackle; one point
                                    // down gives 64 in 256.
                                    if (unit[21]-- <= 0 || distSq > unit[20]) {
                                       moveTo(unit, opponent[0], opponent[1]);
                                       unit[21] = 8;
                                    }
                                    if (distSq < 9) {
                                       int goalLead;
                                       if ((goalLead = teams[side ^ 1][8] - teams[side][8]) < 0) {
                                          goalLead = 0;
                                       }
                                       int tackleChance = (goalLead << 5) + 32;
                                       if ((movingMask & opponent[7]) == 0) {
                                          opponent[14] = 0;
                                          setPlayerAction(opponent, teams[side ^ 1], 0, 0, 23);
                                          ballLoose = failsToTakeBall(unit, side);
                                          repickNearest = true;
                                       } else if ((nextRandom() & 0xff) < tackleChance) {
                                          nextAction = 33;
                                       }
                                    }
                                 }
                                 unit[20] = distSq;
                                 break;
                              }
                           case 26:
                              {
                                 int receiver;
                                 if ((receiver = pickReceiver(unit, side, 20)) >= 0) {
                                    int[] mate = players[side][receiver];
                                    int dx = unit[0] - mate[0] >> 16;
                                    int dy = unit[1] - mate[1] >> 16;
                                    if (dx * dx + dy * dy < 225) {
                                       unit[27] = receiver;
                                       passTo(unit, side, 192, receiver);
                                       nearestTimer = -1;
                                    } else {
                                       unit[28] = receiver;
                                       passTo(unit, side, -1, receiver);
                                    }
                                    activePlayers[side] = players[side][receiver];
                                    nextAction = 4;
                                    matchPhase = 4096;
                                    focusPlayer = -1;
                                    if (side == 1) {
                                       repickNearest = true;
                                    }
                                 }
                                 break;
                              }
                           case 28:
                              {
                                 if (side == 1 && (flags & 0x10) != 0 && restartCooldown <= 0) {
                                    resetTeamPositions(teams[0]);
                                    resetTeamPositions(teams[1]);
                                    nextAction = 28;
                                    restartCooldown = 12;
                                    setPieceTimer = 8;
                                 }
                                 int receiver;
                                 if ((receiver = pickReceiver(unit, side, 12)) >= 0) {
                                    chosenReceiver = receiver;
                                    focusPlayer = -1;
                                    nextAction = 19;
                                 }
                              }
                              // falls through: the ball stays at the taker's feet
                           case 27:
                              {
                                 int angle = unit[25] << 3;
                                 ball[0] = unit[0] + (sinTable[angle] << 1);
                                 ball[1] = unit[1] + (sinTable[angle + 64 & 0xff] << 1);
                                 ball[2] = 0;
                                 break;
                              }
                           case 30:
                              {
                                 int receiver;
                                 if ((receiver = pickReceiver(unit, side, 20)) >= 0) {
                                    eventName = unit[33];
                                    currentDir = (byte) (lastShooter = unit[12]);
                                    int depth;
                                    if (unit[18] == 0) {
                                       depth = unit[1] >> 16;
                                    } else {
                                       depth = 160 - (unit[1] >> 16);
                                    }
                                    if (side == 1 && (nextRandom() & 0xff) < 196 && depth < 53) {
                                       shoot(unit, side, ((nextRandom() & 1) << 4) - 6, false);
                                    } else {
                                       unit[27] = receiver;
                                       passTo(unit, side, 184, receiver);
                                       activePlayers[side] = players[side][unit[27]];
                                    }
                                    nextAction = 4;
                                    matchPhase = 4096;
                                    focusPlayer = -1;
                                    nearestTimer = -1;
                                    if (side == 1) {
                                       repickNearest = true;
                                    }
                                 }
                                 break;
                              }
                           case 32:
                              if (!isSelecting) {
                                 int shootNow = 0;
                                 if (side == 0) {
                                    shotCharging = true;
                                    if ((flags & 0x10) != 0) {
                                       controlledIndex = unit[12];
                                       if (chargeTicks == 0) {
                                          aimCycle = 0;
                                          gaugeStep = 3;
                                       }
                                       if ((aimCycle += gaugeStep) >= 31) {
                                          aimCycle = 31;
                                          gaugeStep = -3;
                                       }
                                       if (aimCycle <= 0) {
                                          aimCycle = 0;
                                          gaugeStep = 3;
                                       }
                                       chargeTicks++;
                                    } else if (chargeTicks != 0) {
                                       chargeTicks = 0;
                                       shotReleased = true;
                                       controlledIndex = unit[12];
                                       shootNow = 1;
                                       shotPower = 35;
                                    }
                                    lastTickMillis = 36;
                                 } else if (teams[0][5] + teams[1][5] >= 22) {
                                    shootNow = 1;
                                 }
                                 if (shootOut && side == 1 && lastTickMillis-- <= 0) {
                                    shootNow = 1;
                                 }
                                 if (shootNow == 1) {
                                    eventName = unit[33];
                                    currentDir = (byte) (lastShooter = unit[12]);
                                    if (side == 1) {
                                       // CPU shot spread: shotAim is -15 to 16, chipShot is
                                       // 0, 2, 4 or 6, and shotPower is 48 or 57 (70 * 178 >> 8 or
                                       // 70 * 210 >> 8).
                                       shotAim = (nextRandom() & 0x3f) - 31 >> 1;
                                       chipShot = nextRandom() & 6;
                                       shotPower = 70 * ((nextRandom() & 0x20) + 178) >> 8;
                                    }
                                    shoot(unit, side, 1, false);
                                    nextAction = 4;
                                    if (matchPhase == 524288) {
                                       lastTickMillis = 72;
                                       matchPhase = 1048576;
                                       break;
                                    }
                                    matchPhase = 4096;
                                 }
                              }
                              break;
                           case 33:
                              {
                                 int dx = unit[0] - ball[0] >> 16;
                                 int dy = unit[1] - ball[1] >> 16;
                                 if (dx * dx + dy * dy >= 6 && (side != 0 || !hardTackle) || activePlayers[side ^ 1][14] != 1) {
                                    break;
                                 }
                                 // A CPU tackle is clean 153 times in 256 (a random byte over
                                 // 102); a human one is clean only with hardTackle. A clean
                                 // tackle sends the loser to action 34.
                                 if (side == 1 && (nextRandom() & 0xff) > 102 || side == 0 && hardTackle) {
                                    activePlayers[side ^ 1][14] = 0;
                                    setPlayerAction(activePlayers[side ^ 1], teams[side ^ 1], 0, 0, 34);
                                    ballLoose = failsToTakeBall(unit, side);
                                    if (side == 1) {
                                       repickNearest = true;
                                    }
                                    break;
                                 }
                                 // foul: set up the free kick or penalty
                                 int possession = activeSide;
                                 int[] fouler = unit;
                                 int foulSide = possession;
                                 stopSound();
                                 TournamentCanvas.matchStats[8 + (foulSide ^ 1)]++;
                                 resetBall();
                                 activeSide = foulSide;
                                 int ballOffsetX = (ball[0] >> 16) - 48;
                                 int ballDepth = ball[1] >> 16;
                                 if (teams[foulSide][6] == 1) {
                                    ballDepth = 160 - ballDepth;
                                 }
                                 playSound(0);
                                 ball[2] = 0;
                                 ball[5] = ball[4] = ball[3] = 0;
                                 int nextPhase;
                                 int nextCommand;
                                 if (ballDepth < 26 && ballOffsetX > -25 && ballOffsetX < 25) {
                                    lastTickMillis = 18;
                                    ball[0] = 3014656;
                                    if (teams[foulSide][6] == 0) {
                                       ball[1] = 1114112;
                                    } else {
                                       ball[1] = 9502720;
                                    }
                                    ball[6] = ball[0];
                                    ball[7] = ball[1];
                                    ball[2] = 0;
                                    nextPhase = 1024;
                                    nextCommand = 12;
                                 } else {
                                    nextPhase = 131072;
                                    nextCommand = 11;
                                 }
                                 int roll = nextRandom() & 0xff;
                                 int foulerIndex = fouler[12];
                                 // 200 times in 256, [32] is raised, with 3 stored as 4; the roll
                                 // is skipped for a fouler at index 9 or 10 who already has a
                                 // mark. The real restart is then parked in
                                 // pendingSteps/pendingArg, and phase 256 runs first, or 512 when
                                 // [32] is now 2 or 4. Phase 512 also removes the fouler through
                                 // sentOffSide/sentOffPlayer when its countdown ends.
                                 if (roll < 200 && (foulerIndex < 9 || fouler[32] == 0)) {
                                    lastTickMillis = 36;
                                    lastAnimIndex = 0;
                                    ball[6] = ball[0];
                                    ball[7] = ball[1];
                                    eventName = fouler[33];
                                    fouler[32]++;
                                    if (fouler[32] == 3) {
                                       fouler[32] = 4;
                                    }
                                    pendingSteps = nextPhase;
                                    pendingArg = nextCommand;
                                    if (fouler[32] != 4 && fouler[32] != 2) {
                                       nextPhase = 256;
                                       nextCommand = 4;
                                    } else {
                                       sentOffPlayer = fouler[12];
                                       sentOffSide = foulSide ^ 1;
                                       nextPhase = 512;
                                       nextCommand = 13;
                                    }
                                 }
                                 matchPhase = nextPhase;
                                 ball[9] = (ball[0] >> 16) * 192 / 96 >> 3;
                                 ball[10] = (ball[1] >> 16 << 8) / 160 >> 3;
                                 setTeamState(teams[0], nextCommand, false);
                                 setTeamState(teams[1], nextCommand, false);
                                 break;
                              }
                           default:
                              break;
                        }
                        if (nextAction != -1) {
                           setPlayerAction(unit, teams[side], 0, 0, nextAction);
                        }
                     }
                     int[] carrier;
                     if ((carrier = activePlayers[activeSide])[14] == 1) {
                        if (carrier[25] > 4 && carrier[25] < 16) {
                           ball[15] = 2;
                        } else {
                           ball[15] = -2;
                        }
                     } else {
                        ball[15] = 0;
                     }
                     int openScore = openness;
                     int aimAngle = facingAngle;
                     int markIndex = markedUnit;
                     int nearFoeAhead = -1;
                     int nearFoeBehind = -1;
                     int nearestMate = -1;
                     int aheadDist = 40000;
                     int behindDist = 40000;
                     int minFoeDist = 40000;
                     int mateDist = 40000;
                     int ballPosX = ball[0];
                     int ballPosY = ball[1];
                     int bestLongScore = 0;
                     int bestShortScore = 0;
                     if (markIndex >= 0) {
                        activePlayers[activeSide][27] = -1;
                        activePlayers[activeSide][26] = -1;
                     }
                     // occupancy grid, pass candidates and pressure around the ball
                     for (int index = 10; index >= 1; index--) {
                        for (int team = 0; team < 2; team++) {
                           int[] piece;
                           if ((piece = players[team][index])[32] < 3) {
                              if (piece[10] == 36 && matchPhase == 4096) {
                                 setPlayerAction(piece, teams[team], 0, 0, 4);
                              }
                              int px = piece[0];
                              int py = piece[1];
                              int oldCell;
                              if ((oldCell = bounds[team][index]) >= 0) {
                                 bufferPair[team][oldCell]--;
                              }
                              int cell;
                              if (px >= 0 && py >= 0) {
                                 if ((cell = (py >> 19 << 4) + (px >> 19)) >= 384) {
                                    cell = 383;
                                 }
                                 bufferPair[team][cell]++;
                              } else {
                                 cell = -1;
                              }
                              bounds[team][index] = cell;
                              int relX = px - ballPosX >> 16;
                              int relY = py - ballPosY >> 16;
                              int distSq;
                              int distSqCopy = distSq = relX * relX + relY * relY;
                              if (team == activeSide) {
                                 if (markIndex >= 0) {
                                    if (activePlayers[team][12] != index) {
                                       int depth;
                                       if (piece[18] == 0) {
                                          depth = piece[1] >> 16;
                                       } else {
                                          depth = 160 - (piece[1] >> 16);
                                       }
                                       if (depth < 35) {
                                          int lateral;
                                          if ((lateral = (piece[0] >> 16) - 48) < 0) {
                                             lateral = -lateral;
                                          }
                                          if (lateral < 35) {
                                             if (distSqCopy > 1000) {
                                                activePlayers[team][28] = index;
                                             } else {
                                                activePlayers[team][27] = index;
                                             }
                                          }
                                       }
                                       int bearing;
                                       int angleDiff;
                                       if ((angleDiff = (bearing = angleRatio(relX, relY)) - aimAngle) < 0) {
                                          angleDiff = -angleDiff;
                                       }
                                       if (angleDiff > 128) {
                                          angleDiff = 256 - angleDiff;
                                       }
                                       if (angleDiff <= 64) {
                                          int sector = bearing + 4 >> 3 & 0x1f;
                                          int score = 128 - angleDiff;
                                          if (team == 0) {
                                             if (boardFlags[sector] == 0 && boardFlags[sector + 1 & 0x1f] == 0
                                                   && boardFlags[sector - 1 & 0x1f] == 0) {
                                                score += 20;
                                             }
                                             if (distSqCopy < 1600) {
                                                if (score > bestShortScore) {
                                                   bestShortScore = score;
                                                   activePlayers[team][27] = index;
                                                }
                                             } else if (score > bestLongScore && piece[0] > 0 && piece[1] > 0) {
                                                bestLongScore = score;
                                                activePlayers[team][26] = index;
                                             }
                                          } else {
                                             int cellCol = (piece[0] >> 16) - 4 >> 3;
                                             int cellLine = (piece[1] >> 16) - 4 >> 3;
                                             if (cellCol >= 0 && cellLine >= 0) {
                                                int cellIndex = (cellLine << 4) + cellCol;
                                                int rival = team ^ 1;
                                                if (4 - (bufferPair[rival][cellIndex] + bufferPair[rival][cellIndex + 1]
                                                      + bufferPair[rival][cellIndex + 16] + bufferPair[rival][cellIndex + 17]) << 6
                                                      > openScore && boardFlags[sector] == 0
                                                      && boardFlags[sector + 1 & 0x1f] == 0
                                                      && boardFlags[sector - 1 & 0x1f] == 0) {
                                                   if (distSqCopy < 2500) {
                                                      if (score > bestShortScore) {
                                                         bestShortScore = score;
                                                         activePlayers[team][27] = index;
                                                      }
                                                   } else if (score > bestLongScore) {
                                                      bestLongScore = score;
                                                      activePlayers[team][26] = index;
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 } else if (index != 0 && piece[22] == 0 && distSq < mateDist) {
                                    mateDist = distSq;
                                    nearestMate = index;
                                 }
                              } else {
                                 if (distSq < minFoeDist) {
                                    minFoeDist = distSq;
                                 }
                                 if (index != 0 && piece[22] == 0) {
                                    if (relY * piece[24] < 0) {
                                       if (distSq < aheadDist) {
                                          aheadDist = distSq;
                                          nearFoeAhead = index;
                                       }
                                    } else if (distSq < behindDist) {
                                       behindDist = distSq;
                                       nearFoeBehind = index;
                                    }
                                 }
                                 int prevZone;
                                 if ((prevZone = cooldowns[index]) >= 0) {
                                    cooldowns[index] = -1;
                                    bonus -= slotWeights[prevZone];
                                    animData[prevZone]--;
                                 }
                                 int prevSector;
                                 if ((prevSector = pieceSide[index]) >= 0) {
                                    pieceSide[index] = -1;
                                    boardFlags[prevSector]--;
                                 }
                                 if (distSq < 900) {
                                    int sector = angleRatio(relX, relY) + 4 >> 3 & 0x1f;
                                    boardFlags[sector]++;
                                    pieceSide[index] = sector;
                                    if (distSq < 144) {
                                       int zone = relX + 2 >> 2 & 7;
                                       bonus += slotWeights[zone];
                                       animData[zone]++;
                                       cooldowns[index] = zone;
                                    }
                                 }
                              }
                           }
                        }
                     }
                     if (matchPhase == 4096) {
                        int action;
                        int target;
                        if (ballLoose) {
                           action = 20;
                           if (aheadDist < behindDist) {
                              target = nearFoeAhead;
                           } else {
                              target = nearFoeBehind;
                           }
                           if (ball[12] == 0) {
                              giveControl(activeSide, nearestMate, 20);
                           }
                        } else {
                           if (activePlayers[activeSide][18] == 0) {
                              action = activePlayers[activeSide][1] >> 16;
                           } else {
                              action = 160 - (activePlayers[activeSide][1] >> 16);
                           }
                           target = -1;
                           if (action < 40) {
                              target = nearFoeAhead;
                              action = 12;
                           }
                           if (target == -1) {
                              if (behindDist < aheadDist >> 2) {
                                 action = 21;
                                 target = nearFoeBehind;
                              } else {
                                 action = 12;
                                 target = nearFoeAhead;
                              }
                           }
                        }
                        if (activeSide == 0) {
                           giveControl(activeSide ^ 1, target, action);
                        }
                     }
                     activePlayers[activeSide][19] = minFoeDist;
                     if (matchPhase == 4096 || matchPhase == 8192) {
                        minute = ((int) System.currentTimeMillis() - clockOffset) / timeScale;
                        int halfLength;
                        if (extraTime == 0) {
                           halfLength = 45;
                        } else {
                           halfLength = 105;
                        }
                        int canEnd;
                        // The period cannot end while the ball is past y 120 for one side or
                        // before y 40 for the other; the sides swap when half is 1.
                        // currentDir 0 also keeps it open.
                        if (half == 0) {
                           canEnd = activeSide == 0 && (ball[1] >> 16) - 120 > 0 || activeSide == 1 && (ball[1] >> 16) - 40 < 0 ? 0
                                 : 1;
                        } else {
                           canEnd = activeSide == 1 && (ball[1] >> 16) - 120 > 0 || activeSide == 0 && (ball[1] >> 16) - 40 < 0 ? 0
                                 : 1;
                        }
                        if (currentDir == 0) {
                           canEnd = 0;
                        }
                        if (minute > halfLength) {
                           minute = halfLength;
                        }
                        // Reaching halfLength (45, or 105 when extraTime is not 0) ends the
                        // period. Both teams run command 5, and phase 16 shows the result for 72
                        // frames.
                        if (minute >= halfLength && canEnd != 0) {
                           minute = halfLength;
                           playSound(1);
                           flags = 0;
                           stopSound();
                           lastTickMillis = 72;
                           setTeamState(teams[0], 5, false);
                           setTeamState(teams[1], 5, false);
                           matchPhase = 16;
                        }
                     }
                     // After a shoot-out kick's 72 frames, the kick's slot in kickResults changes from
                     // -1 to 0. Slots 0-8 serve kicks 1-9, then slot 8 or 9 by parity. Play then
                     // goes to phase 2048 with 36 frames.
                     if (matchPhase == 1048576 && --lastTickMillis < 0) {
                        if (shootOutKicks >= 1) {
                           if (shootOutKicks < 10 && kickResults[shootOutKicks - 1] == -1) {
                              kickResults[shootOutKicks - 1] = 0;
                              playSound(0);
                           } else if (kickResults[8 + (shootOutKicks - 1 & 1)] == -1) {
                              kickResults[8 + (shootOutKicks - 1 & 1)] = 0;
                              playSound(0);
                           }
                        }
                        lastTickMillis = 36;
                        matchPhase = 2048;
                     }
                  }
                  int ballStartX = ball[0];
                  int ballStartY = ball[1];
                  int moveMask = movingMask;
                  for (int index = 10; index >= 0; index--) {
                     for (int team = 0; team < 2; team++) {
                        int[] piece;
                        if ((piece = players[team][index])[32] < 4 && matchPhase != 2) {
                           int posX = piece[0] >> 16;
                           int posY = piece[1] >> 16;
                           if (posX < -50 || posX > 146 || posY < -50 || posY > 210) {
                              moveMask >>= 1;
                              continue;
                           }
                        }
                        if (piece[22] > 0 && --piece[22] <= 0) {
                           setPlayerAction(piece, teams[team], 0, 0, piece[11]);
                        }
                        if ((moveMask & 1) != 0) {
                           piece[0] += piece[3];
                           piece[1] += piece[4];
                        }
                        if (piece[5] != 0 || piece[2] != 0) {
                           int oldLift = piece[5];
                           piece[2] += piece[5];
                           if (piece[2] < 0) {
                              piece[2] = 0;
                              piece[5] = 0;
                           }
                           piece[5] -= 8;
                           if (oldLift == piece[5]) {
                              piece[5] = 0;
                           }
                        }
                        // A dribbling player (action 10) carries the ball half of ball[17]
                        // and [18] ahead.
                        if (piece[10] == 10) {
                           ball[0] = piece[0] + (ball[17] >> 1);
                           ball[1] = piece[1] + (ball[18] >> 1);
                           ball[2] = 0;
                        }
                        // a free ball within reach is taken by this player
                        if (ballLoose) {
                           int dx = piece[0] - ballStartX;
                           int dy = piece[1] - ballStartY;
                           int reachX = piece[10] != 33 && (piece[10] < 39 || piece[10] > 42) ? 1024 : 1280;
                           int reachY = piece[12] == 0 ? 150 : 350;
                           if (shootOut) {
                              reachY = 350;
                              if (piece[12] == 0 && (piece[10] == 5 || piece[10] == 4 || piece[10] == 49)) {
                                 reachY = 200;
                                 reachX = 512;
                              } else if (piece[12] != 0) {
                                 reachY = -500;
                              }
                           }
                           int rangeX = reachX << 8;
                           int rangeY = reachY << 8;
                           if (dx >= -rangeX && dx <= rangeX && dy >= -rangeY && dy < rangeY) {
                              int height;
                              if (index == 0) {
                                 height = piece[2] + 393216 & 0x3fffffff;
                              } else {
                                 height = (sinTable[piece[2]] << 1) + 196608;
                              }
                              if (collisionsEnabled && piece[7] != lastKickerBit && ball[2] <= height
                                    && (piece[22] == 0 || piece[10] == 9 || piece[12] == 0)) {
                                 // A [12] 0 piece taking the ball from the other side adds to
                                 // stats[4 + ...]. In phases 2048 and 1048576 only index 0 goes
                                 // on. A ball still held after the catch stops, and ballOutOfPlay(1)
                                 // runs unless the phase is 32.
                                 if (piece[12] == 0) {
                                    if (ball[2] >= 0) {
                                       if (piece[10] != 39 && piece[10] != 40 && piece[10] != 41 && piece[10] != 42) {
                                          setPlayerAction(piece, teams[team], 0, 0, 4);
                                       }
                                       if (activeSide != team) {
                                          TournamentCanvas.matchStats[4 + (team ^ 1)]++;
                                       }
                                       piece[20] = 0;
                                       if (index != 0 && (matchPhase & 0x100800) != 0) {
                                          break;
                                       }
                                       if (!(ballLoose = failsToTakeBall(piece, team)) && (matchPhase & 0x100800) != 0) {
                                          ball[5] = ball[4] = ball[3] = 0;
                                       }
                                       if (!ballLoose && (matchPhase & 0x100800) != 0 && matchPhase != 32) {
                                          ballOutOfPlay(1);
                                       }
                                    }
                                 } else {
                                    int previousSide = activeSide;
                                    if (!(ballLoose = failsToTakeBall(piece, team)) && activeSide == 1 && previousSide == 0) {
                                       repickNearest = true;
                                    }
                                 }
                              }
                           }
                        }
                        moveMask >>= 1;
                     }
                  }
                  Graphics screen = graphics;
                  if (lowMemory) {
                     screen.translate(0, 16);
                  }
                  int focusX;
                  int focusY;
                  if (matchPhase >= 4096) {
                     focusX = ball[0];
                     int baseY = ball[1];
                     if (matchPhase == 262144) {
                        if (teams[activeSide][6] == 1) {
                           cameraOffset = 1048576;
                        } else {
                           cameraOffset = -1048576;
                        }
                     } else if (teams[activeSide][6] == 1) {
                        cameraOffset = 393216;
                     } else {
                        cameraOffset = -393216;
                     }
                     // 0x13e000 covers 8192 to 131072 and 1048576. With the human side in
                     // possession in those phases, the camera follows focusPlayer once setPieceTimer
                     // reaches 18.
                     if ((matchPhase & 0x13e000) != 0 && activeSide == 0 && focusPlayer != -1 && setPieceTimer >= 18) {
                        focusX = players[0][focusPlayer][0];
                        baseY = players[0][focusPlayer][1];
                     }
                     if (activePlayers[0][10] == 9) {
                        if (activePlayers[0][1] >> 16 < 80) {
                           if (ball[1] >> 16 > activePlayers[0][1] >> 16) {
                              focusX = activePlayers[0][0];
                              baseY = activePlayers[0][1];
                           }
                        } else if (ball[1] >> 16 < activePlayers[0][1] >> 16) {
                           focusX = activePlayers[0][0];
                           baseY = activePlayers[0][1];
                        }
                     }
                     focusY = baseY + cameraOffset;
                  } else {
                     focusX = ball[6];
                     focusY = ball[7] + cameraOffset;
                     int[] followed = players[activeSide][10];
                     // Phase 32 handles a ball out of play after its countdown. outEdge 1 swaps
                     // possession and restarts with command 7 (phase 16384), capping a restored
                     // height over 3 px. Other outcomes restart at a line, mirrored when the
                     // outcome is 2. In a shoot-out every outcome goes on to the next kick.
                     if (matchPhase == 32) {
                        followed = null;
                        if (--lastTickMillis < 0) {
                           int outcome = outEdge;
                           ball[5] = ball[4] = ball[3] = 0;
                           if (!shootOut) {
                              System.arraycopy(ball, 6, ball, 0, 3);
                           }
                           int previousSide = activeSide;
                           if (outcome == 1) {
                              if (shootOut) {
                                 keeperGuess = -1;
                                 lastTickMillis = 18;
                                 matchPhase = 2048;
                              } else {
                                 activeSide = previousSide ^ 1;
                                 setTeamState(teams[0], 7, false);
                                 setTeamState(teams[1], 7, false);
                                 matchPhase = 16384;
                                 if (ball[8] > 196608) {
                                    ball[2] = 196608;
                                 }
                              }
                           } else {
                              int outSide;
                              if (outcome == 2) {
                                 outSide = 1;
                              } else {
                                 outSide = 0;
                              }
                              int newSide;
                              activeSide = newSide = outSide ^ teams[0][6];
                              int offsetX = (ball[0] >> 16) - 48;
                              int restartX;
                              int restartY;
                              int restartRow;
                              if (newSide == previousSide) {
                                 playSound(0);
                                 activeSide = newSide ^ 1;
                                 if (offsetX < 0) {
                                    restartX = 0;
                                 } else {
                                    restartX = 94;
                                 }
                                 restartY = 159;
                                 restartRow = 28;
                              } else {
                                 restartRow = 16;
                                 restartX = 48;
                                 restartY = 153;
                              }
                              if (outcome == 2) {
                                 restartY = 160 - restartY;
                                 restartRow = 32 - restartRow;
                              }
                              if (shootOut) {
                                 keeperGuess = -1;
                                 lastTickMillis = 18;
                                 matchPhase = 2048;
                              } else {
                                 ball[0] = restartX << 16;
                                 ball[1] = restartY << 16;
                                 ball[2] = 0;
                                 ball[9] = 12;
                                 ball[10] = restartRow;
                                 if (newSide == previousSide) {
                                    TournamentCanvas.matchStats[6 + (newSide ^ 1)]++;
                                    setTeamState(teams[0], 9, false);
                                    setTeamState(teams[1], 9, false);
                                    matchPhase = 65536;
                                 } else {
                                    setTeamState(teams[0], 8, false);
                                    setTeamState(teams[1], 8, false);
                                    matchPhase = 32768;
                                 }
                              }
                           }
                        }
                     } else if (matchPhase == 2) {
                        if (!initialized) {
                           followed = null;
                           focusX = ball[0];
                           focusY = ball[1];
                        }
                        if (flags != 0) {
                           resetTeamPositions(teams[0]);
                           resetTeamPositions(teams[1]);
                           int unitX = players[activeSide][10][0];
                           int unitY = players[activeSide][10][1];
                           cameraX = (unitX + unitY >> 14) + 64;
                           cameraY = (unitX - unitY >> 16) + 176;
                        }
                        if (teams[0][5] == 11 && teams[1][5] == 11) {
                           lastTickMillis = 10;
                           matchPhase = 4;
                        }
                     } else if (matchPhase == 4) {
                        if (--lastTickMillis < 0) {
                           initialized = false;
                           setTeamState(teams[0], 2, false);
                           setTeamState(teams[1], 2, false);
                           matchPhase = 4096;
                           edgesArmed = 0;
                           playSound(0);
                        }
                     } else if (matchPhase == 64) {
                        followed = players[activeSide ^ 1][lastShooter];
                        if (--lastTickMillis < 0) {
                           matchPhase = 128;
                        }
                     } else if (matchPhase == 128) {
                        if (--lastTickMillis < 0) {
                           ball[0] = 3145728;
                           ball[1] = 5242880;
                           ball[2] = 0;
                           ball[3] = 0;
                           ball[4] = 0;
                           ball[5] = 0;
                           // Phase 128 resets the ball to (48, 80). With extraTime over 1 and the
                           // [8] values different it ends like a period (phase 16); otherwise it
                           // goes back to the kick-off setup (phase 2).
                           if (extraTime > 1 && teams[0][8] != teams[1][8]) {
                              playSound(1);
                              flags = 0;
                              lastTickMillis = 72;
                              setTeamState(teams[0], 5, false);
                              setTeamState(teams[1], 5, false);
                              matchPhase = 16;
                           } else {
                              setTeamState(teams[0], 1, false);
                              setTeamState(teams[1], 1, false);
                              matchPhase = 2;
                           }
                        }
                     } else if (matchPhase == 16) {
                        // Phase 16 ends after 72 frames, or after 19 frames (below 54) on a key
                        // press. A level [8] with extraTime 1 and half 1 leads to the
                        // shoot-out below, unless mode is 2 with stage at most 2; otherwise the
                        // game leaves to state 6 or 7.
                        if (--lastTickMillis < 0 || lastTickMillis < 54 && flags != 0) {
                           if (extraTime != 1 || half != 1 || teams[0][8] != teams[1][8]
                                 || mode == 2 && (mode != 2 || TournamentCanvas.matchDay <= 2)) {
                              if (half == 1 && (mode != 2 || mode == 2 && (teams[0][8] != teams[1][8] || TournamentCanvas.matchDay < 3))) {
                                 setState(7);
                                 return;
                              }
                              setState(6);
                              return;
                           }
                           // drawn match: penalty shoot-out
                           lastTickMillis = 0;
                           shootOutKicks = 0;
                           for (int slot = 0; slot < 10; slot++) {
                              kickResults[slot] = -1;
                           }
                           shootOut = true;
                           keeperGuess = -1;
                           nextTaker[1] = nextTaker[0] = 10;
                           matchPhase = 2048;
                        }
                     } else if ((matchPhase & 0x300) != 0) {
                        followed = null;
                        if (--lastTickMillis < 0) {
                           if (matchPhase == 512) {
                              players[sentOffSide][sentOffPlayer][32] = 4;
                           }
                           setTeamState(teams[0], pendingArg, false);
                           setTeamState(teams[1], pendingArg, false);
                           matchPhase = pendingSteps;
                        }
                     } else if (matchPhase == 1024) {
                        followed = null;
                        if (--lastTickMillis < 0) {
                           matchPhase = 262144;
                        }
                     } else if (matchPhase == 2048 && --lastTickMillis < 0) {
                        // Shoot-out decision, with kicks alternating by shootOutKicks parity. After 10
                        // kicks the contest ends on an even count with [8] different. Before that
                        // it ends when a lead exceeds about half the kicks left; at shootOutKicks 6
                        // that is a lead over (10 - 6 + 1) >> 1 = 2.
                        if ((activeSide = shootOutKicks & 1) == 0 && shootOutKicks >= 10 && teams[0][8] != teams[1][8] || shootOutKicks < 10 && (teams[activeSide ^ 1][8]
                              - teams[activeSide][8] > 10 - shootOutKicks + 1 >> 1
                              || teams[activeSide][8] - teams[activeSide ^ 1][8] > 10 - (shootOutKicks + 1) + 1 >> 1)) {
                           flags = 0;
                           lastTickMillis = 72;
                           matchPhase = 16;
                           setState(7);
                           return;
                        }
                        if (shootOutKicks > 1) {
                           int next = nextTaker[activeSide];
                           do {
                              if (--next < 0) {
                                 next = 10;
                              }
                           } while (players[activeSide][next][32] == 4);
                           nextTaker[activeSide] = next;
                        }
                        ball[14] = 0;
                        // Beyond 10 kicks, every odd count shifts kickResults two slots left and clears
                        // the last two, so only the latest ten stay.
                        if (++shootOutKicks > 10 && (shootOutKicks & 1) == 1) {
                           System.arraycopy(kickResults, 2, kickResults, 0, 8);
                           kickResults[9] = kickResults[8] = -1;
                        }
                        edgesArmed = 1;
                        teams[1][6] = activeSide;
                        teams[0][6] = activeSide ^ 1;
                        ball[0] = 3014656;
                        ball[1] = 9502720;
                        chipShot = 0;
                        shotAim = 0;
                        ball[2] = 0;
                        ball[5] = ball[4] = ball[3] = 0;
                        setTeamState(teams[0], 14, false);
                        setTeamState(teams[1], 14, false);
                        players[activeSide][0][1] = 110;
                        matchPhase = 524288;
                     }
                     if (followed != null) {
                        focusX = followed[0];
                        focusY = followed[1];
                     }
                  }
                  if (matchPhase == 4096) {
                     TournamentCanvas.matchStats[12 + activeSide]++;
                     collisionsEnabled = true;
                  } else if ((matchPhase & 0x100800) != 0) {
                     collisionsEnabled = true;
                  } else {
                     collisionsEnabled = false;
                  }
                  if (shootOut) {
                     focusX = 3145728;
                     focusY = 10158080;
                  } else if (matchPhase == 262144) {
                     focusX = 3145728;
                     if (teams[activeSide][6] == 0) {
                        focusY = 327680;
                     } else {
                        focusY = 10158080;
                     }
                  }
                  if (focusX < 0) {
                     focusX = 0;
                  }
                  // camera eases towards the isometric position of the focus point
                  int camX = focusX;
                  int camY = focusY;
                  int isoX = (camX + camY >> 14) + 64;
                  int isoY = (camX - camY >> 16) + 176;
                  if (cameraX == 1073741824) {
                     cameraX = isoX;
                     cameraY = isoY;
                  }
                  int stepX = isoX - cameraX;
                  int stepY = isoY - cameraY;
                  if (stepX * stepX + stepY * stepY <= 4225) {
                     stepX >>= 1;
                     stepY >>= 1;
                  }
                  if (stepX > 8) {
                     stepX = 8;
                  }
                  if (stepY > 8) {
                     stepY = 8;
                  }
                  if (stepX < -8) {
                     stepX = -8;
                  }
                  if (stepY < -8) {
                     stepY = -8;
                  }
                  int viewX = cameraX += stepX;
                  int viewY = cameraY += stepY;
                  if (lowMemory) {
                     viewX -= 64;
                     viewY -= 48;
                  } else {
                     viewX -= 64;
                     viewY -= 64;
                  }
                  if (viewX < 48) {
                     viewX = 48;
                  }
                  if (viewX >= 976) {
                     viewX = 975;
                  }
                  if (viewY < 0) {
                     viewY = 0;
                  }
                  if (viewY >= 160) {
                     viewY = 159;
                  }
                  Graphics pitch = screen;
                  int originY = viewY;
                  int originX = viewX;
                  pitch.setColor(8977408);
                  pitch.setClip(0, 0, 128, 128);
                  pitch.fillRect(0, 0, 128, 128);
                  pitch.setColor(16777215);
                  for (int line = 0; line < 28; line += 4) {
                     pitch.drawLine(wallLinesA[line] - originX, wallLinesA[line + 1] - originY, wallLinesA[line + 2] - originX,
                           wallLinesA[line + 3] - originY);
                  }
                  if (originX < 447) {
                     for (int line = 0; line < 24; line += 4) {
                        pitch.drawLine(wallLinesB[line] - originX, wallLinesB[line + 1] - originY, wallLinesB[line + 2] - originX,
                              wallLinesB[line + 3] - originY);
                     }
                  }
                  if (originX > 576) {
                     for (int line = 0; line < 24; line += 4) {
                        pitch.drawLine(wallLinesC[line] - originX, wallLinesC[line + 1] - originY, wallLinesC[line + 2] - originX,
                              wallLinesC[line + 3] - originY);
                     }
                  }
                  if (originX > 383 && originX < 640) {
                     pitch.drawArc(511 - originX, 127 - originY, 129, 33, 0, 360);
                  }
                  if (originX < 393) {
                     pitch.drawImage(lparcImage, 292 - originX, 182 - originY, Graphics.TOP | Graphics.LEFT);
                  }
                  if (originX > 624) {
                     pitch.drawImage(hparcImage, 764 - originX, 81 - originY, Graphics.TOP | Graphics.LEFT);
                  }
                  screen.setColor(4491264);
                  screen.setClip(0, 0, 128, 128);
                  // lineBuffer sorts the ball, posts and players by screen row for drawing
                  int ballScreenX = (ball[0] + ball[1] >> 14) + 64 - viewX;
                  int ballScreenY;
                  if ((ballScreenY = (ball[0] - ball[1] >> 16) - (ball[2] >> 16) + 176 - viewY) >= 0 && ballScreenY < 133) {
                     screen.setColor(5609728);
                     screen.fillRect(ballScreenX - 2, ballScreenY, 5, 2);
                     int row;
                     // ball[15] shifts the ball two rows so it sorts in front of or behind
                     // its carrier.
                     if ((row = (ballScreenY >> 2) + ball[15]) < 0) {
                        row = 0;
                     }
                     while (lineBuffer[row] >= 0) {
                        if (ballScreenY >= 64) {
                           row--;
                           continue;
                        }
                        row++;
                     }
                     lineBuffer[row] = 22;
                  }
                  for (int post = 0; post < 4; post++) {
                     int postY;
                     if ((postY = postYs[post] - viewY) >= 0 && postY < 172) {
                        int row;
                        if ((row = postY >> 2) < 0) {
                           row = 0;
                        }
                        while (lineBuffer[row] >= 0) {
                           if (postY >= 64) {
                              row--;
                              continue;
                           }
                           row++;
                        }
                        lineBuffer[row] = (byte) (post + 23);
                     }
                  }
                  int holdsBall = 0;
                  int visibleMask = movingMask;
                  shortArrowEdge = -1;
                  longArrowEdge = -1;
                  ownArrowEdge = -1;
                  for (int index = 10; index >= 0; index--) {
                     for (int team = 0; team < 2; team++) {
                        int[] piece;
                        if ((piece = players[team][index])[32] < 4) {
                           int action;
                           if ((action = piece[10]) == 47 || action == 48 || (visibleMask & 1) != 0) {
                              piece[8] = piece[8] + 2 & 0xf;
                           }
                           if ((visibleMask & 1) != 0 && piece[6]-- <= 0) {
                              setPlayerAction(piece, teams[team], 0, 0, piece[11]);
                           }
                           int sx = (piece[0] + piece[1] >> 14) + 64 - viewX;
                           int sy = (piece[0] - piece[1] >> 16) + 176 - viewY;
                           if (sx >= -8 && sx < 136 && sy >= 0 && sy < 144) {
                              // An on-screen piece with [32] 2 joins movingMask and extends
                              // lastTickMillis for up to 60 frames.
                              if (piece[32] == 2 && ++lastAnimIndex < 60) {
                                 lastTickMillis++;
                                 movingMask |= piece[7];
                              }
                              if (piece[10] != 34 && piece[10] != 33) {
                                 screen.setColor(5609728);
                                 screen.fillArc(sx - 5, sy - 1, 12, 3, 0, 360);
                              }
                              int row;
                              if ((row = sy >> 2) < 0) {
                                 row = 0;
                              }
                              while (lineBuffer[row] >= 0) {
                                 if (sy >= 64) {
                                    row--;
                                    continue;
                                 }
                                 row++;
                              }
                              lineBuffer[row] = (byte) (index << 1 | team);
                           } else if (team == 0 && (index == longReceiver && longReceiver >= 0 || index == shortReceiver && shortReceiver >= 0 || controlledIndex == index)) {
                              // off-screen marker clamped to the edge
                              int edge = -1;
                              if (sx < 0) {
                                 sx = 0;
                                 edge = 1;
                              } else if (sx > 127) {
                                 sx = 127;
                                 edge = 3;
                              } else if (sy < 0) {
                                 sy = 0;
                                 edge = 2;
                              } else if (sy > 127) {
                                 sy = 127;
                                 edge = 0;
                              }
                              if (edge == 1 || edge == 2) {
                                 if (sy < 0) {
                                    sy = 10;
                                 }
                                 if (sy > 118) {
                                    sy = 118;
                                 }
                              }
                              if (index == longReceiver && shortReceiver == -1) {
                                 longArrowX = sx;
                                 longArrowY = sy;
                                 longArrowEdge = edge;
                              } else if (index == shortReceiver) {
                                 shortArrowX = sx;
                                 shortArrowY = sy;
                                 shortArrowEdge = edge;
                              } else if (index == controlledIndex) {
                                 ownArrowX = sx;
                                 ownArrowY = sy;
                                 ownArrowEdge = edge;
                              }
                           }
                           if (piece[14] != 0) {
                              holdsBall = 1;
                           }
                        }
                        visibleMask >>= 1;
                     }
                  }
                  if (ball[11] == 1 && holdsBall == 0) {
                     ball[11] = 0;
                  }
                  for (int row = 0; row < 36; row++) {
                     int code;
                     if ((code = lineBuffer[row] & 0xff) != 255) {
                        lineBuffer[row] = -1;
                        if (code < 22) {
                           int[] piece;
                           int sx = ((piece = players[code & 1][code >> 1])[0] + piece[1] >> 14) + 64 - viewX;
                           int sy = (piece[0] - piece[1] >> 16) + 176 - viewY;
                           if (piece[2] > 0) {
                              int bounce;
                              if ((bounce = sinTable[piece[2] + 70 & 0xff] >> 12) < 0) {
                                 bounce = -bounce;
                              }
                              sy -= bounce & 0xff;
                           }
                           int frame;
                           if ((frame = piece[17]) == 6) {
                              frame = (piece[25] * 3 >> 2) + 6 + sequence[piece[8] >> 2];
                           } else if (frame == 30) {
                              frame = (piece[25] >> 4) + 30;
                           } else if (frame == 32) {
                              frame = (piece[25] >> 2) + 32;
                           } else if (frame == 4) {
                              frame = (piece[25] >> 4) + 4;
                           } else if (frame == 0 || frame == 2) {
                              int heightBand;
                              if (piece[2] <= 25) {
                                 heightBand = 2;
                              } else if (piece[2] <= 180) {
                                 heightBand = 1;
                              } else {
                                 heightBand = 0;
                              }
                              frame = moveTable[(piece[25] >> 3) * 3 + heightBand];
                           }
                           if ((code & 1) == 0) {
                              if (code >> 1 == controlledIndex) {
                                 if (shotCharging && !outOfShotRange) {
                                    // playerFrames holds 6 bytes per frame, and byte 5 places the
                                    // marker above the sprite.
                                    int barY = sy - (playerFrames[frame * 6 + 5] + 1);
                                    int barX = sx;
                                    Graphics hud = screen;
                                    if ((matchPhase & 0xc0000) == 0) {
                                       barX -= 16;
                                    }
                                    if (barX < 1) {
                                       barX = 1;
                                    } else if (barX > 93) {
                                       barX = 93;
                                    }
                                    hud.setClip(0, 0, 128, 128);
                                    hud.setColor(0);
                                    hud.fillRect(barX, barY - 12, 33, 8);
                                    barX++;
                                    hud.setColor(14487825);
                                    hud.fillRect(barX, barY - 12 + 1, 31, 6);
                                    hud.setColor(1170705);
                                    int zoneWidth = frameLimit;
                                    // Shot gauge: a 31 px track with two target zones frameLimit
                                    // px wide, starting at 7 and at 21 less frameLimit / 3. The
                                    // cursor sits at aimCycle.
                                    hud.fillRect(barX + (7 - zoneWidth / 3), barY - 12 + 1, zoneWidth, 6);
                                    hud.fillRect(barX + (21 - zoneWidth / 3), barY - 12 + 1, zoneWidth, 6);
                                    hud.setColor(16777215);
                                    hud.fillRect(barX + aimCycle, barY - 10 - 4, 2, 12);
                                 } else if (gaugeShown) {
                                    int barY = sy - (playerFrames[frame * 6 + 5] + 1);
                                    int barX = sx;
                                    Graphics hud = screen;
                                    barX -= 16;
                                    hud.setClip(0, 0, 128, 128);
                                    hud.setColor(0);
                                    hud.fillRect(barX, barY - 12, 33, 8);
                                    barX++;
                                    hud.setColor(14487825);
                                    hud.fillRect(barX, barY - 12 + 1, 31, 6);
                                    hud.setColor(1170705);
                                    hud.fillRect(barX + (15 - gaugeMax), barY - 12 + 1, gaugeMax << 1, 6);
                                    hud.setColor(16777215);
                                    hud.fillRect(barX + aimCycle, barY - 10 - 4, 2, 12);
                                 } else if (tackleLocked) {
                                    screen.setClip(0, 0, 128, 128);
                                    screen.drawImage(tackleMarkImage, sx, sy - (playerFrames[frame * 6 + 5] + 5), Graphics.HCENTER | Graphics.BOTTOM);
                                 } else {
                                    drawFrame(screen, markerImage, markerFrames, 0, sx, sy - (playerFrames[frame * 6 + 5] + 1), false);
                                 }
                              } else if (activeSide == 0 && (focusPlayer == code >> 1 || matchPhase == 4096 && shortReceiver == code >> 1)) {
                                 drawFrame(screen, markerImage, markerFrames, 4, sx, sy - (playerFrames[frame * 6 + 5] + 1), false);
                              } else if (activeSide == 0 && matchPhase == 4096 && longReceiver == code >> 1 && shortReceiver == -1) {
                                 drawFrame(screen, markerImage, markerFrames, 8, sx, sy - (playerFrames[frame * 6 + 5] + 1), false);
                              }
                           }
                           if ((code & 1) == 0) {
                              drawFrame(screen, homeSprites, playerFrames, frame, sx, sy, false);
                           } else {
                              drawFrame(screen, awaySprites, playerFrames, frame, sx, sy, false);
                           }
                        } else if (code == 22) {
                           int ballLeft = ballScreenX - 2;
                           int ballTop = ballScreenY - 2 - (ball[2] >> 14);
                           screen.setClip(ballLeft, ballTop, 5, 5);
                           screen.drawImage(ballImage, ballLeft, ballTop, Graphics.TOP | Graphics.LEFT);
                        } else if (code >= 23 && code <= 27) {
                           int postIndex = code - 23 << 1;
                           // Post codes 23-26 index postPositions in pairs, so code 24 reads
                           // entries 2 and 3.
                           drawGoalPost(screen, postPositions[postIndex] - viewX, postPositions[postIndex + 1] - viewY, postIndex >> 1);
                        }
                     }
                  }
                  if (lowMemory) {
                     screen.translate(0, -16);
                     screen.setClip(0, 0, 128, 128);
                     screen.setColor(0);
                     screen.fillRect(0, 112, 128, 16);
                     screen.fillRect(0, 0, 128, 16);
                  }
                  // Shown only on the first kick-off countdown of a match: minute 0, both [8]
                  // values 0, and half and extraTime 0.
                  if (matchPhase == 4 && minute == 0 && half == 0 && extraTime == 0 && teams[0][8] == 0 && teams[1][8] == 0) {
                     Graphics hud = screen;
                     int width = (TournamentCanvas.messages[5][0] & 0xff) * 6;
                     hud.setClip(0, 0, 128, 128);
                     hud.setColor(16777215);
                     hud.fillRect(64 - width / 2 - 2 - 1, 66, width + 6, 12);
                     hud.setColor(0);
                     hud.fillRect(64 - width / 2 - 2, 67, width + 4, 10);
                     TournamentCanvas.drawText(hud, TournamentCanvas.messages[5], 1, TournamentCanvas.messages[5][0] & 0xff, 64, 64, 17);
                  }
                  if (!shootOut && menuState != 9 && matchPhase == 16) {
                     Graphics hud = screen;
                     int message;
                     if (half == 0) {
                        message = extraTime == 0 ? 0 : 4;
                     } else {
                        message = TournamentCanvas.gameMode == 2 && teams[0][8] == teams[1][8] && (TournamentCanvas.gameMode != 2 || TournamentCanvas.matchDay >= 3)
                              ? extraTime == 0 ? 2 : 3 : 1;
                     }
                     int result = 0;
                     if (teams[0][8] < teams[1][8]) {
                        result = 1;
                     } else if (teams[0][8] == teams[1][8]) {
                        result = 2;
                     }
                     int width = (TournamentCanvas.messages[message][0] & 0xff) * 6;
                     if (message == 1 && width < (TournamentCanvas.messages[result + 6][0] & 0xff) * 6) {
                        width = (TournamentCanvas.messages[result + 6][0] & 0xff) * 6;
                     }
                     hud.setClip(0, 0, 128, 128);
                     hud.setColor(16777215);
                     hud.fillRect(64 - width / 2 - 2 - 1, 66, width + 6, 12 + (message == 1 ? 13 : 0));
                     hud.setColor(0);
                     hud.fillRect(64 - width / 2 - 2, 67, width + 4, 10 + (message == 1 ? 13 : 0));
                     TournamentCanvas.drawText(hud, TournamentCanvas.messages[message], 1, TournamentCanvas.messages[message][0] & 0xff, 64, 64, 17);
                     if (message == 1) {
                        TournamentCanvas.drawText(hud, TournamentCanvas.messages[result + 6], 1, TournamentCanvas.messages[result + 6][0] & 0xff, 64, 78, 17);
                     }
                  }
                  isSelecting = false;
                  if ((matchPhase & 0x1fc3c0) != 0 && !shootOut) {
                     if (++overlayTicks > 9 && overlayTicks < 36) {
                        isSelecting = true;
                        int phase = matchPhase;
                        int nameIndex = eventName;
                        int event = phase;
                        Graphics hud = screen;
                        if (event == 16384) {
                           event = 0;
                        } else if (event == 32768) {
                           event = 1;
                        } else if (event == 65536) {
                           event = 2;
                        } else if (event == 131072) {
                           event = 3;
                        } else if (event == 262144) {
                           event = 4;
                        } else if (event == 64) {
                           event = 5;
                        } else if (event == 128) {
                           event = 6;
                        } else if (event == 256) {
                           event = 7;
                        } else if (event == 512) {
                           event = 8;
                        }
                        int textY = 54;
                        if (event > 6) {
                           int color = 16711680;
                           if (event == 7) {
                              color = 16776960;
                           }
                           hud.setColor(color);
                           hud.setClip(0, 0, 128, 128);
                           hud.fillRoundRect(53, 22, 22, 30, 4, 4);
                        }
                        hud.setClip(0, 0, 128, 128);
                        int nameLength = 0;
                        while (TournamentCanvas.playerNames[nameIndex][nameLength++] != 0) {}
                        int boxWidth;
                        if ((boxWidth = nameLength * 6) < TournamentCanvas.eventTexts[event][0] * 6) {
                           boxWidth = TournamentCanvas.eventTexts[event][0] * 6;
                        }
                        hud.setColor(16777215);
                        hud.fillRect(64 - boxWidth / 2 - 3, 53 + (event < 5 ? 10 : 0), boxWidth + 6,
                              26 - (event < 5 ? 10 : 0));
                        hud.setColor(0);
                        hud.fillRect(64 - boxWidth / 2 - 2, 54 + (event < 5 ? 10 : 0), boxWidth + 4,
                              24 - (event < 5 ? 10 : 0));
                        if (event < 5) {
                           textY = 64;
                        } else {
                           int nameEnd = 0;
                           while (TournamentCanvas.playerNames[nameIndex][nameEnd++] != 0) {}
                           TournamentCanvas.drawText(hud, TournamentCanvas.playerNames[nameIndex], 0, nameEnd - 1, 64, 64, 17);
                        }
                        TournamentCanvas.drawText(hud, TournamentCanvas.eventTexts[event], 1, TournamentCanvas.eventTexts[event][0] & 0xff, 64, textY, 17);
                     }
                  } else {
                     overlayTicks = 0;
                  }
                  if (activeSide == 0 && matchPhase == 4096 && !ballLoose) {
                     if (shortArrowEdge >= 0) {
                        drawFrame(screen, markerImage, markerFrames, 4 + shortArrowEdge, shortArrowX, shortArrowY, false);
                     } else if (longArrowEdge >= 0) {
                        drawFrame(screen, markerImage, markerFrames, 4 + longArrowEdge, longArrowX, longArrowY, false);
                     }
                     shortArrowEdge = longArrowEdge - 1;
                  }
                  if (matchPhase == 4096) {
                     if (ownArrowEdge >= 0) {
                        drawFrame(screen, markerImage, markerFrames, 0 + ownArrowEdge, ownArrowX, ownArrowY, false);
                     }
                     ownArrowEdge = -1;
                  }
                  if (menuState != 9 && !shootOut) {
                     Graphics hud = screen;
                     screen.setClip(0, 0, 128, 128);
                     hud.setColor(16777215);
                     hud.fillRoundRect(22, 1, 84, 12, 2, 8);
                     hud.setColor(2263091);
                     hud.fillRoundRect(23, 2, 82, 10, 2, 8);
                     hud.setColor(13373696);
                     hud.fillRoundRect(56, 1, 16, 12, 2, 8);
                     if (menuState != 9 && !shootOut) {
                        int minutes;
                        if (extraTime == 0) {
                           // The clock shows the match minute plus 45 per half when extraTime
                           // is 0, and plus 15 otherwise. 48 is the character code of '0'.
                           minutes = minute + half * 45;
                        } else {
                           minutes = minute + half * 15;
                        }
                        if (minutes > 99) {
                           digitBuffer[0] = (byte) (minutes / 100 + 48);
                           digitBuffer[1] = (byte) ((minutes - 100) / 10 + 48);
                           digitBuffer[2] = (byte) (minutes % 10 + 48);
                           TournamentCanvas.drawText(hud, digitBuffer, 0, 3, 64, -1, 17);
                        } else {
                           digitBuffer[0] = (byte) (minutes / 10 + 48);
                           digitBuffer[1] = (byte) (minutes % 10 + 48);
                           TournamentCanvas.drawText(hud, digitBuffer, 0, 2, 64, -1, 17);
                        }
                        drawScore(hud, 64, -4);
                        hud.setClip(0, 0, 128, 128);
                     }
                     if (matchPhase != 16) {
                        hud.setClip(0, 0, 128, 128);
                        hud.setColor(16777215);
                        hud.fillRoundRect(42, 115, 83, 12, 5, 5);
                        hud.setColor(0);
                        hud.fillRoundRect(43, 116, 81, 10, 5, 5);
                        TournamentCanvas.drawLabel(hud, activePlayers[0][33], 83);
                     }
                     break;
                  }
                  Graphics hud = screen;
                  screen.setClip(0, 0, 128, 128);
                  hud.setColor(16579836);
                  hud.fillRect(2, 0, 80, 22);
                  hud.setColor(1852420);
                  hud.fillRect(4, 2, 76, 18);
                  drawScore(hud, 2, 0);
                  hud.setClip(0, 0, 128, 128);
                  hud.setColor(16777215);
                  hud.fillRect(42, 115, 83, 12);
                  hud.setColor(0);
                  hud.fillRect(43, 116, 81, 10);
                  if (matchPhase != 16) {
                     // The lower box names the next taker of the side picked by shootOutKicks parity.
                     TournamentCanvas.drawLabel(hud, players[1 - (shootOutKicks & 1)][nextTaker[1 - (shootOutKicks & 1)]][33], 83);
                  }
                  return;
               }
               break;
            default:
               break;
         }
      }
   }

    /**
     * Draws the loading screen with its progress bar.
     */
    private static void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x112244);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(30, 112, 67, 5);
        if (frameCount > 0) {
            if (frameCount > 8) {
                frameCount = 8;
            }
            int barW = 64 * frameCount / 8;
            graphics.setColor(203, 9, 0);
            graphics.fillRect(32, 114, barW, 2);
        }
        try {
            graphics.setColor(0);
            graphics.drawString("LOADING", 65, 95, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("LOADING", 64, 94, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception exception) {
        }
    }

    /**
     * Runs one stage of resource loading; returns true once the last stage has finished.
     */
    private static boolean runLoadStage(boolean firstLoad, int stage) {
        try {
            switch (stage) {
                case 0:
                    System.gc();
                    background = Image.createImage(1, 1);
                    break;

                case 1:
                    System.gc();
                    System.gc();
                    System.gc();
                    int homeKit = 1;
                    int awayKit = 7;
                    colorTable = readResource("/tcol.bin", 325);
                    // Reads kitColours, so it must be filled before this stage. If the first choice of
                    // kits maps to the same colour, the away kit moves to 5, and the
                    // home kit moves to 3 if they still match.
                    if (colorTable[kitColours[1] + 0x104] == colorTable[kitColours[7] + 0x104]) {
                        awayKit = 5;
                    }
                    if (colorTable[kitColours[1] + 0x104] == colorTable[kitColours[awayKit] + 0x104]) {
                        awayKit = 5;
                    }
                    if (colorTable[kitColours[1] + 0x104] == colorTable[kitColours[awayKit] + 0x104]) {
                        homeKit = 3;
                    }
                    System.gc();
                    byte[] bytes = readResource("/p", 2934);
                    homeSprites = buildImage(bytes, 2934, kitColours[homeKit - 1], kitColours[homeKit]);
                    awaySprites = buildImage(bytes, 2934, kitColours[awayKit - 1], kitColours[awayKit]);
                    bytes = null;
                    colorTable = null;
                    System.gc();
                    break;

                case 2:
                    playerFrames = readResource("/pb", 240);
                    break;

                case 3:
                    postFrames = readResource("/gb", 16);
                    postImage = Image.createImage("/g");
                    markerImage = Image.createImage("/m");
                    ballImage = Image.createImage("/b");
                    sinTable = new int[256];
                    byte[] sinData = readResource("/sin.bin", 128);
                    int writeIdx = 0;
                    // Each half is a quarter wave read forward and then backward; the second half is negated.
                    for (int quadrant = 0; quadrant < 2; quadrant++) {
                        int step = 2;
                        int segIdx = 0;
                        int readIdx = 0;
                        while (segIdx < 128) {
                            int sample;
                            if (segIdx == 64) {
                                sample = 0x10000;
                                step = -step;
                            } else {
                                sample = (sinData[readIdx] & 0xFF) | ((sinData[readIdx + 1] & 0xFF) << 8);
                            }
                            sinTable[writeIdx++] = (quadrant == 1) ? -sample : sample;
                            segIdx++;
                            readIdx += step;
                        }
                    }
                    System.gc();
                    atanTable = new byte[512 + 8];
                    break;

                case 4:
                    markerFrames = readResource("/mb", 72);
                    actionTable = readResource("/pstate.bin", 200);
                    break;

                case 5:
                    byte[] atanData = readResource("/ab", 32);
                    System.arraycopy(atanData, 24, atanTable, 512, 8);
                    // Eight runs of 64 values: start value and step per run, steps applied where the bitmask is set.
                    for (int pair = 0, dst = 0; pair < 16; pair += 2, dst += 64) {
                        int base = atanData[pair];
                        byte step2 = atanData[pair + 1];
                        int src = 16;
                        int bit = 7;
                        for (int idx = 0; idx < 64; idx++) {
                            atanTable[dst + idx] = (byte) base;
                            if ((atanData[src] & 1 << bit) != 0) {
                                base += step2;
                            }
                            bit--;
                            if (bit < 0) {
                                bit = 7;
                                src++;
                            }
                        }
                    }
                    System.gc();
                    int lineLen = 43;
                    lineBuffer = new byte[lineLen];
                    for (int idx = 0; idx < 36; idx++) {
                        lineBuffer[idx] = -1;
                    }
                    break;

                case 6:
                    if (firstLoad) {
                        kickMarkImage = Image.createImage("/penalties.png");
                        kickMarkFrames = readResource("/penalties.bin", 24);
                    }
                    if (firstLoad) {
                        slotGrid = new byte[24][44];
                        gridBuffer = new byte[32][44];
                        bufferPair = new byte[2][32 * 12];
                        bounds = new int[2][11];
                        ball = new int[19];
                        pathData = new byte[24];
                        bitData = new byte[32];
                        targetPoint = new int[2];
                        activePlayers = new int[2][];
                        cooldowns = new int[2 * 5 + 1];
                        animData = new byte[8];
                        pieceSide = new int[2 * 5 + 1];
                        boardFlags = new byte[32];
                    }
                    for (int idx = 0; idx < 24; idx++) {
                        if (idx < 2) {
                            pathData[idx] = -32;
                        } else if (idx > 21) {
                            pathData[idx] = 14;
                        } else {
                            pathData[idx] = 0;
                        }
                    }
                    for (int idx = 0; idx < 32; idx++) {
                        if (idx < 4) {
                            bitData[idx] = 56;
                        } else if (idx > 27) {
                            bitData[idx] = -125;
                        } else {
                            bitData[idx] = 0;
                        }
                    }
                    break;

                case 7:
                    shotPower = 15 + 20;
                    shotReleased = false;
                    shotCharging = false;
                    outOfShotRange = false;
                    passReleased = false;
                    chargeTicks = 0;
                    gaugeShown = false;
                    System.gc();
                    TournamentCanvas.glyphData = readResource("/font.bin", 676);
                    byte[] palBytes = readResource("/mfpal.bin", 26 * 4);
                    byte[] sheetBytes = readResource("/font.png", 26 * 24);
                    TournamentCanvas.sprites = new Image[6];
                    TournamentCanvas.sprites[0] = null;
                    TournamentCanvas.sprites[1] = null;
                    TournamentCanvas.sprites[2] = null;
                    TournamentCanvas.sprites[0] = GameUtils.createFrameImage(sheetBytes, palBytes, sheetBytes.length, 3);
                    TournamentCanvas.imageSet = 0;
                    break;

                case 8:
                    hparcImage = Image.createImage("/hparc.png");
                    lparcImage = Image.createImage("/lparc.png");
                    tackleMarkImage = Image.createImage("/tp");
                    setPieceActive = false;
                    frameCount = 0;
                    return true;
                default:
                    break;
            }
        } catch (Exception loadException) {
            return false;
        }
        System.gc();
        frameCount++;
        return false;
    }

    /**
     * Drops the loaded images and tables; the battle data too when includeDangling is set.
     */
    public static void releaseResources(boolean includeDangling) {
        hparcImage = null;
        lparcImage = null;
        background = null;
        homeSprites = null;
        awaySprites = null;
        playerFrames = null;
        postFrames = null;
        postImage = null;
        markerImage = null;
        if (frameCount == 0 && !includeDangling) {
            if (TournamentCanvas.sprites != null) {
                for (int idx = 0; idx < TournamentCanvas.sprites.length; idx++) {
                    TournamentCanvas.sprites[idx] = null;
                }
                TournamentCanvas.sprites = null;
            }
            TournamentCanvas.glyphData = null;
        }
        ballImage = null;
        tackleMarkImage = null;
        markerFrames = null;
        actionTable = null;
        sinTable = null;
        atanTable = null;
        lineBuffer = null;
        if (includeDangling) {
            kickMarkImage = null;
            kickMarkFrames = null;
            slotGrid = null;
            gridBuffer = null;
            bufferPair = null;
            bounds = null;
            ball = null;
            bitData = null;
            pathData = null;
            targetPoint = null;
            if (activePlayers != null) {
                activePlayers[1] = activePlayers[0] = null;
            }
            activePlayers = null;
            cooldowns = null;
            animData = null;
            pieceSide = null;
            boardFlags = null;
        }
        System.gc();
    }

    /**
     * Fills columns with each player slot's value from the formation table of the given layout.
     */
    public static void decodeLayout(int layout, byte[] columns) {
        int layoutBase = layout * 5;
        columns[0] = 0;
        for (int row = 0; row < 5; row++) {
            int rowBase = (layoutBase + row) * 11;
            byte count = formsData[rowBase];
            for (int idx = 0; idx < count; idx++) {
                int teamId = formsData[rowBase + (idx << 1) + 1] - 1;
                int column = formsData[rowBase + (idx << 1) + 2];
                columns[teamId] = (byte) column;
            }
        }
    }

    /**
     * Computes one team's per-step position tables for a formation, interpolating between key rows.
     */
    private static void fillColumnTables(byte[][] posX, byte[][] posY, int layout, int maxRow, int side,
                                         int offset, int enemyMaxRow) {
        int[] colCount = {0, 0, 0, 0};
        int[] rowOffsets = {0, 0, 0, 0, 0};
        int[][] yBounds = new int[3][32 / 4 + 3];
        int[][] xBounds = new int[4][32 / 4 + 3];
        int layoutBase = layout * 5;
        int spacing;
        if (side == 1) {
            spacing = 8;
            colCount[0] = 6;
            colCount[1] = 12;
            colCount[2] = 20;
            colCount[3] = 27;
        } else {
            spacing = 6;
            colCount[0] = 8;
            colCount[1] = 15;
            colCount[2] = 23;
            colCount[3] = 29;
        }
        if (maxRow == 4) {
            spacing += 2;
        } else if (maxRow == 5) {
            spacing -= 2;
        }
        int maxWidth = 0;
        for (int idx = 0; idx < 5; idx++) {
            int rowCount = formsData[(layoutBase + idx) * 11];
            if (rowCount > maxWidth) {
                maxWidth = rowCount;
            }
        }
        int yStep;
        if (maxWidth > 4) {
            yStep = 2;
        } else if (maxWidth < 4) {
            yStep = 4;
        } else {
            yStep = 3;
        }
        rowOffsets[0] = 8;
        rowOffsets[1] = 4;
        rowOffsets[2] = 0;
        rowOffsets[3] = -2;
        rowOffsets[4] = -5;
        for (int rowIdx = 0; rowIdx < 4; rowIdx++) {
            if (rowIdx == 0) {
                rowOffsets[2] = -3;
                rowOffsets[3] = -7;
                rowOffsets[4] = -9;
            }
            if (rowIdx == 1) {
                rowOffsets[2] = -2;
                rowOffsets[3] = -5;
                rowOffsets[4] = -9;
            }
            if (rowIdx == 2) {
                rowOffsets[0] = 5;
                rowOffsets[1] = 2;
                rowOffsets[2] = 1;
                rowOffsets[3] = 0;
            }
            if (rowIdx == 3) {
                rowOffsets[0] = 2;
                rowOffsets[1] = 0;
                rowOffsets[2] = -1;
            }
            int sentinel = 0;
            int playY = (32 - (3 - rowIdx)) * 160 / 32;
            if (offset == 1) {
                playY = 160 - playY;
            }
            xBounds[rowIdx][0] = playY;
            for (int rowSlot = 0; rowSlot < 5; rowSlot++) {
                int base = (layoutBase + rowSlot) * 11;
                int count = formsData[base];
                for (int playerIdx = 0; playerIdx < count; playerIdx++) {
                    int raw = colCount[rowIdx] + rowOffsets[rowSlot];
                    if (side == 1) {
                        int phase = formsData[base + (playerIdx << 1) + 2];
                        if (phase >= 7 && maxRow == 3) {
                            raw -= 4;
                        } else if (phase == 1 || phase == 3) {
                            raw -= 2;
                        } else if (phase == 4 || phase == 6) {
                            raw -= 1;
                        }
                    }
                    if (maxRow < 2) {
                        raw -= (maxRow - 1) << 1;
                    }
                    if (raw < 4) {
                        raw = 4;
                    }
                    if (raw > 29) {
                        raw = 29;
                    }
                    int screenX = raw * 160 / 32;
                    if (offset == 1) {
                        screenX = 160 - screenX;
                    }
                    xBounds[rowIdx][formsData[base + (playerIdx << 1) + 1] - 1] = screenX;
                }
            }
        }
        for (int rowIdx = 0; rowIdx < 3; rowIdx++) {
            yBounds[rowIdx][0] = 0;
            for (int enemySlot = 0; enemySlot < 5; enemySlot++) {
                int base = (layoutBase + enemySlot) * 11;
                int count = formsData[base];
                for (int playerIdx = 0; playerIdx < count; playerIdx++) {
                    int dotPos;
                    if (offset == 0) {
                        dotPos = count - 1 - playerIdx;
                    } else {
                        dotPos = playerIdx;
                    }
                    int lane;
                    if ((count & 1) == 0) {
                        lane = dotPos * spacing + spacing / 2 - count / 2 * spacing;
                    } else {
                        lane = dotPos * spacing - (count - 1) / 2 * spacing;
                    }
                    if (rowIdx == 0) {
                        lane -= yStep;
                    }
                    if (rowIdx == 2) {
                        lane += yStep;
                    }
                    if (lane < -11) {
                        lane = -11;
                    }
                    if (lane > 11) {
                        lane = 11;
                    }
                    int projection = lane * 96 / 24;
                    yBounds[rowIdx][formsData[base + (playerIdx << 1) + 1] - 1] = projection;
                }
            }
        }
        // Expand the key rows into 24 (posX) and 32 (posY) steps for each player's column.
        for (int rowIdx = 0, column = enemyMaxRow; rowIdx < 11; rowIdx++, column += 4) {
            int destIdx = 0;
            int destStep;
            int destRow;
            if (offset == 0) {
                destStep = 1;
                destRow = 0;
            } else {
                destStep = -1;
                destRow = 32 - 1;
            }
            int value1A = yBounds[0][rowIdx];
            int value2A = xBounds[0][rowIdx];
            for (int copy = 0; copy < 4; copy++) {
                posX[destIdx][column] = (byte) value1A;
                posY[destRow][column] = (byte) value2A;
                destIdx++;
                destRow += destStep;
            }
            int value1B = 0;
            for (int sub = 0; sub < 3; sub++) {
                if (sub != 2) {
                    value1A = yBounds[sub][rowIdx];
                    value1B = yBounds[sub + 1][rowIdx];
                }
                int value2B = xBounds[sub][rowIdx];
                int value2C = xBounds[sub + 1][rowIdx];
                for (int blend = 0; blend < 8; blend++) {
                    if (sub != 2) {
                        posX[destIdx][column] =
                            (byte) ((value1A * (8 - blend) + value1B * blend) >> 3);
                        destIdx++;
                    }
                    posY[destRow][column] =
                        (byte) ((value2B * (8 - blend) + value2C * blend) >> 3);
                    destRow += destStep;
                }
            }
            value1A = yBounds[2][rowIdx];
            value2A = xBounds[3][rowIdx];
            for (int copy = 0; copy < 4; copy++) {
                posX[destIdx][column] = (byte) value1A;
                posY[destRow][column] = (byte) value2A;
                destIdx++;
                destRow += destStep;
            }
        }
    }

    /**
     * Fills the position tables for both teams of a match.
     */
    private static void fillTables(int[] role, byte[][] posX, byte[][] posY) {
        int bottomRow;
        int topRow;
        if (role[0] == 0) {
            bottomRow = 0;
            topRow = 2;
        } else {
            bottomRow = 3;
            topRow = 1;
        }
        fillColumnTables(posX, posY, role[1], role[2], 1, role[6], bottomRow);
        fillColumnTables(posX, posY, role[1], role[2], 0, role[6], topRow);
    }

    /**
     * Lines the eleven players up off the left edge of the screen (16.16 fixed point).
     */
    private static void initSlotPositions(int[] role) {
        for (int playerIdx = 0; playerIdx < 11; playerIdx++) {
            int startY = 86;
            int startX = -10 - (playerIdx << 3);
            if (role[6] == 1) {
                startY = 74;
            }
            role[9 + (playerIdx << 1)] = startX << 16;
            role[9 + (playerIdx << 1) + 1] = startY << 16;
        }
    }

    /**
     * Places the players on their formation spots (16.16 fixed point), slots 9 and 10 at the centre
     * when leftHalf is set, with random jitter unless rightHalf is set.
     */
    private static void setSlotPositions(int[] role, int side, boolean leftHalf, boolean rightHalf) {
        int teamBottom = 155;
        if (role[6] == 1) {
            teamBottom = 5;
        }
        role[9] = 48 << 16;
        role[10] = teamBottom << 16;
        int layoutBase = role[1] * 5;
        for (int row = 0; row < 5; row++) {
            int base = (layoutBase + row) * 11;
            int count = formsData[base];
            for (int playerIdx = 0; playerIdx < count; playerIdx++) {
                int col;
                if (role[6] == 0) {
                    col = count - 1 - playerIdx;
                } else {
                    col = playerIdx;
                }
                int slot = formsData[base + (playerIdx << 1) + 1] - 1;
                int sx;
                int sy;
                if ((slot == 9 || slot == 10) && leftHalf) {
                    if (role[0] == side) {
                        if (slot == 10) {
                            sx = 49;
                            sy = 80;
                        } else {
                            sx = 43;
                            sy = 81;
                        }
                    } else if (slot == 9) {
                        sx = 26;
                        sy = 84;
                    } else {
                        sx = 70;
                        sy = 84;
                    }
                } else {
                    if ((count & 1) == 0) {
                        sx = 48 - count / 2 * 20 + col * 20 + 10;
                    } else {
                        sx = 48 - (count - 1) / 2 * 20 + col * 20;
                    }
                    if (row == 4 && role[0] != side) {
                        if (sx > 48) {
                            sx = 48 + 32;
                        } else {
                            sx = 48 - 32;
                        }
                    }
                    sy = 135 - row * 12;
                    if (!rightHalf) {
                        sx += (nextRandom() & 7) - 4;
                        sy += ((nextRandom() >> 5) & 7) - 4;
                        if (sy > 134) {
                            sy = 134;
                        }
                    }
                }
                if (role[6] == 1) {
                    sy = 160 - sy;
                }
                role[9 + (slot << 1)] = sx << 16;
                role[9 + (slot << 1) + 1] = sy << 16;
            }
        }
    }
}
