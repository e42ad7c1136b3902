/*
 * Runs the game's script-driven menu screens and the card-tournament bookkeeping behind them, all
 * through static state shared by every method. openMenu loads a menu script and its images in
 * steps (slot 0, then one call per asset, then a final call that picks the start state); paintMenu
 * walks the state's node tree and paints patched draw commands; handleKeys runs the key opcodes of
 * the focused step, which change vars, jump between states or call runAction. enterMenuState calls
 * leaveState for the old state and dispatchAction for the new one, and syncVars moves values
 * between the per-state vars and the 256 registers that loadRecord and saveRecord keep in a record
 * store. The tournament keeps 52 entries in cardTable, pairs them in group and knockout rounds
 * through advanceRound, and saves its tables in separate record slots through runWithSlot.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * Every field and method is static, so constructing an instance only initialises one shared
 * session; a second instance resets the same fields.
 */
public final class CardGameScreen {
  /**
   * Set when runAction 8 starts a random match; while it is on, initPlatform for menu 3 parks
   * registers[18] in savedOption, and restoreAutoPlay puts it back and clears this flag.
   */
  public static boolean autoPlay = false;
  private static int savedOption = 0;
  /**
   * A start state that overrides the one requested in openMenu's last step when above zero; it is
   * reset to -1 once used.
   */
  private static int pendingLevel;
  /**
   * When true, drawing helpers rotate coordinates a quarter turn, so a point (x, y) of the 240x320
   * layout is drawn at (240 - y, x).
   */
  public static boolean mirrored = false;
  /**
   * -1 means none; otherwise enterMenuState for menu 1 state 2 copies it into registers[198] and
   * moves to state 3.
   */
  public static byte selectedTeam = 0;
  public static byte playerCount = 0;
  /**
   * Set from teamLabels by controls 53 and 54, and passed to platformRequest by runAction 5 before
   * the MIDlet exits.
   */
  public static String linkUrl;
  public static String[] modeCodes = {"tet", "pro", "scs"};
  /**
   * Three team indices; negative entries are skipped when teamIndex cycles.
   */
  public static int[] teamOrder;
  public static String[][] teamLabels;
  private static int teamIndex;
  private static Random rng;
  /**
   * Locale index chosen at start-up; pendingSlot holds a choice still to be written into
   * registers[2], which enterMenuState does at the next menu 1 state change before resetting it to
   * -1.
   */
  public static int savedSlot = -1;
  public static int pendingSlot = -1;
  /**
   * Number of coming paintMenu calls that should repaint; each repaint lowers it by one, so
   * setting it to 1 gives one repaint.
   */
  public static int redrawFlag;
  /**
   * Script number of the open menu, which also names its record store "menu" + menuId; loadRecord
   * turns 2 into 1 and leaves it so, and runWithSlot borrows it for slot ids 5 to 10.
   */
  public static int menuId;
  private static StringBuffer pathBuffer;
  private static StringBuffer suffixBuffer;
  /**
   * The whole menu script. Its header holds little-endian 16-bit offsets: bytes 2-3 the state
   * table, 4-5 the template table, 6-7 the start of the draw commands, 8-9 the font table (also
   * the end of the commands), 12-13 the asset list, and byte 16 the default state.
   */
  private static byte[] menuData;
  /**
   * readPos is the cursor of the readStream helpers (assets, node tree, patches); recordPos is a
   * second cursor for readByte, readShort and readInt, so a state record or key table can be
   * parsed without losing the tree position.
   */
  private static int readPos;
  private static int recordPos;
  /**
   * Cached from the header by enterMenuState: template table, start of the command bytes, and font
   * table.
   */
  private static int dataStart;
  private static int dataEnd;
  private static int tableOffset;
  /**
   * Offset of the current state's record, or -1 when the state number is past the state table;
   * paintMenu and syncVars then do nothing.
   */
  private static int menuOffset;
  /**
   * Working copy of the command bytes. It starts with a table of 16-bit little-endian offsets, one
   * per command index, and applyPatches writes into it, so copyCommands must restore it before
   * each node that patches it.
   */
  private static byte[] drawCommands;
  /**
   * Stack of node rectangles for close commands drawn after the children; nesting deeper than
   * eight drops the close command.
   */
  private static short[][] savedStates = new short[8][4];
  private static int stateDepth;
  public static Graphics screen;
  public static int levelCount;
  /**
   * Assets of the open menu by index: image frames, an optional region table, and the 4 or 6 byte
   * stride of that table.
   */
  private static Image[][] levelImages;
  private static byte[][] levelData;
  private static byte[] levelStride;
  public static TextSource textSprite;
  private static byte[] textBytes;
  /**
   * Font and image slot last installed into BitmapFont; -1 forces drawTextLine to reinstall, and
   * every call that restores another font state sets loadedFont to -1.
   */
  public static int loadedFont = -1;
  private static int loadedFontSlot = -1;
  private static boolean fastForward = false;
  public static boolean reverseView = false;
  public static StringBuffer scratchText = new StringBuffer(200);
  /**
   * Runtime texts addressed by draw commands: a text id with bit 15 set picks the row from its low
   * 15 bits and the column from the style byte. Row 1 column 0 holds the name set by setNameText.
   */
  public static TextSource[][] textCache;
  private static TextSource digitSprite;
  private static TextSource blankSprite;
  /**
   * Break table filled by BitmapFont.breakLinesAt: element 0 is the line count and the break
   * positions follow from index 1.
   */
  private static short[] lineWidths;
  public static int lineCount;
  /**
   * First visible wrapped line; up and down keys page it by lineHeight when the state has no
   * scroll list.
   */
  private static int scrollOffset;
  /**
   * Despite its name, the number of text lines that fit in the box, set by layoutWrappedText; -1
   * until a wrapped text is laid out in the current state.
   */
  public static int lineHeight;
  /**
   * 256 ints persisted as one 1024-byte big-endian record. The tournament code below reads many
   * fixed indices, such as 185 for the round counter, 191-192 for the player's entry and 210-229
   * for the player order.
   */
  public static int[] registers;
  /**
   * Per-state values, cleared and reloaded from the state's bindings on every enterMenuState.
   * vars[251]-[252] and [253]-[254] are the left/right and up/down indicator flags set by
   * updateScrollFlags.
   */
  public static int[] vars;
  /**
   * Per-var rules: the low 6 bits are the limit for opcodes 4 and 5, bit 7 makes them wrap instead
   * of stopping, bit 6 marks a var bound to a register.
   */
  private static byte[] varFlags;
  /**
   * 256 ints persisted in record slot 5 or 6 through saveStateData.
   */
  public static int[] playerData;
  public static int stepIndex;
  private static int stepCount;
  private static boolean collectingSteps;
  private static int savedReadPos;
  private static int lastMenuId;
  public static int menuState;
  /**
   * Two five-int groups, at 0 and 5: current index, the value read from its 16-bit table, highest
   * index (-1 when the group is absent), a 16-bit size, and the table's offset in menuData. The
   * second group is the scroll list: [6] is its y offset and [8] the visible height.
   */
  private static int[] scrollState = new int[10];
  /**
   * Scratch rectangle shared by all drawNode levels: 0-3 the rectangle being drawn, 4-7 a copy of
   * the node's own rectangle that adjustPosition measures against.
   */
  private static short[] tmpStates = new short[8];
  /**
   * Set for menu 1 by initPlatform, together with a 320x240 ARGB buffer used for translucent
   * rectangles.
   */
  private static boolean hiResMode;
  private static int[] pixelBuffer;
  /**
   * handleKeys runs processKeys only while this is zero; selectTeamIndex resets it.
   */
  private static int idleTicks;
  /**
   * The three font states loaded once by loadResources and reselected by index.
   */
  private static Object[] fonts;
  public static TextSource scratchSprite = new TextSource();
  /**
   * Team data: byte 0 is the entry count of a 16-bit offset table starting at byte 1, which is
   * followed by 4-byte palette entries; team and player records are reached through the offset
   * table.
   */
  private static byte[] teamBlob;
  private static byte[] shirtData;
  /**
   * Five packed 24-bit colours for each of two sides, filled by assignCardSlots and passed to
   * GameCanvas.createShadedImage and setTeamState.
   */
  private static int[][] cardSlots;
  /**
   * Filled by GameCanvas.layoutBands; adjustPosition reads the high 16 bits of each pair as
   * coordinates on a 160 by 96 grid.
   */
  private static int[][] cardGeometry;
  public static boolean teamMode;
  /**
   * Copies of registers 0, 1 (or 16) and 79 taken by releaseResources; -1 means nothing
   * remembered. initPlatform applies them after loadRecord.
   */
  private static byte savedSound = -1;
  private static byte savedVibrate = -1;
  private static byte savedOption2 = -1;
  /**
   * MIDlet version split into three numbers by initPlatform; stays 0.0.0 when the property is
   * absent.
   */
  private static int[] version = {0, 0, 0};
  /**
   * Per-slot flags in team mode: the low two bits are shown through vars[61 + p] and bit 2 marks a
   * slot filled by a swap.
   */
  public static byte[] playerOrder;
  /**
   * Swaps made in team mode; a field-for-bench swap is refused once three have been made.
   */
  private static int swapCount;
  private static Image[] iconImages;
  private static Image[] emblemImages;
  /**
   * Copied from registers 236 and 237 when menu 1 is released.
   */
  public static int bestScoreA;
  public static int bestScoreB;
  /**
   * Row 0 holds the value written for each of five lines; rows 1-10, chosen by registers[202] + 1,
   * give how many of the 20 slots fall in each line. In every row the first four counts add to 11
   * and the fifth is 9.
   */
  private static int[][] formationTable = {
    {2263605, 2263605, 2263605, 2263605, 4566360},
    {1, 4, 4, 2, 9},
    {1, 4, 5, 1, 9},
    {1, 5, 4, 1, 9},
    {1, 3, 4, 3, 9},
    {1, 3, 5, 2, 9},
    {1, 4, 3, 3, 9},
    {1, 4, 5, 1, 9},
    {1, 4, 5, 1, 9},
    {1, 4, 4, 2, 9},
    {1, 5, 3, 2, 9}
  };
  /**
   * Ten sets of eleven values, picked by registers[202] and copied to vars[30]-[40] by
   * layoutPlayerRow.
   */
  public static byte[][] slotTable = {
    {0, 1, 2, 4, 5, 6, 7, 9, 10, 14, 16},
    {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 15},
    {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 15},
    {0, 2, 3, 4, 6, 7, 9, 10, 14, 15, 16},
    {0, 2, 3, 4, 6, 7, 8, 9, 10, 14, 16},
    {0, 1, 2, 4, 5, 7, 8, 9, 14, 15, 16},
    {0, 1, 2, 4, 5, 7, 9, 11, 12, 13, 15},
    {0, 1, 2, 4, 5, 7, 8, 9, 11, 13, 15},
    {0, 1, 2, 4, 5, 7, 8, 9, 12, 14, 16},
    {0, 1, 2, 3, 4, 5, 7, 9, 12, 14, 16}
  };
  /**
   * Ten 6-bit fields per player stat block; five fit in each 32-bit word.
   */
  private static byte[] bitWidths = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
  /**
   * Percent applied to each field in showTeamNames; values above 100 raise a field.
   */
  private static int[] scaleTable = {255, 255, 255, 40, 50, 210, 40, 255, 255, 100};
  /**
   * Indexed by registers[3] for GameCanvas.playerCount2.
   */
  private static byte[] viewFactors = {3, 5, 7};
  /**
   * Seven ints per tournament entry: [0] its index; [1] group-round record and [2] later record,
   * each games<<24 | lower-score count<<16 | higher-score count<<8 | points; [3] knockout scores;
   * [4] group<<8 | position, later also stage group + 1 << 24 | position << 16; [5] round score <<
   * 8 | opponent; [6] fixture, with the opponent in the low byte (53 for a bye), the round in bits
   * 8-15 and bit 16 for the second side.
   */
  public static int[][] cardTable;
  /**
   * Four groups of four entry indices for rounds 14 to 16, built by groupTeams or pickBonusCard.
   */
  public static int[][] groupTable;
  /**
   * Knockout brackets as entry indices: eight from rankTeams, then four winners, then two
   * finalists.
   */
  public static int[] sortedIds;
  public static int[] winnerIds;
  public static int[] finalIds;
  /**
   * Two rotation schedules of 14 values built by fillDeckCounts; linkCards reads row 0 at the
   * round number.
   */
  public static int[][] deckCounts;
  /**
   * Set by markSavePending; state 17's entry code then applies the played result with advanceRound
   * once.
   */
  private static boolean pendingSave = false;
  /**
   * Which of the two tournament modes selectMode chose; they decide whether register 81 or 80 is
   * set.
   */
  private static boolean bonusRoundFlag = false;
  private static boolean extraFlag = false;
  /**
   * Round that the first visit to state 17 simulates up to: 13 in one mode or when registers[78]
   * is 1, 0 in the other.
   */
  private static int roundIndex = 0;
  /**
   * Group shown first by the fixture screens.
   */
  public static int highlightIndex;
  /**
   * cardTable index of the player's own entry, found from registers 191 and 192.
   */
  private static int selectedCard = 2;
  /**
   * Entry indices sorted by label text, rebuilt by shuffleCards.
   */
  private static byte[] cardOrder;
  /**
   * Four labels spanning each block of 13 sorted entries.
   */
  private static TextSource[] labelSprites;
  /**
   * Per entry: two values used as rank and suit by the label and team lookups, plus a third;
   * copied from cardTemplate or shuffled into place by shuffleDeck.
   */
  private static byte[][] cardValues;
  /**
   * Fixed table of 52 entries: a value 0-3, a value 0-12, and -1, 0 or 1, which pickBonusCard
   * compares with a random parity.
   */
  private static byte[][] cardTemplate = {
    {1, 0, -1},
    {1, 1, -1},
    {2, 1, -1},
    {3, 4, -1},
    {1, 7, -1},
    {0, 7, 0},
    {1, 10, 1},
    {0, 9, -1},
    {3, 3, -1},
    {2, 3, 1},
    {1, 4, -1},
    {2, 4, 0},
    {3, 9, -1},
    {2, 10, -1},
    {0, 12, -1},
    {0, 2, -1},
    {1, 5, 0},
    {0, 5, -1},
    {1, 9, -1},
    {0, 6, -1},
    {3, 10, -1},
    {1, 12, 1},
    {1, 3, -1},
    {0, 4, 0},
    {3, 5, 1},
    {2, 8, -1},
    {2, 9, -1},
    {0, 10, -1},
    {2, 12, -1},
    {2, 0, -1},
    {0, 3, 0},
    {2, 2, -1},
    {3, 2, -1},
    {1, 6, -1},
    {1, 8, -1},
    {3, 11, 1},
    {3, 1, -1},
    {1, 11, 0},
    {3, 6, -1},
    {3, 7, -1},
    {3, 8, -1},
    {2, 7, -1},
    {3, 12, 1},
    {0, 0, -1},
    {0, 1, -1},
    {1, 2, -1},
    {2, 6, 1},
    {2, 5, -1},
    {0, 8, 0},
    {0, 11, -1},
    {3, 0, -1},
    {2, 11, -1}
  };
  /**
   * Sixteen entry indices that pickBonusCard places into groupTable.
   */
  private static int[] bonusOrder = {51, 23, 6, 21, 50, 30, 24, 5, 46, 11, 48, 9, 16, 42, 37, 35};
  /**
   * Seven groups: element 0 is the size (8 or 7) and the rest are entry indices padded with -1.
   * They cover entries 0-49 in order and leave 50 and 51 out.
   */
  private static int[][] menuLayouts = {
    {8, 0, 1, 2, 3, 4, 5, 6, 7},
    {7, 8, 9, 10, 11, 12, 13, 14, -1},
    {7, 15, 16, 17, 18, 19, 20, 21, -1},
    {7, 22, 23, 24, 25, 26, 27, 28, -1},
    {7, 29, 30, 31, 32, 33, 34, 35, -1},
    {7, 36, 37, 38, 39, 40, 41, 42, -1},
    {7, 43, 44, 45, 46, 47, 48, 49, -1}
  };

  /**
   * Orders two texts by character codes, then by length, so a prefix sorts first: "AB" against
   * "ABC" gives -1, and "AC" against "AB" gives 1.
   */
  public static final int compareSprites(TextSource a, TextSource b) {
    short aLen = a.length;
    short bLen = b.length;
    short len = aLen;
    if (bLen < aLen) {
      len = bLen;
    }

    for (int i = 0; i < len; i++) {
      short ca = a.charAt(i);
      short cb = b.charAt(i);
      if (ca != cb) {
        return ca - cb;
      }
    }

    if (aLen < bLen) return -1;
    if (aLen > bLen) return 1;
    return 0;
  }

  /**
   * Reads the saved registers of menu 1 (loadRecord maps id 2 to 1) only to learn the stored
   * locale, then loads the three fonts; menuId is set back to 2 because loadRecord leaves it at 1.
   */
  private static void loadResources() {
    try {
      BitmapFont.loadHeader(ResourceLoader.loadBytes("/hdr"));
      BitmapFont.setMidlet(GameCanvas.midlet);
      registers = new int[256];
      menuId = 2;
      int localeId;
      // A result of 0 means the record was read; otherwise -1 lets chooseLocale pick.
      if (loadRecord() == 0) {
        localeId = registers[2];
      } else {
        localeId = -1;
      }

      menuId = 2;
      localeId = BitmapFont.chooseLocale(localeId);
      // A negative result encodes the locale as -1 - index and also sets GameCanvas.selectedIndex
      // to 1, so -3 gives locale 2.
      if (localeId < 0) {
        localeId = -1 - localeId;
        GameCanvas.selectedIndex = 1;
      }

      savedSlot = localeId;
      pendingSlot = localeId;
      BitmapFont.setLocale(localeId);
      BitmapFont.loadPage(1);
    } catch (Exception e) {
      e.printStackTrace();
    }

    fonts = new Object[3];
    byte[] fontData = ResourceLoader.loadBytes("/font_bigea.rff");
    fonts[0] = BitmapFont.loadFont(null, fontData);
    byte[] smallFontData = ResourceLoader.loadBytes("/smallfontea.rff");
    fonts[1] = BitmapFont.loadFont(null, smallFontData);
    byte[] crowdFontData = ResourceLoader.loadBytes("/crowd_fontea.rff");
    fonts[2] = BitmapFont.loadFont(null, crowdFontData);
    // Leaves the big font active and empties the cache marks, so the next drawTextLine reinstalls
    // font and image.
    BitmapFont.restoreState(fonts[0]);
    loadedFont = -1;
    loadedFontSlot = -1;
  }

  /**
   * Loads an extra text page for menus 1 and 3.
   */
  private static void playCue(int cue) {
    if (cue == 1) {
      BitmapFont.loadPage(2);
    }

    if (cue == 3) {
      BitmapFont.loadPage(3);
    }
  }

  /**
   * Sets up the shared buffers and fonts; the three-digit and 20-space texts are later overwritten
   * in place by drawCommand and setNameText.
   */
  public CardGameScreen(GameCanvas canvas) {
    pendingLevel = -1;
    savedSlot = -1;
    pendingSlot = -1;
    rng = new Random();
    pathBuffer = new StringBuffer(32);
    suffixBuffer = new StringBuffer(32);
    loadResources();
    digitSprite = TextSource.allocate(3, 1);
    digitSprite.set(TextSource.create("000", 1));
    blankSprite = TextSource.allocate(20, 0);
    blankSprite.set(TextSource.create("                    ", 0));
    playerOrder = new byte[20];
    playerData = new int[256];
  }

  /**
   * Loads a menu in steps, reporting counts through GameCanvas.progressCurrent and progressExtra:
   * slot 0 opens the script, each slot 1..levelCount loads the next asset, and slot levelCount + 1
   * (or 1 when there are no assets) finishes. Assets are read in sequence from readPos, so slots
   * must come in order and each once. Any exception is dropped, leaving that step partly done.
   */
  public static final void openMenu(int menu, int slot, int level, boolean mirror) {
    try {
      mirrored = mirror;
      if (slot == 0) {
        loadedFont = -1;
        loadedFontSlot = -1;
        menuId = menu;
        playCue(menuId);
        int loadFlag;
        if (mirror) {
          loadFlag = 5;
        } else {
          loadFlag = 0;
        }

        // Every font gets the same target flag, 5 when mirrored and 0 otherwise.
        for (int i = 0; i < 3; i++) {
          BitmapFont.restoreState(fonts[i]);
          BitmapFont.setTarget(loadFlag);
          loadedFont = -1;
        }

        textBytes = new byte[128];
        lineWidths = new short[200];
        vars = new int[256];
        registers = new int[256];
        varFlags = new byte[256];
        textCache = new TextSource[2][20];
        for (int idx = 0; idx < 20; idx++) {
          textCache[0][idx] = new TextSource();
        }

        hiResMode = false;
        pathBuffer.setLength(0);
        // Builds the script name from menuId in two digits: menu 7 gives /menu07.bin and menu 12
        // gives /menu12.bin.
        pathBuffer.insert(0, "/menu00.bin");
        pathBuffer.setCharAt(5, (char)(48 + menuId / 10));
        pathBuffer.setCharAt(6, (char)(48 + menuId % 10));
        menuData = ResourceLoader.loadBytes(pathBuffer.toString());
        // The asset list starts at the offset in header bytes 12-13, with the asset count as its
        // first byte.
        readPos = menuData[12] & 255 | (menuData[13] & 255) << 8;
        int count;
        levelImages = new Image[count = readStreamByte()][];
        levelData = new byte[count][];
        levelStride = new byte[count];
        levelCount = count;
        GameCanvas.progressCurrent = count;
        System.gc();
        // The team data and the three emblem images are only loaded for menu 1.
        if (menu == 1) {
          teamBlob = ResourceLoader.loadBytes("/teamdata.bin");
          emblemImages = new Image[3];
          emblemImages[0] = ResourceLoader.loadImage("/mmg1.png");
          emblemImages[1] = ResourceLoader.loadImage("/mmg2.png");
          emblemImages[2] = ResourceLoader.loadImage("/mmg3.png");
        }
      } else if (levelCount > 0 && slot > 0 && slot < 1 + levelCount) {
        int index;
        // Each asset record is an image path, an optional frame-table path, then an optional
        // region-table path, all zero-terminated; an empty image path leaves the frames null and
        // the image size at -1.
        GameCanvas.progressExtra = index = slot - 1;
        int imageWidth = -1;
        int imageHeight = -1;
        readString(pathBuffer);
        readString(suffixBuffer);
        if (pathBuffer.length() > 0) {
          if (suffixBuffer.length() > 0) {
            byte[] sheet = ResourceLoader.loadBytes(pathBuffer.toString());
            byte[] sheetInfo;
            // Bytes 4-5 of the frame table give the bytes per frame after an 8-byte header, so a
            // 72-byte table with stride 16 describes 4 frames.
            int stride = (sheetInfo = ResourceLoader.loadBytes(suffixBuffer.toString()))[4] & 255 | (sheetInfo[5] & 255) << 8;
            int frameCount = (sheetInfo.length - 8) / stride;
            levelImages[index] = new Image[frameCount];

            for (int frame = 0; frame < frameCount; frame++) {
              levelImages[index][frame] = MathUtil.createFrameImage(
                  MathUtil.extractFrame(sheet, sheetInfo, sheet.length, frame), mirror);
            }

            System.gc();
          } else {
            levelImages[index] = new Image[1];
            levelImages[index][0] = ResourceLoader.loadImage(pathBuffer.toString());
          }

          imageWidth = levelImages[index][0].getWidth();
          imageHeight = levelImages[index][0].getHeight();
        }

        readString(pathBuffer);
        if (pathBuffer.length() > 0) {
          levelData[index] = ResourceLoader.loadBytes(pathBuffer.toString());
          // The image size settles ambiguous strides in detectStride; it is -1 when the asset had
          // no image, so a table whose length is a multiple of 12 then reads as stride 6.
          levelStride[index] = (byte)detectStride(levelData[index], imageWidth, imageHeight);
        }
      } else if (levelCount == 0 && slot == 1 || levelCount > 0 && slot == 1 + levelCount) {
        // The command copy is sized to the span from header offset 6-7 to 8-9, the same span
        // copyCommands copies.
        drawCommands = new byte[(menuData[8] & 255 | (menuData[9] & 255) << 8)
            - (menuData[6] & 255 | (menuData[7] & 255) << 8)];

        // Registers are cleared before initPlatform, which loads the saved ones for menus 1 and 3.
        for (int i = 0; i < 256; i++) {
          registers[i] = 0;
        }

        initPlatform(menuId);
        // A level of 0 or less means the default state from header byte 16; pendingLevel overrides
        // both.
        if (level <= 0) {
          level = menuData[16] & 255;
        }

        if (pendingLevel > 0) {
          level = pendingLevel;
          pendingLevel = -1;
        }

        enterMenuState(level);
        // Outside team mode, menu 1 restores the player order from GameCanvas.ballFrames into
        // registers 210-229 and 10-29.
        if (!teamMode && menuId == 1) {
          for (int i = 0; i < 20; i++) {
            registers[210 + i] = GameCanvas.ballFrames[i];
            registers[10 + i] = registers[210 + i];
          }
        }

        redrawFlag = 1;
        System.gc();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Drops every per-menu array so the assets can be collected; releaseLevel first lets
   * releaseResources save settings and free the menu's extra data.
   */
  public static final void releaseMenu(boolean releaseLevel) {
    if (releaseLevel) {
      try {
        releaseResources(menuId);
      } catch (Exception e) {
      }
    }

    if (levelImages != null) {
      for (int i = 0; i < levelImages.length; i++) {
        if (levelImages[i] != null) {
          for (int j = 0; j < levelImages[i].length; j++) {
            levelImages[i][j] = null;
          }
        }

        levelImages[i] = null;
        if (levelData != null) {
          levelData[i] = null;
        }
      }
    }

    levelImages = (Image[][])null;
    levelData = (byte[][])null;
    levelStride = null;
    menuData = null;
    drawCommands = null;
    textBytes = null;
    lineWidths = null;
    vars = null;
    registers = null;
    varFlags = null;
    pixelBuffer = null;
    System.gc();
  }

  /**
   * Each call draws a random number, so later random picks depend on how many key events came
   * before. Key bit 16 also raises bit 64, so handlers that test bit 64 react to either; any key
   * schedules a repaint.
   */
  public static final void handleKeys(int keys) {
    rng.nextInt();
    if ((keys & 16) != 0) {
      keys |= 64;
    }

    if (idleTicks == 0) {
      processKeys(keys);
    }

    if (keys != 0) {
      redrawFlag = 1;
    }
  }

  /**
   * Repaints only while redrawFlag is positive. The state record's header gives the title font,
   * font slot, left and right bottom text ids, an optional background command and margins; the
   * node tree after it is drawn from (0, 0), then the background is bottom-aligned over the full
   * width and the two texts are drawn at the bottom corners.
   */
  public static final void paintMenu(Graphics graphics) {
    try {
      screen = graphics;
      BitmapFont.setGraphics(graphics);
      if (redrawFlag > 0) {
        redrawFlag--;
        if (menuOffset >= 0) {
          // In mirrored mode the tree and background are drawn shifted by 40 in both directions,
          // and the shift is removed before the texts.
          if (mirrored) {
            screen.translate(40, 40);
          }

          readPos = menuOffset;
          int titleFont = readStreamByte();
          int titleFontSlot = readStreamByte();
          int leftTextId = readStreamByte();
          int rightTextId = readStreamByte();
          int background = readStreamByte();
          int margins = readStreamByte();
          // Byte 6 is the step count read by enterMenuState; byte 7 is the length of the var
          // bindings that syncVars reads, skipped here together with two more bytes and the two
          // counter blocks.
          readStreamByte();
          int skipA = readStreamByte();
          readPos += skipA;
          readPos += 2;
          int skipB = readStreamByte();
          readPos += skipB;
          int skipC = readStreamByte();
          readPos += skipC;
          // Restores unpatched commands, since the last paint may have left patches in
          // drawCommands.
          copyCommands();
          drawNode(0, 0, 0, 0);
          if (background != 255) {
            copyCommands();
            int commandOffset;
            // The background height comes from the command's own size, so its top is 320 minus
            // that height.
            int backgroundHeight = sumCellHeights(commandOffset = drawCommands[(background << 1) + 0] & 255
                | (drawCommands[(background << 1) + 1] & 255) << 8);
            drawCommand(commandOffset, true, 0, 320 - backgroundHeight, 240, backgroundHeight, 0);
          }

          if (mirrored) {
            screen.translate(-40, -40);
          }

          screen.setClip(0, 0, 240, 320);
          if (leftTextId != 0) {
            int measured = measureText(scratchSprite, 0, leftTextId, 0);
            // Margins pack the side inset in the low nibble and the bottom inset in the high
            // nibble, so 0x35 puts the left text at x 5, y 317. Anchor 36 is LEFT|BOTTOM and 40 is
            // RIGHT|BOTTOM.
            drawTextLine(margins & 15, 320 - (margins >> 4), titleFont, scratchSprite, 0, measured, titleFontSlot, 255, 36);
          }

          if (rightTextId != 0) {
            int measured = measureText(scratchSprite, 0, rightTextId, 0);
            drawTextLine(240 - (margins & 15), 320 - (margins >> 4), titleFont, scratchSprite, 0, measured, titleFontSlot, 255, 40);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads bytes up to a zero into buffer, one char per byte; the zero is consumed, and a lone zero
   * gives an empty string.
   */
  private static String readString(StringBuffer buffer) {
    buffer.setLength(0);
    int index = 0;

    char ch;
    while ((ch = (char)readStreamByte()) != 0) {
      buffer.insert(index, ch);
      ++index;
    }

    return buffer.toString();
  }

  /**
   * Chooses 4 or 6 bytes per region entry from the table length. Only multiples of 12 are
   * ambiguous: they are read as 4-byte entries and kept at 4 when every entry has nonzero bytes 0
   * and 1 and fits the image (byte 0 + byte 2 within width, byte 1 + byte 3 within height). So 24
   * bytes can give either, 8 gives 4, 18 gives 6, and 10 falls back to 4.
   */
  private static int detectStride(byte[] data, int width, int height) {
    int length;
    int count4 = (length = data.length) / 4;
    int count6 = length / 6;
    if (count4 * 4 == length && count6 * 6 == length) {
      int fits = 1;

      for (int i = 0; i < length / 4; i++) {
        int x = data[i * 4 + 0] & 255;
        int y = data[i * 4 + 1] & 255;
        int w = data[i * 4 + 2] & 255;
        int h = data[i * 4 + 3] & 255;
        if (x <= 0 || y <= 0 || w + x > width || h + y > height) {
          fits = 0;
          break;
        }
      }

      if (fits != 0) {
        return 4;
      } else {
        return 6;
      }
    } else {
      int stride;
      if (count4 * 4 == length) {
        stride = 4;
      } else if (count6 * 6 == length) {
        stride = 6;
      } else {
        stride = 4;
      }

      return stride;
    }
  }

  /**
   * readByte, readShort and readInt return unsigned little-endian values at recordPos; the
   * readStream versions do the same at readPos.
   */
  private static int readByte() {
    int value = menuData[recordPos] & 255;
    recordPos++;
    return value;
  }

  private static int readShort() {
    int value = menuData[recordPos + 0] & 255 | (menuData[recordPos + 1] & 255) << 8;
    recordPos += 2;
    return value;
  }

  private static int readInt() {
    int value = menuData[recordPos + 0] & 255 | (menuData[recordPos + 1] & 255) << 8 | (menuData[recordPos + 2] & 255) << 16 | (menuData[recordPos + 3] & 255) << 24;
    recordPos += 4;
    return value;
  }

  private static int readStreamByte() {
    int value = menuData[readPos] & 255;
    readPos++;
    return value;
  }

  private static int readStreamShort() {
    int value = menuData[readPos + 0] & 255 | (menuData[readPos + 1] & 255) << 8;
    readPos += 2;
    return value;
  }

  private static int readStreamInt() {
    int value = menuData[readPos + 0] & 255 | (menuData[readPos + 1] & 255) << 8 | (menuData[readPos + 2] & 255) << 16 | (menuData[readPos + 3] & 255) << 24;
    readPos += 4;
    return value;
  }

  /**
   * Mirrored mode rotates the rectangle: (x, y, w, h) = (10, 20, 30, 5) is filled at (215, 10)
   * with size 5 by 30.
   */
  private static void fillRectAt(Graphics graphics, int x, int y, int width, int height) {
    if (mirrored) {
      graphics.fillRect(240 - y - height, x, height, width);
    } else {
      graphics.fillRect(x, y, width, height);
    }
  }

  /**
   * Same rotation as fillRectAt; drawCommand uses it for the inner rectangle of a box.
   */
  private static void fillRectBox(Graphics graphics, int x, int y, int width, int height) {
    if (mirrored) {
      graphics.fillRect(240 - y - height, x, height, width);
    } else {
      graphics.fillRect(x, y, width, height);
    }
  }

  /**
   * In mirrored mode width and height are swapped and the scan length becomes the new width; the
   * only caller fills the buffer with one colour, so the transposed layout draws the same pixels.
   */
  private static void drawRgbAt(Graphics graphics, int[] rgb, int x, int y, int width, int height) {
    if (mirrored) {
      graphics.drawRGB(rgb, 0, height, 240 - y - height, x, height, width, true);
    } else {
      graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
    }
  }

  /**
   * Size of frame 0 of an asset; the asset must have been loaded with an image.
   */
  private static int imageWidth(int imageIndex) {
    return levelImages[imageIndex][0].getWidth();
  }

  private static int imageHeight(int imageIndex) {
    return levelImages[imageIndex][0].getHeight();
  }

  /**
   * Unmirrored images are anchored at the top plus the horizontal anchor from drawCommand; the
   * mirrored path hands the image to MathUtil.drawImageScaled with its full size.
   */
  private static void drawImageAt(int x, int y, int group, int frame, int anchor) {
    if (mirrored) {
      MathUtil.drawImageScaled(screen, levelImages[group][frame], x, y,
          levelImages[group][frame].getWidth(), levelImages[group][frame].getHeight(), 0, 0, 0, true);
    } else {
      screen.drawImage(levelImages[group][frame], x, y, 16 | anchor);
    }
  }

  /**
   * Bytes 0 and 1 of a region entry, which drawLevelSprite uses as width and height.
   */
  private static int levelByteA(int levelIndex, int entry) {
    return levelData[levelIndex][levelStride[levelIndex] * entry + 0] & 255;
  }

  private static int levelByteB(int levelIndex, int entry) {
    return levelData[levelIndex][levelStride[levelIndex] * entry + 1] & 255;
  }

  /**
   * Draws one region of an asset frame: bytes 0-1 are width and height, bytes 2-3 the source x and
   * y. Mode 1, the HCENTER anchor from drawCommand, centres it by moving x back half the width.
   */
  private static void drawLevelSprite(int x, int y, int levelIndex, int entry, int frame, int mode) {
    byte[] bs = levelData[levelIndex];
    int offset = levelStride[levelIndex] * entry;
    if (mode == 1) {
      x -= (bs[offset + 0] & 255) / 2;
    }

    // Six-byte entries add signed offsets in bytes 4-5; the position and the clip origin both move
    // by them, so an offset of (3, -2) draws 3 pixels left and 2 down.
    if (levelStride[levelIndex] == 6) {
      int clipX = screen.getClipX();
      int clipY = screen.getClipY();
      int clipWidth = screen.getClipWidth();
      int clipHeight = screen.getClipHeight();
      screen.setClip(clipX - bs[offset + 4], clipY - bs[offset + 5], clipWidth, clipHeight);
      x -= bs[offset + 4];
      y -= bs[offset + 5];
    }

    if (mirrored) {
      MathUtil.drawImageScaled(screen, levelImages[levelIndex][frame], x, y,
          bs[offset + 0] & 255, bs[offset + 1] & 255, bs[offset + 2] & 255, bs[offset + 3] & 255, 0, true);
    } else {
      screen.drawRegion(levelImages[levelIndex][frame],
          bs[offset + 2] & 255, bs[offset + 3] & 255, bs[offset + 0] & 255, bs[offset + 1] & 255, 0, x, y, 0);
    }
  }

  /**
   * Loads the text with id count + unused into text and returns its length.
   */
  public static final int measureText(TextSource text, int start, int count, int unused) {
    BitmapFont.selectGlyph(count + unused, text);
    return text.length;
  }

  /**
   * Same text lookup, returned through TextSource.render with the row 0 cache.
   */
  public static final TextSource renderTextSprite(TextSource text, int start, int count, int unused) {
    BitmapFont.selectGlyph(count + unused, text);
    return text.render(textCache[0]);
  }

  /**
   * Style 255 is shorthand for text id 8 with style 0. A text id with bit 15 set returns a cached
   * runtime text instead, so 0x8001 with style 3 reads textCache[1][3]; other ids are looked up as
   * count + style.
   */
  public static final TextSource renderCachedText(TextSource text, int start, int count, int style) {
    if (style == 255) {
      style = 0;
      count = 8;
    }

    TextSource result;
    if ((count & 0x8000) != 0) {
      int page = count & 32767;
      short length = textCache[page][style].length;
      if ((result = textCache[page][style].subText(0, length)) == null) {
      }
    } else {
      BitmapFont.selectGlyph(count + style, text);
      result = text.render(textCache[0]);
    }

    return result;
  }

  /**
   * Switches BitmapFont to the font for measuring; loadedFont is reset so the next draw reinstalls
   * the drawing image.
   */
  public static final int measureFontText(int font, TextSource text, int start, int count) {
    BitmapFont.restoreState(fonts[font]);
    loadedFont = -1;
    return BitmapFont.measureText(text, start, count);
  }

  /**
   * Lets outside callers draw one line through the cached font setup after binding their Graphics.
   */
  public static final void drawTextBox(Graphics graphics, int x, int y, int font, TextSource text, int start, int count, int fontSlot, int color, int flags, boolean wrap) {
    screen = graphics;
    BitmapFont.setGraphics(graphics);
    drawTextLine(x, y, font, text, start, count, fontSlot, color, flags);
  }

  public static final void drawTextIfMirrored(int x, int y, int font, TextSource text, int start, int count, int fontSlot, int color) {
    if (!mirrored) {
      return;
    }
    drawTextLine(x, y, font, text, start, count, fontSlot, color, 0);
  }

  /**
   * Mirrored mode draws at (240 - y, x). The font table entry at tableOffset + font * 6 names the
   * asset whose frame fontSlot holds the glyph image, and it is installed only when font or slot
   * changed.
   */
  private static void drawTextLine(int x, int y, int font, TextSource text, int start, int count, int fontSlot, int color, int flags) {
    int drawX;
    int drawY;
    if (mirrored) {
      drawX = 240 - y;
      drawY = x;
    } else {
      drawX = x;
      drawY = y;
    }

    if (loadedFont != font || loadedFontSlot != fontSlot) {
      BitmapFont.restoreState(fonts[font]);
      BitmapFont.createState(levelImages[menuData[tableOffset + font * 6 + 0] & 255][fontSlot]);
      loadedFontSlot = fontSlot;
      loadedFont = font;
    }
    BitmapFont.drawText(text, start, count, drawX, drawY, flags);
  }

  /**
   * Breaks the text at the box width and returns its total height in pixels. lineHeight becomes
   * the number of lines that fit, so a 60-pixel box with 14-pixel lines holds 4. vars[253] tells
   * whether lines lie above the scroll offset and vars[254] whether lines remain below.
   */
  public static final int layoutWrappedText(int font, TextSource text, int start, int count, int width, int height) {
    BitmapFont.restoreState(fonts[font]);
    loadedFont = -1;
    BitmapFont.breakLinesAt(text, start, count, lineWidths, width, (short)92);
    int lineHeightValue = BitmapFont.getLineHeight();
    lineHeight = height / lineHeightValue;
    lineCount = lineWidths[0];
    if (scrollOffset <= 0) {
      vars[253] = 0;
    } else {
      vars[253] = 1;
    }

    if (scrollOffset + lineHeight >= lineCount) {
      vars[254] = 0;
    } else {
      vars[254] = 1;
    }

    return lineCount * lineHeightValue;
  }

  public static final int fontLineHeight(int font) {
    BitmapFont.restoreState(fonts[font]);
    loadedFont = -1;
    return BitmapFont.getLineHeight();
  }

  /**
   * Draws the visible part of the text laid out by layoutWrappedText, so that call must come first
   * for the same text and font. visibleLines is at most lineHeight and at most the lines left
   * after lineIndex.
   */
  public static final void drawWrappedLine(Graphics graphics, int lineIndex, int x, int y, int font, TextSource text, int start, int count, int fontSlot, int color, int flags, boolean wrap) {
    BitmapFont.setGraphics(graphics);
    if (loadedFont != font || loadedFontSlot != fontSlot) {
      BitmapFont.restoreState(fonts[font]);
      BitmapFont.createState(levelImages[menuData[tableOffset + font * 6 + 0] & 255][fontSlot]);
      loadedFontSlot = fontSlot;
      loadedFont = font;
    }

    int visibleLines = lineHeight;
    if (lineCount - lineIndex <= visibleLines) {
      visibleLines = lineCount - lineIndex;
    }

    // Break entries start at index 1 of lineWidths because index 0 holds the count, so the start
    // index is moved to at least 1.
    if (lineIndex < 1) {
      lineIndex = 1;
    }

    if (lineIndex != 1) {
      lineIndex++;
    }

    int drawX;
    int drawY;
    if (mirrored) {
      drawX = 240 - y;
      drawY = x;
    } else {
      drawX = x;
      drawY = y;
    }

    // With flag 1 (centred) the text is nudged 2 pixels right.
    if ((flags & 1) != 0) {
      drawX += 2;
    }

    BitmapFont.drawLines(text, lineWidths, lineIndex, visibleLines, drawX, drawY, flags);
    // When more lines remain than fit, except in state 7, a two-space text is drawn right after
    // the last visible line, at that line's width from drawX (halved when centred); if it would
    // pass x 240 it is placed at 245 minus its width.
    if (lineCount - lineIndex >= lineHeight && menuState != 7) {
      char[] spaces = new char[]{' ', ' '};
      int offsetX;
      if ((flags & 1) != 0) {
        offsetX = measureFontText(
            font, text, start, lineWidths[lineIndex + visibleLines] - lineWidths[lineIndex + visibleLines - 1] - 1) / 2;
      } else {
        offsetX = measureFontText(
            font, text, start, lineWidths[lineIndex + visibleLines] - lineWidths[lineIndex + visibleLines - 1] - 1);
      }

      TextSource spaceText = GameCanvas.createTextSprite(spaces, 0, spaces.length);
      int spaceWidth = measureFontText(font, spaceText, 0, spaces.length);
      int spaceX = drawX + offsetX;
      int spaceY = drawY + fontLineHeight(font) * (visibleLines - 1);
      if (spaceX + spaceWidth > 240) {
        spaceX = 240 - spaceWidth;
        spaceX += 5;
      }

      screen.setClip(0, 0, 240, 320);
      drawTextLine(spaceX, spaceY, font, spaceText, 0, spaces.length, fontSlot, color, flags);
      return;
    }

    // In menu 1 state 7 with fastForward set and all lines shown, the MIDlet version is drawn
    // after the last line instead.
    if (lineCount - lineIndex < lineHeight && fastForward && menuId == 1 && menuState == 7) {
      int offsetX;
      if ((flags & 1) != 0) {
        offsetX = measureFontText(
            font, text, start, lineWidths[lineIndex + visibleLines] - lineWidths[lineIndex + visibleLines - 1] - 1) / 2;
      } else {
        offsetX = measureFontText(
            font, text, start, lineWidths[lineIndex + visibleLines] - lineWidths[lineIndex + visibleLines - 1] - 1);
      }

      scratchText.setLength(0);
      scratchText.append(version[0]);
      scratchText.append('.');
      scratchText.append(version[1]);
      scratchText.append('.');
      scratchText.append(version[2]);
      TextSource versionText = TextSource.create(scratchText.toString(), 0);
      int textX = drawX + offsetX;
      int textY = drawY + fontLineHeight(font) * (visibleLines - 1);
      screen.setClip(0, 0, 240, 320);
      drawTextLine(textX, textY, font, versionText, 0, versionText.length, fontSlot, color, flags);
    }
  }

  /**
   * Writes value as ASCII digits into buffer at offset and returns the bytes written; a negative
   * value gets a leading '-'. digits sets how many low digits are looked at, leading zeros are
   * skipped unless padding is nonzero, and the last digit is always written. 42 with 4 digits
   * gives "42" (2 bytes), with padding "0042"; 1234 with 2 digits gives "34".
   */
  public static final int formatDecimal(byte[] buffer, int offset, int value, int digits, int padding) {
    int written = 0;
    if (value < 0) {
      buffer[offset] = 45;
      value = -value;
      written = 1;
    }

    int divisor = 1;
    for (int i = digits - 1; i > 0; i--) {
      divisor *= 10;
    }

    for (int i = digits; i > 0; i--) {
      int digit = value / divisor % 10;
      if (i == 1 || padding != 0 || digit != 0) {
        buffer[offset + written] = (byte)(digit + 48);
        padding = 1;
        written++;
      }

      divisor /= 10;
    }

    return written;
  }

  // Draws a 9-slice style grid: the middle column/row is repeated to fill the requested size.
  private static void drawGridCells(int offset, int x, int y, int width, int height, int cols, int rows) {
    // A first pass measures the nested commands: row 0 gives the column widths and column 0 the
    // row heights. The middle row and column are repeated (space left / middle size + 1 times) and
    // the last middle copy is cut to end where the right column starts: widths 10, 20, 10 in 95
    // pixels give three 20-pixel copies, one of 15, and the right column at 85. The middle sizes
    // must be nonzero.
    int[] colWidths = new int[]{0, 0, 0};
    int[] rowHeights = new int[]{0, 0, 0};
    offset += 2;
    int start = offset;

    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < cols; col++) {
        if (row == 0) {
          colWidths[col] = sumCellWidths(offset);
        }

        if (col == 0) {
          rowHeights[row] = sumCellHeights(offset);
        }

        offset += commandSize(offset);
      }
    }

    int cellOffset = start;
    int cellTop = y;

    for (int row = 0; row < rows; row++) {
      int repeat = 1;
      if (row == 1) {
        // For a one-row or one-column strip the loop never reaches index 1 in that direction, so
        // only three cells are drawn there.
        repeat = (height - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
      }

      int rowStart = cellOffset;

      for (; repeat > 0; repeat--) {
        int cellLeft = x;
        cellOffset = rowStart;

        for (int col = 0; col < cols; col++) {
          int colRepeat = 1;
          if (col == 1) {
            colRepeat = (width - (colWidths[0] + colWidths[2])) / colWidths[1] + 1;
          }

          for (; colRepeat > 0; colRepeat--) {
            int cellWidth = colWidths[col];
            if (col == 1 && colRepeat == 1) {
              cellWidth = x + width - colWidths[2] - cellLeft;
            }

            drawCommand(cellOffset, false, cellLeft, cellTop, cellWidth, rowHeights[row], 0);
            cellLeft += cellWidth;
          }

          cellOffset += commandSize(cellOffset);
        }

        cellTop += rowHeights[row];
      }

      // After the repeated middle rows the bottom row is placed flush with y + height, drawing
      // over the last middle copy when the space does not divide evenly.
      if (row == 1) {
        cellTop = y + height - rowHeights[2];
      }
    }
  }

  /**
   * Natural width of a command: region or image width, image width times the repeat count for type
   * 6, and byte 2 for boxes, texts and numbers. A 3x3 grid or horizontal strip adds its first
   * three nested commands, its top row; a vertical strip takes its first.
   */
  private static int sumCellWidths(int offset) {
    int total = 0;
    switch (drawCommands[offset] & 255) {
      case 1:
        total = levelByteA(drawCommands[offset + 2] & 255, drawCommands[offset + 3] & 255);
        break;
      case 3:
        total = imageWidth(drawCommands[offset + 2] & 255);
        break;
      case 4:
      case 10:
        offset += 2;

        for (int i = 0; i < 3; i++) {
          total += sumCellWidths(offset);
          offset += commandSize(offset);
        }
        break;
      case 5:
        total = drawCommands[offset + 2] & 255;
        break;
      case 6:
        total = imageWidth(drawCommands[offset + 2] & 255) * (drawCommands[offset + 3] & 255);
        break;
      case 7:
      case 8:
      case 12:
        total = drawCommands[offset + 2] & 255;
        break;
      case 11:
        offset += 2;
        total = 0 + sumCellWidths(offset);
        break;
      default:
        break;
    }

    return total;
  }

  /**
   * Natural height, matching sumCellWidths: byte 3 for boxes, texts and numbers. A 3x3 grid adds
   * the first command of each row, stepping three commands per row; a horizontal strip takes its
   * first child and a vertical strip adds all three.
   */
  private static int sumCellHeights(int offset) {
    int total = 0;
    switch (drawCommands[offset] & 255) {
      case 1:
        total = levelByteB(drawCommands[offset + 2] & 255, drawCommands[offset + 3] & 255);
        break;
      case 3:
        total = imageHeight(drawCommands[offset + 2] & 255);
        break;
      case 4:
        offset += 2;

        for (int i = 0; i < 3; i++) {
          total += sumCellHeights(offset);

          for (int j = 0; j < 3; j++) {
            offset += commandSize(offset);
          }
        }
        break;
      case 5:
        total = drawCommands[offset + 3] & 255;
        break;
      case 6:
        total = imageHeight(drawCommands[offset + 2] & 255);
        break;
      case 7:
      case 8:
      case 12:
        total = drawCommands[offset + 3] & 255;
        break;
      case 10:
        offset += 2;
        total = 0 + sumCellHeights(offset);
        break;
      case 11:
        offset += 2;

        for (int i = 0; i < 3; i++) {
          total += sumCellHeights(offset);
          offset += commandSize(offset);
        }
        break;
      default:
        break;
    }

    return total;
  }

  /**
   * Draws one command clipped to its cell. Byte 0 is the type and byte 1 a visibility flag, where
   * zero draws nothing. align 1 anchors to the right edge, 2 to the centre and anything else to
   * the left; inner is true when the cell size comes from the layout, otherwise a box takes its
   * own size from bytes 2-3.
   */
  private static void drawCommand(int offset, boolean inner, int x, int y, int width, int height, int align) {
    if (mirrored) {
      screen.setClip(240 - y - height, x, height, width);
    } else {
      screen.setClip(x, y, width, height);
    }

    int anchor;
    if (align == 1) {
      x += width;
      anchor = 8;
    } else if (align == 2) {
      x += width / 2;
      anchor = 1;
    } else {
      anchor = 4;
    }

    switch (drawCommands[offset] & 255) {
      case 1:
        if (drawCommands[offset + 1] != 0) {
          drawLevelSprite(x, y, drawCommands[offset + 2] & 255, drawCommands[offset + 3] & 255, drawCommands[offset + 4] & 255, anchor);
          return;
        }
        break;
      case 3:
        if (drawCommands[offset + 1] != 0) {
          drawImageAt(x, y, drawCommands[offset + 2] & 255, drawCommands[offset + 3] & 255, anchor);
          return;
        }
        break;
      case 4:
        if (drawCommands[offset + 1] != 0) {
          drawGridCells(offset, x, y, width, height, 3, 3);
          return;
        }
        break;
      case 5:
        if (drawCommands[offset + 1] != 0) {
          if (!inner) {
            width = drawCommands[offset + 2] & 255;
            height = drawCommands[offset + 3] & 255;
          }

          screen.setClip(0, 0, 240, 320);
          // A negative byte 13 first fills a copy offset by one pixel in the colour of bytes
          // 10-12.
          if (drawCommands[offset + 13] < 0) {
            screen.setColor(drawCommands[offset + 10] & 255, drawCommands[offset + 11] & 255, drawCommands[offset + 12] & 255);
            fillRectAt(screen, x + 1, y + 1, width, height);
          }

          // In high-resolution mode an alpha byte 14 other than 255 turns the box into one
          // translucent ARGB fill of colour bytes 4-6 through pixelBuffer, which must hold width *
          // height ints.
          if (hiResMode && (drawCommands[offset + 14] & 255) != 255) {
            for (int i = 0; i < width * height; i++) {
              pixelBuffer[i] = (drawCommands[offset + 14] & 255) << 24
                  | (drawCommands[offset + 4] & 255) << 16
                  | (drawCommands[offset + 5] & 255) << 8
                  | (drawCommands[offset + 6] & 255) << 0;
            }

            drawRgbAt(screen, pixelBuffer, x, y, width, height);
            return;
          }

          // Otherwise the box is filled in colour 4-6 and then one pixel narrower and shorter in
          // colour 7-9, leaving a 1-pixel edge on the right and bottom.
          screen.setColor(drawCommands[offset + 4] & 255, drawCommands[offset + 5] & 255, drawCommands[offset + 6] & 255);
          fillRectAt(screen, x, y, width, height);
          screen.setColor(drawCommands[offset + 7] & 255, drawCommands[offset + 8] & 255, drawCommands[offset + 9] & 255);
          fillRectBox(screen, x, y, width - 1, height - 1);
          return;
        }
        break;
      case 6:
        if (drawCommands[offset + 1] != 0) {
          int scaled;
          // Bytes 5-8 hold a big-endian value; below the maximum in byte 4 the width is scaled to
          // it, so 3 of 4 shrinks 80 pixels to 60. The image in byte 2, frame byte 9, is then
          // drawn byte 3 times side by side, cut off by the clip.
          if ((scaled = (drawCommands[offset + 5] & 255) << 24
                  | (drawCommands[offset + 6] & 255) << 16
                  | (drawCommands[offset + 7] & 255) << 8
                  | (drawCommands[offset + 8] & 255) << 0)
              < drawCommands[offset + 4]) {
            width = scaled * width / drawCommands[offset + 4];
          }

          screen.setClip(x, y, width, height);

          for (int count = drawCommands[offset + 3] & 255; count > 0; count--) {
            drawImageAt(x, y, drawCommands[offset + 2] & 255, drawCommands[offset + 9] & 255, anchor);
            x += imageWidth(drawCommands[offset + 2] & 255);
          }
        }
        break;
      case 7:
        if (drawCommands[offset + 1] != 0) {
          // Text ids are stored big-endian in bytes 4-5, with the style in byte 6, the font in
          // byte 7 and the font slot in byte 8.
          scratchSprite = renderCachedText(
              scratchSprite, 0, (drawCommands[offset + 4] & 255) << 8 | drawCommands[offset + 5] & 255, drawCommands[offset + 6] & 255
          );
          drawTextLine(
              x, y, drawCommands[offset + 7] & 255, scratchSprite, 0, scratchSprite.length, drawCommands[offset + 8] & 255, 255, 16 | anchor
          );
          return;
        }
        break;
      case 8:
        if (drawCommands[offset + 1] != 0) {
          scratchSprite = renderCachedText(
              scratchSprite, 0, (drawCommands[offset + 4] & 255) << 8 | drawCommands[offset + 5] & 255, drawCommands[offset + 6] & 255
          );
          // Byte 9 zero centres a short text vertically in the box and fills a background of
          // colour 10-12, unless that colour packs to 16777214.
          int textHeight = layoutWrappedText(drawCommands[offset + 7] & 255, scratchSprite, 0, scratchSprite.length, width, height);
          if (drawCommands[offset + 9] == 0) {
            if (textHeight < height) {
              y += (height - textHeight) / 2;
              height = textHeight;
            }

            screen.setClip(0, 0, 240, 320);
            screen.setColor(drawCommands[offset + 10] & 255, drawCommands[offset + 11] & 255, drawCommands[offset + 12] & 255);
            if (((drawCommands[offset + 10] & 255) << 16 | (drawCommands[offset + 11] & 255) << 8 | drawCommands[offset + 12] & 255) != 16777214) {
              fillRectAt(screen, x - 1, y, width + 4, height);
            }
          }

          int unusedIndex = 0;
          int textCenterX = x + width / 2;
          // Drawing starts at the box centre from the current scroll offset; 17 is HCENTER|TOP.
          drawWrappedLine(screen, scrollOffset, textCenterX, y, drawCommands[offset + 7] & 255, scratchSprite, 0, textHeight, drawCommands[offset + 8] & 255, 255, 17, false);
          return;
        }
        break;
      case 10:
        if (drawCommands[offset + 1] != 0) {
          drawGridCells(offset, x, y, width, height, 3, 1);
          return;
        }
        break;
      case 11:
        if (drawCommands[offset + 1] != 0) {
          drawGridCells(offset, x, y, width, height, 1, 3);
          return;
        }
        break;
      case 12:
        if (drawCommands[offset + 1] != 0) {
          int number;
          // Numbers under 1000 are written into the reused three-char digit text, so 47 draws "47"
          // with 2 digits. Larger values go through formatDecimal with byte 2 as the digit count
          // and byte 3 as padding.
          if ((number = (drawCommands[offset + 6] & 255) << 24
                  | (drawCommands[offset + 7] & 255) << 16
                  | (drawCommands[offset + 8] & 255) << 8
                  | drawCommands[offset + 9] & 255)
              < 1000) {
            int digits;
            if (number < 10) {
              digits = 1;
              digitSprite.setCharAt(0, (char)(number + 48));
            } else if (number < 100) {
              digits = 2;
              digitSprite.setCharAt(0, (char)(number / 10 + 48));
              digitSprite.setCharAt(1, (char)(number % 10 + 48));
            } else {
              digits = 3;
              int tens = number % 100;
              digitSprite.setCharAt(0, (char)(number / 100 + 48));
              digitSprite.setCharAt(1, (char)(tens / 10 + 48));
              digitSprite.setCharAt(2, (char)(number % 10 + 48));
            }

            drawTextLine(x, y, drawCommands[offset + 4] & 255, digitSprite, 0, digits, drawCommands[offset + 5] & 255, 255, 16 | anchor);
            return;
          }

          int textLength = formatDecimal(textBytes, 0, number, drawCommands[offset + 2], drawCommands[offset + 3]);
          textSprite = makeStringFromBytes(textBytes, 0, textLength);
          drawTextLine(x, y, drawCommands[offset + 4] & 255, textSprite, 0, textLength, drawCommands[offset + 5] & 255, 255, 16 | anchor);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Bytes taken by a command, so siblings can be stepped over. Grids add 2 header bytes and take
   * the size of the nested command at offset + 2 nine times (type 4) or three times (types 10 and
   * 11), so all nested commands of one grid must be the same size.
   */
  private static int commandSize(int offset) {
    int size = 0;
    switch (drawCommands[offset] & 255) {
      case 1:
        size = 5;
        break;
      case 3:
        size = 4;
        break;
      case 4:
        offset += 2;
        size += 2;

        for (int i = 0; i < 9; i++) {
          size += commandSize(offset);
        }
        break;
      case 5:
        size = 15;
        break;
      case 6:
        size = 10;
        break;
      case 7:
        size = 9;
        break;
      case 8:
        size = 13;
        break;
      case 10:
      case 11:
        offset += 2;
        size += 2;

        for (int i = 0; i < 3; i++) {
          size += commandSize(offset);
        }
        break;
      default:
        break;
    }

    return size;
  }

  /**
   * Restores drawCommands from the script, undoing every patch made by applyPatches.
   */
  private static void copyCommands() {
    int length = tableOffset - dataEnd;
    System.arraycopy(menuData, dataEnd, drawCommands, 0, length);
  }

  /**
   * Reads a patch list from the stream and, when apply is true, writes it into drawCommands; with
   * apply false the same bytes are consumed, so readPos still ends past the list. Each patch names
   * a command index, a byte position counted from one past the command's offset, and flags whose
   * low three bits give the byte count.
   */
  private static void applyPatches(boolean apply) {
    int count = readStreamByte();

    for (int i = 0; i < count; i++) {
      int entry = readStreamByte();
      int target = readStreamByte() + 1 + (drawCommands[(entry << 1) + 0] & 255 | (drawCommands[(entry << 1) + 1] & 255) << 8);
      int flags = readStreamByte();
      int extra = 0;
      // Bits 6 and 7 add an extra byte. With bit 7 it names a var written big-endian, so two bytes
      // of vars[5] = 0x0102 write 0x01 then 0x02; with bit 6 each byte becomes 1 when a scroll
      // list or overflowing text exists, else 0.
      if ((flags & 192) != 0) {
        extra = readStreamByte();
      }

      for (int bit = 0; bit < (flags & 7); bit++) {
        int value;
        if ((flags & 64) != 0) {
          value = 0;
          if (scrollState[7] > 0 || lineCount > lineHeight) {
            value = 1;
          }
        } else if ((flags & 128) != 0) {
          value = vars[extra] >> ((flags & 7) - 1 - bit) * 8 & 255;
        } else {
          value = readStreamByte();
        }

        if (apply) {
          drawCommands[target] = (byte)value;
        }

        target++;
      }
    }
  }

  /**
   * Draws one node of the state's tree from readPos and returns the next step number, so step
   * nodes are numbered in drawing order. Each node starts with a flag byte and a rectangle of four
   * 16-bit values relative to the parent origin (x, y).
   */
  private static int drawNode(int step, int flags, int x, int y) {
    int closeIndex = 255;
    short[] pos = tmpStates;
    int nodeFlags = readStreamByte();

    for (int i = 0; i < 4; i++) {
      pos[i] = (short) readStreamShort();
    }

    // A parent marked as a scroll container passes bit 0: the child is shifted by the scroll
    // offsets and hidden with flag 2 when its top is outside the visible height scrollState[8].
    if ((flags & 1) != 0) {
      flags = 0;
      pos[0] -= scrollState[1];
      pos[1] -= scrollState[6];
      if (pos[1] < 0 || pos[1] >= scrollState[8]) {
        flags = 2;
      }
    }

    pos[0] += x;
    pos[1] += y;
    int px = pos[0];
    short py = pos[1];
    int openIndex;
    int childCount;
    int mode;
    // Types 0 and 1 are containers: a child count, then optional bytes for the open command (bit
    // 7), a focused alternative (bit 6), a scroll container mark (bit 5), horizontal scrolling
    // (bit 4) and a close command (bit 3).
    if ((nodeFlags & 3) < 2) {
      int altIndex = 255;
      openIndex = 255;
      childCount = readStreamByte();
      if ((nodeFlags & 128) != 0) {
        openIndex = readStreamByte();
      }

      if ((nodeFlags & 64) != 0) {
        altIndex = readStreamByte();
      }

      // collectingSteps is true only inside the template of the focused step, so the alternative
      // command draws the focus.
      if (collectingSteps && altIndex != 255) {
        openIndex = altIndex;
      }

      if ((nodeFlags & 32) != 0) {
        readStreamByte();
        flags = 1;
      }

      if ((nodeFlags & 16) != 0) {
        px -= scrollState[1];
      }

      if ((nodeFlags & 8) != 0) {
        closeIndex = readStreamByte();
      }

      // Keeps the node's own rectangle in slots 4-7 for adjustPosition.
      System.arraycopy(pos, 0, pos, 4, 4);
      mode = 0;
    } else {
      // Type 3 places a template, with its patches applied to fresh commands. When bit 7 marks it
      // as a step, its key table (4 bytes of moves, a length, the opcodes) is skipped here and,
      // for the focused step, remembered in savedReadPos for processKeys.
      if ((nodeFlags & 3) == 3) {
        int templateIndex = readStreamByte();
        copyCommands();
        applyPatches(true);
        if ((nodeFlags & 128) != 0) {
          // With stepCount 0 every step node counts as focused, so the last one drawn provides the
          // key table.
          if (stepCount == 0 || stepIndex == step) {
            collectingSteps = true;
            savedReadPos = readPos;
          }

          readPos += 4;
          int skip = readStreamByte();
          readPos += skip;
          step++;
        }

        int savedPos = readPos;
        // Jumps to the template body through the 16-bit template table at dataStart, draws it at
        // this node's position, then restores the stream and the unpatched commands.
        readPos = menuData[dataStart + templateIndex * 2 + 0] & 255 | (menuData[dataStart + templateIndex * 2 + 1] & 255) << 8;
        readStreamByte();
        // Template patches only take effect inside the focused step; elsewhere they are consumed
        // without writing.
        applyPatches(collectingSteps);
        drawNode(step, flags, px, py);
        collectingSteps = false;
        copyCommands();
        readPos = savedPos;
        return step;
      }

      // Type 2 is a leaf: a command index and a mode byte whose low two bits give the alignment
      // and whose higher bits pick the adjustPosition case.
      openIndex = readStreamByte();
      mode = readStreamByte();
      childCount = 0;
    }

    if ((flags & 2) != 0) {
      openIndex = 255;
      closeIndex = 255;
    }

    // Mode 2 passes inner as false, so a box is drawn at its own size instead of the node's.
    if (openIndex != 255) {
      int spriteOffset = drawCommands[(openIndex << 1) + 0] & 255 | (drawCommands[(openIndex << 1) + 1] & 255) << 8;
      adjustPosition(menuId, pos, mode >> 2);
      drawCommand(spriteOffset, mode != 2, pos[0], pos[1], pos[2], pos[3], mode & 3);
    }

    // tmpStates is shared by every level, so the rectangle for the close command is pushed before
    // the children overwrite it; px and py keep this node's origin for the same reason.
    if (closeIndex != 255 && stateDepth < 8) {
      System.arraycopy(pos, 0, savedStates[stateDepth++], 0, 4);
    } else {
      closeIndex = 255;
    }

    for (int i = 0; i < childCount; i++) {
      step = drawNode(step, flags, px, py);
    }

    if (closeIndex != 255) {
      short[] saved = savedStates[--stateDepth];
      drawCommand(drawCommands[(closeIndex << 1) + 0] & 255 | (drawCommands[(closeIndex << 1) + 1] & 255) << 8, mode != 2, saved[0], saved[1], saved[2], saved[3], mode & 3);
    }

    return step;
  }

  /**
   * Walks the state's var bindings, six bytes each: a var index, its flags and a 32-bit value.
   * With flag bit 6 the value is a register index, copied into the var when loading (apply false)
   * and back into the register when applying; otherwise it is the var's starting value, set only
   * when loading. varFlags is refreshed in both directions.
   */
  private static void syncVars(boolean apply) {
    if (menuOffset >= 0) {
      int savedPos = readPos;
      readPos = menuOffset;
      readPos += 7;
      int count = readStreamByte() / 6;

      for (int i = 0; i < count; i++) {
        int reg = readStreamByte();
        int flags = readStreamByte();
        varFlags[reg] = (byte)flags;
        int value = readStreamInt();
        if ((flags & 64) != 0) {
          if (apply) {
            registers[value] = vars[reg];
          } else {
            vars[reg] = registers[value];
          }
        } else if (!apply) {
          vars[reg] = value;
        }
      }

      readPos = savedPos;
    }
  }

  public static final void redrawWithVariant(int variant) {
    enterMenuState(variant);
  }

  /**
   * Switches the open menu to another state: leaveState handles the old one first, the state
   * record is parsed, vars are cleared and loaded from the bindings, and dispatchAction runs the
   * new state's entry code before a repaint.
   */
  public static final void enterMenuState(int state) {
    leaveState(menuId, menuState, state);
    // Menu 1 state 2 becomes state 3 when selectedTeam is not -1, which is also stored in
    // registers[198].
    if (menuId == 1 && state == 2) {
      int slots = 5;
      int extraCount = 0;
      GameCanvas.assetsReady = false;
      if (selectedTeam != -1) {
        registers[208] = 202;
        slots++;
        GameCanvas.refreshTeams();
        registers[198] = selectedTeam;
      }

      switch (slots) {
        case 6:
          state = 3;
          break;
        case 7:
          state = 4;
          break;
        default:
          break;
      }
    }

    scrollOffset = 0;
    lineHeight = -1;
    stepIndex = 0;
    collectingSteps = false;
    savedReadPos = -1;
    menuState = state;
    dataStart = menuData[4] & 255 | (menuData[5] & 255) << 8;
    dataEnd = menuData[6] & 255 | (menuData[7] & 255) << 8;
    tableOffset = menuData[8] & 255 | (menuData[9] & 255) << 8;
    recordPos = menuData[2] & 255 | (menuData[3] & 255) << 8;
    // The state table starts with the state count followed by 16-bit offsets; a state past the
    // count leaves menuOffset at -1.
    if (menuState < (menuData[recordPos] & 255)) {
      recordPos++;
      recordPos = menuOffset = menuData[recordPos + menuState * 2 + 0] & 255 | (menuData[recordPos + menuState * 2 + 1] & 255) << 8;
      // Bytes 0-5 are paint settings and byte 6 the step count; then the var bindings and two more
      // bytes are skipped.
      recordPos += 6;
      stepCount = readByte();
      int bonusLength = readByte();
      recordPos += bonusLength;
      readByte();
      readByte();
      int i = 0;
      int j = 0;

      // Two optional counter blocks follow, each led by its length (0 for none): the highest
      // index, a 16-bit size, and a table of 16-bit values starting right after them.
      while (i < 2) {
        scrollState[j + 0] = 0;
        scrollState[j + 1] = 0;
        scrollState[j + 2] = -1;
        int stepLength;
        if ((stepLength = readByte()) > 0) {
          scrollState[j + 2] = readByte();
          scrollState[j + 3] = readShort();
          scrollState[j + 4] = recordPos;
          recordPos += stepLength - 3;
        }

        i++;
        j += 5;
      }
    } else {
      menuOffset = -1;
    }

    for (int i = 0; i < 256; i++) {
      vars[i] = 0;
      varFlags[i] = 0;
    }

    syncVars(false);
    // A locale picked elsewhere is written into register 2 at the next menu 1 state change.
    if (pendingSlot >= 0 && menuId == 1) {
      registers[2] = savedSlot = pendingSlot;
      pendingSlot = -1;
    }

    dispatchAction(menuId, menuState);
    redrawFlag = 1;
  }

  /**
   * Runs the key table of the focused step, then handles text paging, the counters and the
   * indicator flags, and returns the keys not consumed. savedReadPos is -1 when no step is
   * focused.
   */
  private static int processKeys(int keys) {
    if (savedReadPos > 0) {
      recordPos = savedReadPos;
      int pending = -1;
      int handled = 0;
      int moves;
      // The first int of the table packs a control id in its top byte (255 for none) and four
      // signed 6-bit step moves used below.
      int control = (moves = readInt()) >> 24 & 255;

      for (int count = readByte(); count > 0; count -= 2) {
        int opA = readByte();
        int opB = readByte();
        int opArg = 0;
        // Bit 7 of the first byte makes the op conditional: two more bytes name a var and a
        // replacement argument used when that var is 0.
        if ((opA & 128) != 0) {
          int regIndex = readByte();
          opArg = readByte();
          count -= 2;
          if (vars[regIndex] == 0) {
            opB = opArg;
          }
        }

        // The low nibble is the opcode and bits 4-6 choose which key bit triggers it; opcodes 7-9
        // carry one more byte, the register to write.
        int opCode = opA & 15;
        int opGroup = opA >> 4 & 7;
        if (opCode == 7 || opCode == 9 || opCode == 8) {
          opArg = readByte();
          count--;
        }

        if ((keys & 1 << opGroup) != 0) {
          switch (opCode) {
            // Opcodes 0 and 1 jump to state opB (0 first writes bound vars back to registers) and
            // remember the current state; 2 and 3 jump back to it. The jump waits until all ops
            // have run.
            case 0:
              syncVars(true);
            case 1:
              lastMenuId = menuState;
              pending = opB;
              break;
            case 2:
              syncVars(true);
            case 3:
              pending = lastMenuId;
              break;
            // Increment against the limit in the low 6 bits of varFlags: with limit 5, value 4
            // stays 4, or becomes 0 when bit 7 asks for wrapping.
            case 4:
              vars[opB]++;
              if (vars[opB] >= (varFlags[opB] & 63)) {
                if ((varFlags[opB] & 128) == 0) {
                  vars[opB] = (varFlags[opB] & 63) - 1;
                  break;
                }
                vars[opB] -= varFlags[opB] & 63;
              }
              break;
            // Decrement below 0 stops at 0, or wraps to limit - 1 with bit 7.
            case 5:
              vars[opB]--;
              if (vars[opB] < 0) {
                if ((varFlags[opB] & 128) == 0) {
                  vars[opB] = 0;
                  break;
                }
                vars[opB] = (varFlags[opB] & 63) - 1;
              }
              break;
            case 6:
              syncVars(true);
              runAction(menuId, opB);
              break;
            case 7:
            case 8:
            case 9:
              registers[opArg] = opB;
              break;
            default:
              break;
          }

          handled |= 1 << opGroup;
        }
      }

      if (control != 255) {
        keys = handleControl(menuId, menuState, keys, control);
      }

      // Keys that triggered an op are removed so they do not also move the step or scroll.
      keys &= ~handled;
      if (pending >= 0) {
        redrawWithVariant(pending);
      }

      if (stepCount != 0) {
        int unusedStep = 0;
        if ((keys & 1) != 0) {
          // Each direction key adds its 6-bit field of moves: key bit 1 uses bits 12-17, 2 bits
          // 18-23, 4 bits 0-5 and 8 bits 6-11. A field of 63 reads as -1 and moves one step back.
          stepIndex += moves << 14 >> 26;
        }

        if ((keys & 2) != 0) {
          stepIndex += moves << 8 >> 26;
        }

        if ((keys & 4) != 0) {
          stepIndex += moves << 26 >> 26;
        }

        if ((keys & 8) != 0) {
          stepIndex += moves << 20 >> 26;
        }

        // With a scroll list, the window start scrollState[6] moves a row at a time until the
        // focused step's y, read from the list's table, lies between the start and start plus the
        // visible height.
        if (scrollState[7] > 0) {
          int pos = menuData[scrollState[9] + stepIndex * 2 + 0] & 255 | (menuData[scrollState[9] + stepIndex * 2 + 1] & 255) << 8;

          while (pos < scrollState[6] && scrollState[5] > 0) {
            scrollState[5]--;
            scrollState[6] = menuData[scrollState[9] + scrollState[5] * 2 + 0] & 255 | (menuData[scrollState[9] + scrollState[5] * 2 + 1] & 255) << 8;
          }

          while (pos > scrollState[6] + scrollState[8] && scrollState[5] < scrollState[7]) {
            scrollState[5]++;
            scrollState[6] = menuData[scrollState[9] + scrollState[5] * 2 + 0] & 255 | (menuData[scrollState[9] + scrollState[5] * 2 + 1] & 255) << 8;
          }
        }
      }
    }

    // Without a scroll list, key bits 4 and 8 page a wrapped text by one screenful.
    if (scrollState[7] < 0) {
      if ((keys & 4) != 0) {
        scrollOffset -= lineHeight;
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
      }

      if ((keys & 8) != 0 && scrollOffset + lineHeight < lineCount) {
        scrollOffset += lineHeight;
      }
    }

    // The first counter follows key bits 1 and 2; the second follows 4 and 8 only when the state
    // has no steps, because those keys move the step otherwise.
    updateCounter(keys, 1, 0);
    if (stepCount == 0) {
      updateCounter(keys, 4, 5);
    }

    updateScrollFlags();
    return keys;
  }

  /**
   * Moves a counter down on mask and up on mask * 2, kept between 0 and its highest index, then
   * reads the matching 16-bit value from its table: index 2 of a table at 100 reads bytes 104-105.
   */
  private static void updateCounter(int keys, int mask, int index) {
    if (scrollState[index + 2] > 0) {
      if ((keys & mask) != 0) {
        scrollState[index + 0]--;
        if (scrollState[index + 0] < 0) {
          scrollState[index + 0] = 0;
        }
      }

      if ((keys & mask + mask) != 0) {
        scrollState[index + 0]++;
        if (scrollState[index + 0] > scrollState[index + 2]) {
          scrollState[index + 0] = scrollState[index + 2];
        }
      }

      scrollState[index + 1] = menuData[scrollState[index + 4] + scrollState[index + 0] * 2 + 0] & 255
          | (menuData[scrollState[index + 4] + scrollState[index + 0] * 2 + 1] & 255) << 8;
    }
  }

  /**
   * Fills registers from the first record of store "menu" + menuId as 256 big-endian ints. menuId
   * 2 is read as store 1 and stays 1 afterwards. Returns 0 on success, 1 when reading failed and 2
   * when closing failed.
   */
  private static int loadRecord() {
    RecordStore store = null;
    int result = 0;
    int unusedA = 0;
    int failed = 0;

    try {
      if (menuId == 2) {
        menuId = 1;
      }

      store = RecordStore.openRecordStore(new StringBuffer().append("menu").append(menuId).toString(), false);
      byte[] data = new byte[1024];
      System.gc();
      store.getRecord(store.enumerateRecords((RecordFilter)null, (RecordComparator)null, false).nextRecordId(), data, 0);
      int offset = 0;
      int index = 0;

      while (index < 256) {
        registers[index] = (data[offset + 0] & 255) << 24
            | (data[offset + 1] & 255) << 16
            | (data[offset + 2] & 255) << 8
            | (data[offset + 3] & 255) << 0;
        index++;
        offset += 4;
      }
    } catch (Exception e) {
      failed = 1;
      // A missing or unreadable menu 1 store gets default settings, saved at once so the next load
      // finds them.
      if (menuId == 1) {
        registers[4] = 1;
        registers[1] = 1;
        registers[3] = 1;
        registers[236] = 1;
        registers[237] = 1;
        registers[0] = 1;
        saveRecord();
      }
    }

    System.gc();
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
        failed = 2;
      }
    }

    return failed;
  }

  /**
   * Writes all 256 registers as one 1024-byte record, deleting the store first so it holds a
   * single record; unlike loadRecord, id 2 is not mapped to 1. Returns 0, 2 when the store could
   * not be written, or 3 when closing failed.
   */
  private static int saveRecord() {
    RecordStore store = null;
    int unusedA = 0;
    int offset = 0;
    int failed = 0;
    System.gc();
    byte[] data = new byte[1024];
    int index = 0;

    while (index < 256) {
      data[offset + 0] = (byte)(registers[index] >> 24 & 255);
      data[offset + 1] = (byte)(registers[index] >> 16 & 255);
      data[offset + 2] = (byte)(registers[index] >> 8 & 255);
      data[offset + 3] = (byte)(registers[index] >> 0 & 255);
      index++;
      offset += 4;
    }

    try {
      RecordStore.deleteRecordStore(new StringBuffer().append("menu").append(menuId).toString());
    } catch (Exception e) {
    }

    try {
      store = RecordStore.openRecordStore(new StringBuffer().append("menu").append(menuId).toString(), true);
      store.addRecord(data, 0, 1024);
    } catch (Exception e) {
      failed = 2;
    }

    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
        failed = 3;
      }
    }

    return failed;
  }

  /**
   * Per-menu set-up run by the last openMenu step, after registers are cleared.
   */
  private static void initPlatform(int mode) {
    try {
      switch (mode) {
        case 1:
          pixelBuffer = new int[320 * 240];
          hiResMode = true;

          try {
            int unusedB = 0;
            String appVersion;
            if ((appVersion = ((MIDlet)GameCanvas.midlet).getAppProperty("MIDlet-Version")) != null) {
              int dot1;
              // Splits a version such as 2.0.15 at its dots into {2, 0, 15}; a version without two
              // dots throws and keeps what was parsed.
              version[0] = Integer.parseInt(appVersion.substring(0, dot1 = appVersion.indexOf(46, 0)));
              dot1++;
              int dot2;
              version[1] = Integer.parseInt(appVersion.substring(dot1, dot2 = appVersion.indexOf(46, dot1)));
              dot2++;
              version[2] = Integer.parseInt(appVersion.substring(dot2, appVersion.length()));
            }
          } catch (Exception e) {
          }

          // The shirt image bytes are kept so two variants can be built into asset 0 by
          // GameCanvas.createShadedImage.
          try {
            shirtData = ResourceLoader.loadBytes("/mshirt.png");
            levelImages[0] = null;
            levelImages[0] = new Image[2];
            cardSlots = new int[2][10];
            cardGeometry = new int[11][2];
          } catch (Exception e) {
          }

          // These defaults survive only when no record exists; values remembered by
          // releaseResources then win over both.
          registers[0] = 1;
          registers[1] = 1;
          registers[3] = 1;
          registers[236] = 1;
          registers[237] = 1;
          registers[79] = 1;
          loadRecord();
          if (savedVibrate == -1) {
            registers[79] = 1;
            savedVibrate = 1;
          }

          if (savedSound == 1) {
            registers[0] = 1;
          } else if (savedSound == 0) {
            registers[0] = 0;
          }

          if (savedOption2 == 1) {
            registers[1] = 1;
          } else if (savedOption2 == 0) {
            registers[1] = 0;
          }

          SoundPlayer.setEnabled(registers[0] != 0);
          saveRecord();
          return;
        case 2:
          registers[0] = 1;
          break;
        case 3:
          // Menu 3 reads its own store and applies the remembered sound and option; during auto
          // play register 18 is parked in savedOption and zeroed.
          loadRecord();
          if (savedSound == 1) {
            registers[0] = 1;
          } else if (savedSound == 0) {
            registers[0] = 0;
          }

          if (savedOption2 == 1) {
            registers[16] = 1;
          } else if (savedOption2 == 0) {
            registers[16] = 0;
          }

          if (autoPlay) {
            savedOption = registers[18];
            registers[18] = 0;
            return;
          }
          break;
        default:
          break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Menu 1 remembers registers 79, 0 and 1 for the next initPlatform, passes flag and banner
   * choices to GameCanvas when register 194 is 1, saves the registers and frees its images and
   * team data. Menu 3 saves and remembers registers 0 and 16.
   */
  private static void releaseResources(int mode) {
    switch (mode) {
      case 1:
        if (registers != null) {
          savedVibrate = (byte)registers[79];
          savedSound = (byte)registers[0];
          savedOption2 = (byte)registers[1];
        }

        SoundPlayer.stop();
        pixelBuffer = null;
        if (registers != null) {
          if (registers[194] == 1) {
            GameCanvas.flagNumber = registers[200];
            GameCanvas.flagCountry = registers[230];
            GameCanvas.bannerNumber = registers[201];
            GameCanvas.bannerCountry = registers[232];
          }

          saveRecord();
          if (savedSlot >= 0) {
            int unusedC = 0;
            saveRecord();
          }
        }

        teamBlob = null;
        shirtData = null;
        if (cardSlots != null) {
          cardSlots[0] = null;
          cardSlots[1] = null;
        }

        cardSlots = (int[][])null;
        cardGeometry = (int[][])null;
        if (iconImages != null) {
          iconImages[0] = null;
          iconImages[1] = null;
          iconImages[2] = null;
          iconImages[3] = null;
          iconImages[4] = null;
          iconImages[5] = null;
        }

        iconImages = null;
        if (emblemImages != null) {
          emblemImages[0] = null;
          emblemImages[1] = null;
          emblemImages[2] = null;
        }

        emblemImages = null;
        if (registers != null) {
          bestScoreA = registers[236];
          bestScoreB = registers[237];
        }

        System.gc();
        return;
      case 3:
        if (registers != null) {
          saveRecord();
          savedSound = (byte)registers[0];
          savedOption2 = (byte)registers[16];
        }
        break;
      default:
        break;
    }
  }

  /**
   * Entry code for a state, run by enterMenuState after the vars are loaded; the indicator flags
   * are set first and some states override them.
   */
  private static void dispatchAction(int mode, int action) {
    updateScrollFlags();
    switch (mode) {
      case 1:
        switch (action) {
          case 0:
            // State 0 lays out the formation, reads the team's player rows and copies stored
            // player values into vars.
            GameCanvas.layoutBands(registers[203], registers[202], cardGeometry);
            layoutPlayerRow();
            loadPlayerRows(false);
            copyPlayerToVars();
            if (scrollState[2] > 0) {
              vars[251] = 1;
              vars[252] = 1;
            } else {
              vars[251] = 0;
              vars[252] = 0;
            }

            vars[253] = 0;
            vars[254] = 1;
            return;
          case 1:
            if (scrollState[2] > 0) {
              vars[251] = 1;
              vars[252] = 1;
            } else {
              vars[251] = 0;
              vars[252] = 0;
            }

            vars[253] = 0;
            vars[254] = 1;
            GameCanvas.layoutBands(registers[203], registers[202], cardGeometry);
            layoutPlayerRow();
            loadPlayerRows(false);
            return;
          case 7:
            scratchText.setLength(0);
            scratchText.append(version[0]);
            scratchText.append('.');
            scratchText.append(version[1]);
            scratchText.append('.');
            scratchText.append(version[2]);
            // State 7 stores the version text where draw commands read textCache[0][0].
            textCache[0][0] = TextSource.create(scratchText.toString(), 0);
            return;
          case 8:
            // State 8 restores registers 2 and 0 from savedSlot and savedSound.
            registers[2] = savedSlot;
            registers[0] = savedSound;
            return;
          case 9:
            vars[1] = 0;
            GameCanvas.assetsReady = false;
            return;
          case 12:
            if (extraFlag) {
              vars[0] = 1;
              return;
            }

            return;
          case 13:
            // State 13 starts a new deck and then shares the random-opponent code after the
            // switch; state 15 shares it without resetting.
            resetDeck();
            break;
          case 14:
            resetDeck();
            buildPlayerLine();
            return;
          case 15:
            break;
          case 17:
            if (registers[78] == 1) {
              roundIndex = 13;
            }

            GameCanvas.crowdMode = 1;
            // On the first visit rounds are simulated up to roundIndex, and with bonusRoundFlag or
            // register 79 set the second-stage groups are filled from bonusOrder.
            if (roundIndex > registers[185]) {
              playUntilRound(roundIndex + 1);
              if (bonusRoundFlag || registers[79] != 0) {
                pickBonusCard();
              }
            }

            // Sets register 80 or 81 according to the chosen mode.
            if (extraFlag) {
              registers[80] = 1;
            } else if (bonusRoundFlag) {
              registers[81] = 1;
            }

            // A result flagged by markSavePending is applied here, once.
            if (pendingSave) {
              pendingSave = false;
              advanceRound();
            }

            refreshNextRound();
            // Registers 233 and 234 hold the two sides of the player's next fixture, or -1 when
            // there is none left.
            if (registers[233] >= 0 && registers[234] >= 0) {
              vars[0] = cardValues[registers[233]][0];
              vars[1] = cardValues[registers[233]][1];
              vars[2] = cardValues[registers[234]][0];
              vars[3] = cardValues[registers[234]][1];
              registers[230] = registers[191];
              registers[232] = registers[191];
              registers[200] = registers[192];
              registers[201] = registers[192];
              if (reverseView) {
                registers[80] = 1;
              } else {
                registers[81] = 1;
              }

              // Loads the saved player values for this mode before the order is checked.
              saveStateData(playerData, false, reverseView);

              // Players in the first eleven whose stored value has any of bits 3-8 (mask 504) are
              // swapped with a later slot found by scanning from 11, and registers 10-29 are kept
              // equal to 210-229.
              for (int i = 0; i < 20; i++) {
                registers[210 + i] = registers[10 + i];
                if (i < 11 && (playerData[registers[210 + i]] & 504) > 0) {
                  int candidate = 11;
                  boolean found = false;

                  while (true) {
                    for (int j = 0; j < 20; ++j) {
                      if (registers[210 + j] == candidate
                              || (playerData[registers[210 + candidate]] & 504) > 0) {
                        found = true;
                        ++candidate;
                        break;
                      }
                    }

                    if (!found || candidate >= 19) {
                      int swap = registers[210 + i];
                      registers[210 + i] = registers[210 + candidate];
                      registers[210 + candidate] = swap;
                      registers[10 + i] = registers[210 + i];
                      registers[10 + candidate] = registers[210 + candidate];
                      break;
                    }
                  }
                }
              }

              registers[202] = registers[189];
              registers[203] = registers[190];
              registers[5] = registers[186];
              registers[6] = registers[187];
              registers[7] = registers[188];
              loadStateData(true, reverseView);
              // vars[6] marks the stage: 0 for rounds up to 13, 1 up to 16, and 4 + round - 16
              // after that, so round 18 gives 6.
              if (registers[185] <= 13) {
                vars[6] = 0;
              } else if (registers[185] <= 16) {
                vars[6] = 1;
              } else {
                vars[6] = 4 + registers[185] - 16;
              }

              saveRecord();
              return;
            }

            if (reverseView) {
              registers[80] = 0;
            } else {
              registers[81] = 0;
            }

            // Without a fixture the mode's register is cleared and state 27 follows.
            enterMenuState(27);
            return;
          case 18:
            // State 18 shows the four stored results and hides rows whose value is below -100,
            // such as the -101 that resetPlayerData stores.
            writeScores(
                playerData[41],
                playerData[43],
                playerData[47],
                playerData[51]
            );
            vars[0] = playerData[40];
            vars[1] = 0;
            vars[2] = playerData[42];
            vars[3] = 1;
            vars[4] = playerData[44];
            vars[5] = playerData[45];
            vars[6] = playerData[46];
            vars[7] = 2;
            vars[8] = playerData[48];
            vars[9] = playerData[49];
            vars[10] = playerData[50];
            vars[11] = 3;
            if (vars[2] <= 0) {
              vars[13] = 0;
            } else {
              vars[13] = 1;
            }

            if (vars[0] <= 0) {
              vars[12] = 0;
            } else {
              vars[12] = 1;
            }

            if (vars[4] < -100) {
              vars[14] = 0;
            } else {
              vars[14] = 1;
            }

            if (vars[8] < -100) {
              vars[15] = 0;
              return;
            }

            vars[15] = 1;
            return;
          case 19:
            buildCardSprites(0, registers[230], true, false);
            GameCanvas.layoutBands(vars[1], registers[202], cardGeometry);
            setTactics();
            return;
          case 20:
            loadPlayerRows(true);
            return;
          case 22:
            // State 22 lowers the list's highest index by 22 minus registers[193].
            scrollState[7] -= 22 - registers[193];
            if (registers[185] <= 13) {
              // In group rounds the group comes from bits 8-15 of the entry's column 4, later from
              // bits 24-31 minus 1.
              registers[75] = cardTable[selectedCard][4] >> 8 & 0xFF;
              vars[253] = 0;
              vars[254] = 1;
              registers[76] = 0;
              buildSlotLayout(registers[75], registers[76]);
              return;
            }

            registers[75] = (cardTable[selectedCard][4] >> 24 & 0xFF) - 1;
            vars[253] = 0;
            vars[254] = 0;
            registers[76] = 0;
            buildSlotLayout(registers[75], registers[76]);
            return;
          case 24:
            registers[5] = GameCanvas.sounds[0] - 1;
            registers[6] = GameCanvas.sounds[1] - 1;
            registers[7] = GameCanvas.sounds[2] - 1;
            return;
          case 26:
          case 28:
            {
              refreshNextRound();
              registers[76] = 0;
              int unusedD = 0;
              int menuIndex;
              if (registers[185] <= 13) {
                menuIndex = cardTable[selectedCard][4] >> 8 & 0xFF;
              } else {
                menuIndex = (cardTable[selectedCard][4] >> 24 & 0xFF) - 1;
              }

              highlightIndex = menuIndex;
              vars[0] = cardValues[registers[233]][0];
              vars[1] = cardValues[registers[233]][1];
              vars[2] = cardValues[registers[234]][0];
              vars[3] = cardValues[registers[234]][1];
              GameCanvas.flagCountry = vars[0];
              GameCanvas.flagNumber = vars[1];
              GameCanvas.bannerNumber = vars[3];
              GameCanvas.bannerCountry = vars[2];
              buildBoardSlots(false, false);
              vars[100] = registers[185] + 1;
              // vars[101] is twice the group size minus one: 14 for an eight-entry group.
              vars[101] = menuLayouts[menuIndex][0] - 1 << 1;
              vars[15] = cardValues[registers[233]][0] * 13 + cardValues[registers[233]][1];
              vars[16] = cardValues[registers[234]][0] * 13 + cardValues[registers[234]][1];
              if (registers[185] <= 13) {
                if (registers[185] == 0) {
                  GameCanvas.replayMode = true;
                } else {
                  GameCanvas.replayMode = false;
                }

                GameCanvas.difficulty3 = 5;
                vars[0] = 0;
                vars[2] = 0;
                vars[1] = cardTable[registers[233]][4] & 255;
                vars[3] = cardTable[registers[234]][4] & 255;
                vars[6] = 0;
                vars[5] = 4;
                // The round shown leaves out the byes counted in register 83.
                vars[100] = registers[185] + 1 - registers[83];
                setRoundText(vars[100]);
                return;
              }

              vars[0] = 0;
              vars[2] = 0;
              // In later stages each side is shown as stage group * 4 + position, both taken from
              // column 4.
              vars[1] = (((cardTable[registers[233]][4] >> 24) - 1 & 0xFF) << 2)
                  + (cardTable[registers[233]][4] >> 16 & 0xFF);
              vars[3] = (((cardTable[registers[234]][4] >> 24) - 1 & 0xFF) << 2)
                  + (cardTable[registers[234]][4] >> 16 & 0xFF);
              if (registers[185] <= 16) {
                if (registers[185] == 14) {
                  GameCanvas.replayMode = true;
                } else {
                  GameCanvas.replayMode = false;
                }

                GameCanvas.difficulty3 = 4;
                vars[6] = 1;
                vars[5] = 4;
                vars[100] = registers[185] - 13;
                setRoundText(vars[100]);
              } else {
                vars[6] = 2;
                vars[5] = 4 + registers[185] - 16;
              }

              if (registers[185] == 19) {
                GameCanvas.difficulty3 = 8;
                GameCanvas.assetsReady = true;
                return;
              }

              return;
            }
          case 27:
            // State 27 saves and sets vars[0] to 0 only when round 19 has been reached and side
            // 0's score beats side 1's.
            saveRecord();
            if (registers[185] < 19) {
              vars[0] = 1;
              return;
            }

            if (GameCanvas.playerStats[0][8] > GameCanvas.playerStats[1][8]) {
              vars[0] = 0;
              return;
            }

            vars[0] = 1;
            return;
          case 30:
          case 31:
          case 32:
          case 33:
            // Skips negative teamOrder entries; past index 2 it goes back to 0 and stops looking.
            while (teamOrder[teamIndex] < 0) {
              teamIndex++;
              if (teamIndex >= 3) {
                teamIndex = 0;
                break;
              }
            }

            vars[11] = teamOrder[teamIndex];
            levelImages[20][0] = emblemImages[vars[11]];
            selectTeamIndex(action);
            return;
          case 37:
            registers[76] = 0;
            buildSlotLayout(registers[75], registers[76]);
            return;
          default:
            return;
        }

        // Shared by states 13 and 15: the last pick, packed by leaveState in register 82, becomes
        // one side and a random pair the other, nudged by one when both would match. Register 82 =
        // 22 gives vars 2 and 5.
        vars[0] = registers[82] & 3;
        vars[1] = registers[82] >> 2;
        int nextInt = rng.nextInt();
        vars[2] = (nextInt >> 2 & 0x000000FF) % 4;
        vars[3] = (nextInt >> 6 & 0x000000FF) % 12;
        if (vars[0] == vars[2] && vars[1] == vars[3]) {
          vars[3]++;
        }

        try {
          buildBoardSlots(action == 15, true);
        } catch (Exception e) {
          e.printStackTrace();
        }

        return;
      case 2:
        if (action == 1) {
          registers[2] = savedSlot;
        }

        return;
      case 3:
        switch (action) {
          case 4:
            // Menu 3 state 4 picks a random value from 0 to 6.
            vars[0] = (rng.nextInt() & 0x0000FFFF) % 7;
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * Exit code for the state being left, called by enterMenuState before the switch with the new
   * state as arg.
   */
  private static void leaveState(int mode, int action, int arg) {
    switch (mode) {
      case 1:
        switch (action) {
          case 1:
            // In mode 2 of register 194 the order in registers 210-229 is copied back into 10-29.
            if (registers[194] == 2) {
              for (int i = 0; i < 20; i++) {
                registers[10 + i] = registers[210 + i];
              }
            }
            break;
          // Leaving state 8 saves and, when the locale register changed, switches BitmapFont to it
          // and saves again.
          case 8:
            saveRecord();
            if (savedSlot != registers[2]) {
              savedSlot = registers[2];
              BitmapFont.setLocale(BitmapFont.chooseLocale(savedSlot));
              int unusedE = 0;
              saveRecord();
              return;
            }
            break;
          case 13:
          case 15:
            {
              // Packs the picked pair into register 82, the second value in bits 2-5 and the first
              // in bits 0-1, so 2 and 5 give 22.
              registers[82] = (vars[1] & 15) << 2 | vars[0] & 3;
              byte cardIndex = cardOrder[vars[0] * 13 + vars[1]];
              if (action == 15) {
                byte ownRank = cardTemplate[cardIndex][0];
                byte ownSuit = cardTemplate[cardIndex][1];
                byte otherIndex = cardOrder[vars[2] * 13 + vars[3]];
                byte otherRank = cardTemplate[otherIndex][0];
                byte otherSuit = cardTemplate[otherIndex][1];
                registers[230] = ownRank;
                registers[232] = otherRank;
                registers[200] = ownSuit;
                registers[201] = otherSuit;
                // In crowd mode 3, leaving for any state but 9 starts the match at once with the
                // picked pair.
                if (GameCanvas.crowdMode == 3 && arg != 9) {
                  vars[0] = ownRank;
                  vars[1] = ownSuit;
                  vars[2] = otherRank;
                  vars[3] = otherSuit;
                  syncVars(true);
                  runAction(menuId, 0);
                  return;
                }
                break;
              }

              // From state 13 the pick becomes the player's entry in registers 191 and 192 and
              // selectedCard.
              byte rank = cardValues[cardIndex][0];
              byte suit = cardValues[cardIndex][1];
              registers[191] = rank;
              registers[192] = suit;
              selectedCard = findSelectedCard();
              return;
            }
          case 19:
            if (registers[194] == 2) {
              registers[189] = registers[202];
              registers[190] = registers[203];
              return;
            }
            break;
          case 20:
            if (registers[194] == 2) {
              registers[186] = registers[5];
              registers[187] = registers[6];
              registers[188] = registers[7];
            }

            // Moving on to state 24 pushes registers 5-7 into GameCanvas.sounds, offset by one.
            if (arg == 24) {
              GameCanvas.sounds[0] = (byte) (registers[5] + 1);
              GameCanvas.sounds[1] = (byte) (registers[6] + 1);
              GameCanvas.sounds[2] = (byte) (registers[7] + 1);
              return;
            }
            break;
          case 21:
            saveRecord();
            break;
          default:
            break;
        }
        return;
      case 2:
        switch (action) {
          case 1:
            {
              // Menu 2 stores the picked locale in menu 1's record: its own registers are saved
              // under store 2, menu 1's are loaded (loadRecord maps 2 to 1), register 2 is set and
              // saved there, and menuId is put back.
              pendingSlot = savedSlot = registers[2];
              int savedMenu = menuId;
              saveRecord();
              loadRecord();
              registers[2] = pendingSlot;
              saveRecord();
              menuId = savedMenu;
              saveStateData(playerData, false, false);
              GameCanvas.selectedIndex = 2;
              BitmapFont.setLocale(BitmapFont.chooseLocale(savedSlot));
              return;
            }
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * Runs the control id from the focused step's key table after its ops and returns the keys left
   * for step movement. Mask 80 tests key bits 16 and 64, mask 3 bits 1 and 2.
   */
  private static int handleControl(int mode, int state, int keys, int control) {
    switch (mode) {
      case 1:
        switch (control) {
          case 2:
            if ((keys & 80) != 0) {
              registers[194] = 1;
              GameCanvas.crowdMode = 1;
              GameCanvas.difficulty3 = 2;
              // Team records are reached through two levels of 16-bit offsets: readLittle16(a * 2
              // + 1) gives a block and 1 + b * 2 into it gives the record. Byte 27's high nibble
              // becomes the formation, and bytes 27-28 give registers 5-7.
              int entry = readLittle16(readLittle16(registers[230] * 2 + 1) + 1 + registers[200] * 2);
              registers[202] = teamBlob[entry + 27] >> 4 & 15;
              registers[203] = 3;
              registers[5] = teamBlob[entry + 28] & 15;
              registers[6] = teamBlob[entry + 28] >> 4 & 15;
              registers[7] = teamBlob[entry + 27] & 15;
              for (int i = 0; i < 20; i++) {
                registers[210 + i] = i;
              }
            }
            break;
          case 27:
            if ((keys & 80) != 0) {
              registers[194] = 0;
              GameCanvas.crowdMode = 3;
            }
            break;
          case 64:
            // Control 64 takes the pick from bonusOrder at register 77 and falls into the
            // new-tournament code below.
            registers[191] = cardValues[bonusOrder[registers[77]]][0];
            registers[192] = cardValues[bonusOrder[registers[77]]][1];
            if ((keys & 3) != 0) {
              buildPlayerLine();
            }
          case 28:
          case 65:
          case 66:
            if (control == 28 && (keys & 3) != 0) {
              updateMatchPick(keys, 1, false);
            }

            // Starts a new tournament for the picked entry: round 0, a reset deck, default
            // settings from the team record, the identity order in registers 10-29 and cleared
            // player values.
            if ((keys & 80) != 0) {
              int entry = readLittle16(registers[191] * 2 + 1);
              registers[193] = teamBlob[entry];
              resetDeck();
              selectedCard = findSelectedCard();
              registers[185] = 0;
              int entry2 = readLittle16(entry + 1 + registers[192] * 2);
              registers[189] = teamBlob[entry2 + 27] >> 4 & 15;
              registers[190] = 3;
              registers[186] = teamBlob[entry2 + 28] & 15;
              registers[187] = teamBlob[entry2 + 28] >> 4 & 15;
              registers[188] = teamBlob[entry2 + 27] & 15;
              for (int i = 0; i < 20; i++) {
                registers[10 + i] = i;
              }
              resetPlayerData();
            }
            break;
          case 29:
            if ((keys & 3) != 0) {
              updateMatchPick(keys, 2, true);
            }
            break;
          case 31:
          case 32:
            if ((keys & 3) != 0) {
              GameCanvas.layoutBands(vars[1], vars[2], cardGeometry);
            }

            setTactics();
            break;
          case 33:
            if ((keys & 3) != 0) {
              SoundPlayer.setEnabled(vars[0] != 0);
              if (vars[0] != 0) {
                SoundPlayer.playSecondSound(0, true);
                break;
              }
              SoundPlayer.stop();
            }
            break;
          case 35:
            if ((keys & 3) != 0) {
              GameCanvas.statCorners = vars[1];
              GameCanvas.startSection(300);
            }
            break;
          case 39:
            if ((keys & 80) != 0) {
              if (registers[185] <= 16) {
                enterMenuState(22);
                break;
              }
              enterMenuState(37);
            }
            break;
          case 40:
            {
              int limit;
              // In group rounds up and down move a four-row window (register 76) between 0 and
              // group size - 4, so 0 to 4 for eight entries. Left and right cycle the group
              // through 0-6, or 0-3 later, and restart the window.
              if (registers[185] <= 13) {
                if ((keys & 4) != 0 && registers[76] > 0) {
                  registers[76]--;
                }

                if ((keys & 8) != 0 && registers[76] < menuLayouts[registers[75]][0] - 4) {
                  registers[76]++;
                }

                limit = 6;
                if (registers[76] == 0) {
                  vars[253] = 0;
                  vars[254] = 1;
                } else if (registers[76] == menuLayouts[registers[75]][0] - 4) {
                  vars[253] = 1;
                  vars[254] = 0;
                } else {
                  vars[253] = 1;
                  vars[254] = 1;
                }
              } else {
                limit = 3;
                registers[76] = 0;
              }

              if ((keys & 1) != 0) {
                registers[75]--;
                if (registers[75] < 0) {
                  registers[75] = limit;
                }

                registers[76] = 0;
                buildSlotLayout(registers[75], registers[76]);
              }

              if ((keys & 2) != 0) {
                registers[75]++;
                if (registers[75] > limit) {
                  registers[75] = 0;
                }

                registers[76] = 0;
                buildSlotLayout(registers[75], registers[76]);
              }

              if (keys != 0 && (keys & 32) == 0) {
                buildSlotLayout(registers[75], registers[76]);
                redrawFlag = 1;
              }

              break;
            }
          case 55:
            // Control 55 also moves the step, except in state 33, then shares the code of 53 and
            // 54.
            if (state != 33) {
              stepIndex++;
            }
          case 53:
          case 54:
            redrawFlag = 1;
            if (playerCount == 1) {
              vars[251] = 0;
              vars[252] = 0;
            } else {
              vars[251] = 1;
              vars[252] = 1;
            }

            // vars[10] counts 0 to 5 and round again when there is more than one player, and sits
            // at 6 otherwise.
            if (playerCount > 1) {
              if (++vars[10] >= 6) {
                vars[10] = 0;
              }
            } else {
              vars[10] = 6;
            }

            // Left and right cycle teamIndex over 0-2, skipping negative teamOrder entries, and
            // are consumed so they do not move the step.
            if ((keys & 1) != 0) {
              if (--teamIndex < 0) {
                teamIndex = 2;
                while (teamOrder[teamIndex] < 0) {
                  teamIndex--;
                }
              }

              keys &= ~1;
            }

            if ((keys & 2) != 0) {
              teamIndex++;
              if (teamIndex >= 3 || teamOrder[teamIndex] < 0) {
                teamIndex = 0;
              }

              keys &= ~2;
            }

            vars[11] = teamOrder[teamIndex];
            levelImages[20][0] = emblemImages[vars[11]];
            // Controls 53 and 54 take the link from column 0 or 1 of the team's labels; vars[12]
            // tells whether there is one.
            if (control == 53) {
              linkUrl = teamLabels[vars[11]][0];
            } else if (control == 54) {
              linkUrl = teamLabels[vars[11]][1];
            } else {
              linkUrl = null;
            }

            if (linkUrl != null) {
              vars[12] = 1;
            } else {
              vars[12] = 0;
            }

            selectTeamIndex(state);
            break;
          case 61:
            if ((keys & 80) != 0) {
              selectMode(true);
            }
            break;
          case 62:
            if ((keys & 80) != 0) {
              selectMode(false);
            }
            break;
          case 67:
            if ((keys & 80) != 0) {
              if (extraFlag) {
                registers[80] = 1;
                break;
              }
              if (bonusRoundFlag) {
                registers[81] = 1;
              }
            }
            break;
          case 68:
            if ((keys & 80) != 0) {
              switch (vars[1]) {
                case 0:
                  {
                    GameCanvas.difficulty3 = 2;
                    registers[194] = 1;
                    GameCanvas.crowdMode = 1;
                    int entry = readLittle16(readLittle16(registers[230] * 2 + 1) + 1 + registers[200] * 2);
                    registers[202] = teamBlob[entry + 27] >> 4 & 15;
                    registers[203] = 3;
                    registers[5] = teamBlob[entry + 28] & 15;
                    registers[6] = teamBlob[entry + 28] >> 4 & 15;
                    registers[7] = teamBlob[entry + 27] & 15;
                    for (int i = 0; i < 20; i++) {
                      registers[210 + i] = i;
                    }
                    redrawWithVariant(15);
                    break;
                  }
                case 1:
                  selectMode(true);
                  break;
                case 2:
                  selectMode(false);
                  break;
                case 3:
                  registers[194] = 1;
                  GameCanvas.crowdMode = 3;
                  GameCanvas.difficulty3 = 2;
                  redrawWithVariant(15);
                  break;
                default:
                  break;
              }
            }
            break;
          case 70:
            // The first activation shows state 36 once, remembered in register 8; later ones start
            // the match.
            if ((keys & 80) != 0) {
              if (registers[8] == 0) {
                registers[8] = 1;
                redrawWithVariant(36);
                break;
              }
              runAction(menuId, 0);
            }
            break;
          case 71:
            fastForward = true;
            break;
          case 72:
            fastForward = false;
            break;
          case 138:
          case 139:
            if ((keys & 80) != 0) {
              int slotIndex;
              if (control == 138) {
                slotIndex = 208;
              } else {
                slotIndex = 209;
              }

              if (registers[slotIndex] == 202) {
                redrawWithVariant(30);
              }
            }
            break;
          default:
            break;
        }

        // Controls 5-24 pick slots 0-19 for a swap: the first pick is remembered in vars[9] and
        // highlighted, the second performs the swap, and vars[9] goes back to 255.
        if (control >= 5 && control <= 24 && (keys & 80) != 0) {
          int slotNumber = control - 5;
          if (vars[9] == 255) {
            vars[9] = slotNumber;
            vars[10 + slotNumber] = 13306112;
            vars[220 + slotNumber] = 3;
            break;
          }

          int otherSlot = vars[9];
          vars[220 + slotNumber] = 4;
          vars[220 + otherSlot] = 4;
          if (otherSlot != slotNumber) {
            // The pair is ordered so slotNumber is the lower slot; the bits tested come from the
            // player in the higher one.
            if (otherSlot < slotNumber) {
              int tmp = otherSlot;
              otherSlot = slotNumber;
              slotNumber = tmp;
            }

            int unusedF = 0;
            int rankBits = playerData[0 + registers[210 + otherSlot]] & 504;
            int allowed = 1;
            // In team mode a field-for-bench swap needs the field slot not marked 2, the bench
            // slot marked at most 1, fewer than three swaps and none of bits 3-8; slot 0 cannot
            // take a player marked above 1. Outside team mode those bits alone forbid the swap.
            if (teamMode) {
              if (slotNumber < 11 && otherSlot >= 11) {
                if (playerOrder[slotNumber] != 2 && playerOrder[otherSlot] <= 1
                    && swapCount <= 2 && rankBits <= 0) {
                  swapCount++;
                } else {
                  allowed = 0;
                }
              } else if (slotNumber == 0 && playerOrder[otherSlot] > 1) {
                allowed = 0;
              }
            } else if (rankBits > 0) {
              allowed = 0;
            }

            if (allowed != 0) {
              int swapValue = registers[210 + slotNumber];
              registers[210 + slotNumber] = registers[210 + otherSlot];
              registers[210 + otherSlot] = swapValue;
              byte orderValue = playerOrder[slotNumber];
              playerOrder[slotNumber] = playerOrder[otherSlot];
              playerOrder[otherSlot] = (byte)orderValue;
              if (teamMode && slotNumber < 11 && otherSlot >= 11) {
                playerOrder[otherSlot] |= 4;
              }

              int ownPos = -1;
              int otherPos = -1;
              // Moves both slots' entries in animTable row 0 so it follows the swap.
              for (int k = 0; k < 11; k++) {
                if (GameCanvas.animTable[0][k] == slotNumber) {
                  System.out.println(new StringBuffer().append("our player was at pos: ").append(k).toString());
                  ownPos = k;
                }
                if (GameCanvas.animTable[0][k] == otherSlot) {
                  System.out.println(new StringBuffer().append("our second player was at pos: ").append(k).toString());
                  otherPos = k;
                }
              }

              if (ownPos >= 0) {
                GameCanvas.animTable[0][ownPos] = (byte) otherSlot;
              }
              if (otherPos >= 0) {
                GameCanvas.animTable[0][otherPos] = (byte) slotNumber;
              }

              // Two field players also swap element 51 of their GameCanvas.players rows.
              if (slotNumber < 11 && otherSlot < 11) {
                int tmpValue = GameCanvas.players[0][slotNumber][51];
                GameCanvas.players[0][slotNumber][51] = GameCanvas.players[0][otherSlot][51];
                GameCanvas.players[0][otherSlot][51] = tmpValue;
              }
            }

            loadPlayerRows(false);
          }

          vars[9] = 255;
          layoutPlayerRow();
        }
        break;
      case 2:
        switch (control) {
          case 7:
            // Menu 2 runs the action in register 0 on key bit 64, after writing bound vars back.
            if ((keys & 64) != 0) {
              syncVars(true);
              runAction(mode, registers[0]);
            }
            return keys;
          default:
            return keys;
        }
      case 3:
        if (control == 1 && (keys & 64) != 0) {
          SoundPlayer.setEnabled(vars[0] != 0);
          SoundPlayer.play(0, false);
        }
        if (control == 4 && (keys & 64) != 0) {
          GameCanvas.statCorners = vars[2];
          GameCanvas.startSection(300);
        }
        break;
      default:
        break;
    }

    return keys;
  }

  /**
   * Sets up one of the two tournament modes: the first uses save slots 7 and 8 and simulates from
   * round 13, the second uses 9 and 10 and starts at 0. Each loads its saved tables, finds the
   * player's entry, and opens state 10 when its register (81 or 80) is set, otherwise its own
   * start state.
   */
  private static void selectMode(boolean first) {
    if (first) {
      GameCanvas.crowdMode = 1;
      registers[194] = 2;
      extraFlag = false;
      roundIndex = 13;
      bonusRoundFlag = true;
      reverseView = false;
      loadStateData(false, reverseView);
      selectedCard = findSelectedCard();
      if (registers[81] == 0) {
        redrawWithVariant(14);
        return;
      }
      redrawWithVariant(10);
      return;
    }

    GameCanvas.crowdMode = 1;
    registers[194] = 2;
    roundIndex = 0;
    extraFlag = true;
    bonusRoundFlag = false;
    reverseView = true;
    loadStateData(false, reverseView);
    selectedCard = findSelectedCard();
    if (registers[80] == 0) {
      redrawWithVariant(13);
      return;
    }
    redrawWithVariant(10);
  }

  /**
   * Menu actions: 8, 0 and 2 start a match through the common code after the switch; the others
   * change scene, save or exit.
   */
  private static void runAction(int mode, int action) {
    boolean lockInput = true;
    switch (mode) {
      case 1:
        switch (action) {
          case 8:
            // Action 8 draws random teams and settings and falls into action 0; when both second
            // values match, register 200 is raised by one.
            registers[230] = rng.nextInt() & 3;
            registers[232] = rng.nextInt() & 3;
            registers[200] = rng.nextInt() & 7;
            registers[201] = (registers[200] + (rng.nextInt() & 7)) % 10;
            if (registers[201] == registers[200]) {
              registers[200]++;
            }

            registers[194] = 1;
            autoPlay = true;
            GameCanvas.crowdMode = 1;
            GameCanvas.difficulty3 = 2;
          case 0:
            for (int i = 0; i < 20; i++) {
              playerOrder[i] = 0;
            }

            GameCanvas.pitchIndex = 0;
            swapCount = 0;
            teamMode = false;
            // The branch comes from the stage in tournament mode (0 up to round 16, else 3) and
            // from register 9 otherwise.
            if (registers[194] == 2) {
              if (registers[185] <= 16) {
                GameCanvas.branch = 0;
              } else {
                GameCanvas.branch = 3;
              }
            } else {
              GameCanvas.branch = registers[9];
            }

            if (registers[194] != 1) {
              if (registers[185] >= 13) {
                GameCanvas.awayWon = true;
              } else {
                GameCanvas.awayWon = false;
              }

              if (registers[185] >= 16) {
                GameCanvas.hintShown = true;
              } else {
                GameCanvas.hintShown = false;
              }
            }

            // The player order goes to GameCanvas.ballFrames; openMenu reads it back outside team
            // mode.
            for (int i = 0; i < 20; i++) {
              GameCanvas.ballFrames[i] = (byte)registers[210 + i];
            }

            // Action 0 leaves input unlocked; action 2 reaches the common code with it locked.
            lockInput = false;
            GameCanvas.selectedTeam = 0;
            GameCanvas.paused2 = false;
            GameCanvas.clearUnitFlags();
            break;
          case 1:
            if (registers != null) {
              saveRecord();
              int unusedG = 0;
              saveRecord();
            }

            GameCanvas.setScene(9);
            return;
          case 2:
            break;
          case 3:
            autoPlay = false;
            teamMode = false;
            GameCanvas.selectedIndex = 2;
            GameCanvas.nextScene = 4;
            saveStateData(playerData, false, reverseView);
            GameCanvas.setScene(3);
            redrawWithVariant(2);
            return;
          case 4:
            if (teamMode) {
              runAction(mode, 2);
              return;
            }

            redrawWithVariant(2);
            return;
          case 5:
            if (registers != null) {
              saveRecord();
              int unusedH = 0;
              saveRecord();
            }

            // Saves, destroys the app, asks the platform to open linkUrl and ends the MIDlet; a
            // failed request is ignored.
            GameCanvas.midlet.destroyApp(true);

            try {
              ((MIDlet)GameCanvas.midlet).platformRequest(linkUrl);
            } catch (Exception e) {
            }

            ((MIDlet)GameCanvas.midlet).notifyDestroyed();
            return;
          default:
            return;
        }

        // Common match start: loadTables prepares both teams before scene 5, which is set to
        // continue to scene 6.
        SoundPlayer.stop();
        if (registers[235] == 0) {
          GameCanvas.landscape = false;
        } else {
          GameCanvas.landscape = true;
        }

        GameCanvas.statCorners = registers[1];
        loadTables();
        GameCanvas.nextScene = 6;
        GameCanvas.setScene(5);
        GameCanvas.inputLocked = lockInput;
        GameCanvas.sounds[0] = (byte) (registers[5] + 1);
        GameCanvas.sounds[1] = (byte) (registers[6] + 1);
        GameCanvas.sounds[2] = (byte) (registers[7] + 1);
        return;
      case 2:
        switch (action) {
          case 0:
          case 1:
            GameCanvas.selectedIndex = -1;
            // Menu 2's action number is kept in savedSound, which menu 1 state 8 later copies into
            // register 0.
            savedSound = (byte) action;
            GameCanvas.refreshSettings();
            GameCanvas.setScene(2);
            return;
          default:
            return;
        }
      case 3:
        switch (action) {
          case 0:
            GameCanvas.inputLocked = false;
            GameCanvas.setScene(6);
            return;
          case 1:
            restoreAutoPlay();
            mirrored = false;
            teamMode = false;
            saveStateData(playerData, false, reverseView);
            GameCanvas.selectedIndex = -1;
            GameCanvas.nextScene = 4;
            GameCanvas.setScene(3);
            GameCanvas.inputLocked = false;
            GameCanvas.startResult(false, -1);
            GameCanvas.showPage(false, -1);
            return;
          case 2:
          case 3:
            if (autoPlay) {
              restoreAutoPlay();
            }

            if (action == 2) {
              GameCanvas.selectedIndex = 24;
            } else {
              GameCanvas.selectedIndex = 5;
            }

            GameCanvas.startResult(false, -1);
            GameCanvas.showPage(false, -1);
            mirrored = false;
            teamMode = true;
            GameCanvas.nextScene = 4;
            GameCanvas.setScene(3);
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  /**
   * Menu 1 layout rules chosen by mode >> 2 of a leaf node: values 0-3 are the item rectangle and
   * 4-7 the node's. Case 1 centres the item vertically at the node's left edge.
   */
  private static void adjustPosition(int mode, short[] values, int index) {
    switch (mode) {
      case 1:
        if (index == 1) {
          values[0] = values[4];
          values[1] = (short)(values[5] + values[7] / 2 - values[3] / 2);
        }

        // Cases 2-11 place items from cardGeometry, whose high 16 bits are coordinates on a 160 by
        // 96 grid scaled to the free space: 80 across a 100-wide node with a 20-wide item gives x
        // + 40.
        if (index >= 2 && index <= 11) {
          values[0] = (short)(values[4] + (cardGeometry[index - 1][1] >> 16) * (values[6] - values[2]) / 160);
          values[1] = (short)(values[5] + (cardGeometry[index - 1][0] >> 16) * (values[7] - values[3]) / 96);
        }

        // Cases 30-32 place three markers at fixed fractions of the free space, shifted by the
        // tactic in vars[1].
        if (index == 30) {
          values[0] = (short)(values[4] + (values[6] - values[2]) / 2);
          values[1] = (short)(values[5] + (values[7] - values[3]) / 4);
          if (vars[1] == 4) {
            values[1] -= (short)((values[7] - values[3]) / 6);
          }

          if (vars[1] == 3) {
            values[1] -= (short)((values[7] - values[3]) / 8);
          }
        } else if (index == 31) {
          values[0] = (short)(values[4] + (values[6] - values[2]) / 2);
          values[1] = (short)(values[5] + (values[7] - values[3]) * 3 / 4);
          if (vars[1] == 4) {
            values[1] += (short)((values[7] - values[3]) / 4);
          }

          if (vars[1] == 3) {
            values[1] += (short)((values[7] - values[3]) / 8);
          }
        } else if (index == 32) {
          values[0] = (short)(values[4] + (values[6] - values[2]) * 3 / 4);
          values[1] = (short)(values[5] + (values[7] - values[3]) / 2);
          if (vars[1] == 3) {
            values[0] -= (short)((values[6] - values[2]) / 8);
          }
        }

        if (vars[1] == 1 && index >= 30 && index <= 32) {
          values[0] -= (short)((values[6] - values[2]) / 8);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Writes both scores into characters 3-4 of the two GameCanvas.players2 texts and a clock into
   * clockLabel: textIndex 105 fills characters 0-2 with 1, 0, 5, textIndex 45 fills 1-2 with 4, 5,
   * and value 7 writes 0 and 7 at 4-5. Single-digit scores only change character 4.
   */
  public static final void showScoreLines(int textIndex, int value, int[] scores, int fromIndex, int toIndex) {
    int unusedI = 0;
    if (scores[0] >= 10) {
      GameCanvas.players2[fromIndex].setCharAt(3, (char)(scores[0] / 10 + 48));
      GameCanvas.players2[fromIndex].setCharAt(4, (char)(scores[0] % 10 + 48));
    } else {
      GameCanvas.players2[fromIndex].setCharAt(4, (char)(scores[0] + 48));
    }

    if (scores[1] >= 10) {
      GameCanvas.players2[toIndex].setCharAt(3, (char)(scores[1] / 10 + 48));
      GameCanvas.players2[toIndex].setCharAt(4, (char)(scores[1] % 10 + 48));
    } else {
      GameCanvas.players2[toIndex].setCharAt(4, (char)(scores[1] + 48));
    }

    textCache[0][16] = GameCanvas.players2[fromIndex];
    textCache[0][19] = GameCanvas.players2[toIndex];
    if (textIndex >= 100) {
      GameCanvas.clockLabel.setCharAt(0, (char)(textIndex / 100 + 48));
      GameCanvas.clockLabel.setCharAt(1, (char)((textIndex - 100) / 10 + 48));
    } else {
      GameCanvas.clockLabel.setCharAt(1, (char)(textIndex / 10 + 48));
    }

    GameCanvas.clockLabel.setCharAt(2, (char)(textIndex % 10 + 48));
    GameCanvas.clockLabel.setCharAt(4, (char)(value / 10 + 48));
    GameCanvas.clockLabel.setCharAt(5, (char)(value % 10 + 48));
    textCache[0][18] = GameCanvas.clockLabel;
  }

  private static void setRoundText(int round) {
    scratchText.setLength(0);
    scratchText.insert(0, round);
    textCache[0][19] = TextSource.create(scratchText.toString(), 1);
  }

  public static final void setNumberText(int row, int column, int value) {
    scratchText.setLength(0);
    scratchText.insert(0, value);
    textCache[row][column] = TextSource.create(scratchText.toString(), 0);
  }

  /**
   * Copies up to 20 chars of name into the shared 20-char text, showing NULs and the rest as
   * spaces, and stores it as textCache[1][0]. vars[51] and [52] get slot and length; a null or
   * empty name sets them to 18 and 0.
   */
  public static final void setNameText(int slot, char[] name, int length) {
    vars[51] = slot;
    vars[52] = length;
    int i;
    if (name != null && name.length > 0) {
      for (i = 0; i < 20; i++) {
        if (i < name.length) {
          if (name[i] == 0) {
            blankSprite.setCharAt(i, ' ');
          } else {
            blankSprite.setCharAt(i, name[i]);
          }
        } else {
          blankSprite.setCharAt(i, ' ');
        }
      }
    } else {
      for (i = 0; i < 20; i++) {
        blankSprite.setCharAt(i, ' ');
      }

      vars[51] = 18;
      vars[52] = 0;
    }

    textCache[1][0] = blankSprite;
  }

  /**
   * Builds both sides of a pairing from vars 0-3: label rows, scores, var limits, colours and the
   * two shirt images. With mirrorSlots the vars are positions in the sorted label order and are
   * mapped back to entries; otherwise they are used as rank and suit directly.
   */
  private static void buildBoardSlots(boolean useFormation, boolean mirrorSlots) {
    shuffleCards(useFormation);
    buildCardSprites(0, vars[0], useFormation, mirrorSlots);
    buildCardSprites(1, vars[2], useFormation, mirrorSlots);
    int rank1;
    int suit1;
    int rank2;
    int suit2;
    if (mirrorSlots) {
      if (useFormation) {
        byte cardIndex = cardOrder[vars[0] * 13 + vars[1]];
        rank1 = cardTemplate[cardIndex][0];
        suit1 = cardTemplate[cardIndex][1];
        byte otherIndex = cardOrder[vars[2] * 13 + vars[3]];
        rank2 = cardTemplate[otherIndex][0];
        suit2 = cardTemplate[otherIndex][1];
      } else {
        byte cardIndex = cardOrder[vars[0] * 13 + vars[1]];
        rank1 = cardValues[cardIndex][0];
        suit1 = cardValues[cardIndex][1];
        byte otherIndex = cardOrder[vars[2] * 13 + vars[3]];
        rank2 = cardValues[otherIndex][0];
        suit2 = cardValues[otherIndex][1];
      }
    } else {
      rank1 = vars[0];
      suit1 = vars[1];
      rank2 = vars[2];
      suit2 = vars[3];
    }

    vars[10] = cardScore(rank1, suit1);
    vars[11] = cardScore(rank2, suit2);
    // Each side's second var wraps at its block's entry count, the first byte of the block.
    varFlags[1] = (byte) (teamBlob[readLittle16(rank1 * 2 + 1)] | 0x80);
    varFlags[3] = (byte) (teamBlob[readLittle16(rank2 * 2 + 1)] | 0x80);
    assignCardSlots(rank1, suit1, rank2, suit2, true, true);
    levelImages[0][0] = GameCanvas.createShadedImage(shirtData, shirtData.length, cardSlots[0], false);
    levelImages[0][1] = GameCanvas.createShadedImage(shirtData, shirtData.length, cardSlots[1], false);
    vars[15] = rank1 * 13 + suit1;
    vars[16] = rank2 * 13 + suit2;
    vars[17] = vars[0] + 13;
    vars[18] = vars[2] + 13;
  }

  /**
   * Single-side version for the bonus list, with the entry taken from bonusOrder at vars[1].
   */
  private static void buildPlayerLine() {
    byte rank = cardValues[bonusOrder[vars[1]]][0];
    byte suit = cardValues[bonusOrder[vars[1]]][1];
    vars[10] = cardScore(rank, suit);
    assignCardSlots(rank, suit, 0, 0, true, true);
    levelImages[0][0] = GameCanvas.createShadedImage(
        shirtData, shirtData.length, cardSlots[0], false);
    levelImages[0][1] = GameCanvas.createShadedImage(
        shirtData, shirtData.length, cardSlots[1], false);
    vars[15] = rank * 13 + suit;
  }

  /**
   * Keeps the preview in step while one or two entries are picked. Steps come in pairs per side:
   * steps 0-1 edit vars 0-1 and steps 2-3 vars 2-3. On the first step of a pair the second value
   * goes back to 0 with the new block's wrap limit and that side's labels are rebuilt.
   */
  private static void updateMatchPick(int keys, int pickCount, boolean useFormation) {
    byte[][] source;
    if (useFormation) {
      source = cardTemplate;
    } else {
      source = cardValues;
    }

    int pairIndex = stepIndex / 2 * 2 + 1;
    byte rankGroup = teamBlob[readLittle16(vars[pairIndex - 1] * 2 + 1)];
    if ((stepIndex & 1) == 0) {
      vars[pairIndex] = 0;
      varFlags[pairIndex] = (byte) (rankGroup | 0x80);
      buildCardSprites(stepIndex / 2, vars[pairIndex - 1], useFormation, true);
    }

    byte card1 = cardOrder[vars[0] * 13 + vars[1]];
    byte rankA = source[card1][0];
    byte suitA = source[card1][1];
    byte card2 = cardOrder[vars[2] * 13 + vars[3]];
    byte rankB = source[card2][0];
    byte suitB = source[card2][1];
    assignCardSlots(rankA, suitA, rankB, suitB, pickCount == 2, true);
    levelImages[0][0] = GameCanvas.createShadedImage(shirtData, shirtData.length, cardSlots[0], false);
    vars[15] = rankA * 13 + suitA;
    vars[10] = cardScore(rankA, suitA);
    if (pickCount == 2) {
      levelImages[0][1] = GameCanvas.createShadedImage(shirtData, shirtData.length, cardSlots[1], false);
      vars[16] = rankB * 13 + suitB;
      vars[11] = cardScore(rankB, suitB);
    }

    vars[17] = vars[0] + 13;
    vars[18] = vars[2] + 13;
  }

  /**
   * Looks up both team records and fills cardSlots with five 24-bit palette colours each. Each
   * record has two four-byte colour sets, at 19-22 and 23-26; with flagA, sameMatchSlot results
   * steer which set each side uses.
   */
  private static void assignCardSlots(int rank1, int suit1, int rank2, int suit2, boolean flagA, boolean flagB) {
    int[] is = new int[]{0, 0};
    int[] is1 = new int[]{0, 4};
    is[0] = readLittle16(suit1 * 2 + readLittle16(rank1 * 2 + 1) + 1);
    is[1] = readLittle16(suit2 * 2 + readLittle16(rank2 * 2 + 1) + 1);
    if (flagA && sameMatchSlot(is[0], is[1], is1[0], is1[1])) {
      is1[1] = 0;
      if (sameMatchSlot(is[0], is[1], is1[0], is1[1])) {
        is1[0] = 0;
        is1[1] = 4;
        if (sameMatchSlot(is[0], is[1], is1[0], is1[1])) {
          is1[1] = 0;
        }
      }
    }

    int base = teamBlob[0] * 2 + 1;

    for (int i = 0; i < 2; i++) {
      // The top two bits of byte 20 choose how the colours repeat across slots; flagB copies slot
      // 3 into slot 2.
      int kind = teamBlob[is[i] + 20 + is1[i]] >> 6 & 3;
      cardSlots[i][1] = readLittle32(base + (teamBlob[is[i] + 20 + is1[i]] & 63) * 4) & 16777215;
      cardSlots[i][2] = readLittle32(base + teamBlob[is[i] + 19 + is1[i]] * 4) & 16777215;
      cardSlots[i][4] = readLittle32(base + teamBlob[is[i] + 22 + is1[i]] * 4) & 16777215;
      switch (kind) {
        case 0:
          cardSlots[i][3] = readLittle32(base + (teamBlob[is[i] + 20 + is1[i]] & 63) * 4) & 16777215;
          cardSlots[i][0] = readLittle32(base + (teamBlob[is[i] + 20 + is1[i]] & 63) * 4) & 16777215;
          break;
        case 1:
          cardSlots[i][3] = readLittle32(base + (teamBlob[is[i] + 20 + is1[i]] & 63) * 4) & 16777215;
          cardSlots[i][0] = readLittle32(base + (teamBlob[is[i] + 21 + is1[i]] & 63) * 4) & 16777215;
          break;
        case 2:
          cardSlots[i][3] = readLittle32(base + (teamBlob[is[i] + 20 + is1[i]] & 63) * 4) & 16777215;
          cardSlots[i][0] = readLittle32(base + (teamBlob[is[i] + 21 + is1[i]] & 63) * 4) & 16777215;
          cardSlots[i][1] = readLittle32(base + (teamBlob[is[i] + 21 + is1[i]] & 63) * 4) & 16777215;
          break;
        default:
          break;
      }

      if (flagB) {
        cardSlots[i][2] = cardSlots[i][3];
      }
    }
  }

  /**
   * Fills vars 10-29 with row 0 of formationTable line by line, following the line sizes of
   * formation registers[202] + 1; slots whose player has any of bits 3-8 get 12040119 instead.
   * vars 30-40 get the matching slotTable row. Formation 0 uses counts 1, 4, 4, 2 and 9.
   */
  private static void layoutPlayerRow() {
    int row = 0;
    int slot = 10;
    int count = registers[202] + 1;

    for (int i = 0; i < 5; i++) {
      for (int j = formationTable[count][i]; j > 0; j--) {
        vars[220 + row] = 4;
        vars[slot] = formationTable[0][i];
        if ((playerData[0 + registers[210 + (slot - 10)]] & 504) != 0) {
          vars[slot] = 12040119;
        }

        slot++;
        row++;
      }
    }

    int fieldIndex = 30;
    int setIndex = registers[202];

    for (int k = 0; k < 11; k++) {
      vars[fieldIndex] = slotTable[setIndex][k];
      fieldIndex++;
    }
  }

  /**
   * Builds a four-row standings table for a group in registers and vars. Each record (column 1 in
   * group rounds, column 2 up to round 16) is split into points, higher-score count, lower-score
   * count and games, plus games minus both counts; rows are bubble-sorted by points, ties by
   * register 34 + i * 5, and four rows from offset are copied out.
   */
  private static void buildSlotLayout(int group, int offset) {
    int count = 4;
    byte[] order = new byte[22];
    int[] values = null;
    if (registers[185] <= 13) {
      count = menuLayouts[group][0];
    } else if (registers[185] <= 16) {
      count = 4;
    }

    for (int i = 0; i < count; i++) {
      if (registers[185] <= 13) {
        values = cardTable[menuLayouts[group][i + 1]];
      } else if (registers[185] <= 16) {
        values = cardTable[groupTable[group][i]];
      }

      if (registers[185] <= 13) {
        registers[30 + i * 5] = values[1] & 255;
        registers[31 + i * 5] = values[1] >> 8 & 255;
        registers[33 + i * 5] = values[1] >> 16 & 255;
        registers[162 + i] = values[1] >> 24 & 255;
        registers[32 + i * 5] = registers[162 + i] - (registers[33 + i * 5] + registers[31 + i * 5]);
      } else if (registers[185] <= 16) {
        registers[30 + i * 5] = values[2] & 255;
        registers[31 + i * 5] = values[2] >> 8 & 255;
        registers[33 + i * 5] = values[2] >> 16 & 255;
        registers[162 + i] = values[2] >> 24 & 255;
        registers[32 + i * 5] = registers[162 + i] - (registers[33 + i * 5] + registers[31 + i * 5]);
      }
    }

    if (registers[185] <= 16) {
      for (int i = 0; i < count; i++) {
        order[i] = (byte) i;
      }

      int swapped = 1;

      while (swapped != 0) {
        swapped = 0;

        for (int i = 0; i < count - 1; i++) {
          byte a1 = order[i];
          byte a2 = order[i + 1];
          if (registers[30 + a1 * 5] < registers[30 + a2 * 5]
              || registers[30 + a1 * 5] == registers[30 + a2 * 5]
                  && registers[34 + a1 * 5] < registers[34 + a2 * 5]) {
            order[i] = (byte)a2;
            order[i + 1] = (byte)a1;
            swapped = 1;
          }
        }
      }

      // vars[34 + i] is the displayed position, so offset 2 shows positions 3 to 6.
      for (int i = 0; i < 4; i++) {
        int player = order[i + offset];
        if (registers[185] <= 13) {
          vars[10 + i * 6] = player;
        } else {
          vars[10 + i * 6] = (group << 2) + player;
        }

        vars[11 + i * 6] = registers[30 + player * 5];
        vars[12 + i * 6] = registers[31 + player * 5];
        vars[13 + i * 6] = registers[32 + player * 5];
        vars[14 + i * 6] = registers[33 + player * 5];
        vars[15 + i * 6] = registers[34 + player * 5];
        vars[162 + i] = registers[162 + player];
        vars[34 + i] = i + 1 + offset;
        if (registers[185] <= 13) {
          player = menuLayouts[group][player + 1];
        } else if (registers[185] <= 16) {
          player = groupTable[group][player];
        }

        vars[230 + i] = cardValues[player][0] * 13 + cardValues[player][1];
      }
    } else if (registers[185] == 17) {
      // Round 17 shows the eight entries of rankTeams; slots 231/233 and 235/237 are swapped so
      // each fixture (0 v 3, 1 v 2, 4 v 7, 5 v 6) sits in adjacent slots.
      for (int i = 0; i < 8; i++) {
        vars[230 + i] = cardValues[sortedIds[i]][0] * 13 + cardValues[sortedIds[i]][1];
      }

      for (int i = 0; i < 4; i++) {
        vars[53 + i] = 1;
      }

      vars[10] = 0;
      vars[16] = 2;
      vars[22] = 4;
      vars[28] = 6;
      vars[34] = 3;
      vars[40] = 1;
      vars[46] = 7;
      vars[52] = 5;

      for (int i = 1; i < 6; i += 4) {
        int tmp = vars[230 + i];
        vars[230 + i] = vars[230 + (i + 2)];
        vars[230 + (i + 2)] = tmp;
      }
    } else if (registers[185] == 18) {
      for (int i = 0; i < 4; i++) {
        vars[232 + i] = cardValues[winnerIds[i]][0] * 13 + cardValues[winnerIds[i]][1];
      }

      vars[53] = 0;
      vars[54] = 1;
      vars[55] = 1;
      vars[56] = 0;
      vars[16] = 0;
      vars[40] = 1;
      vars[22] = 2;
      vars[46] = 3;
    } else {
      for (int i = 0; i < 2; i++) {
        vars[230 + i] = cardValues[finalIds[i]][0] * 13 + cardValues[finalIds[i]][1];
      }

      vars[53] = 1;

      for (int i = 0; i < 3; i++) {
        vars[54 + i] = 0;
      }

      vars[10] = 0;
      vars[34] = 1;
    }

    if (registers[185] <= 16) {
      vars[225] = registers[75];
      return;
    }

    // After round 16 vars[5] gets the knockout stage, 5 for round 17.
    vars[5] = 4 + registers[185] - 16;
  }

  /**
   * Row of a player id in the standings built by buildSlotLayout, searching registers[193] rows; 0
   * when not found.
   */
  private static int indexOfPlayer(int playerId) {
    for (int i = 0; i < registers[193]; i++) {
      if (vars[10 + i * 6] == playerId) {
        return i;
      }
    }

    return 0;
  }

  /**
   * Little-endian reads from the team data.
   */
  private static int readLittle16(int offset) {
    return teamBlob[offset + 0] & 255 | (teamBlob[offset + 1] & 255) << 8;
  }

  private static int readLittle32(int offset) {
    return teamBlob[offset + 0] & 255
        | (teamBlob[offset + 1] & 255) << 8
        | (teamBlob[offset + 2] & 255) << 16
        | (teamBlob[offset + 3] & 255) << 24;
  }

  /**
   * Turns the digit in byte 29 of a team record into a multiple of ten: '9' gives 9 * 75 >> 8 = 2,
   * so 20; '5' gives 10, and anything below '4' gives 0.
   */
  private static int cardScore(int rank, int suit) {
    return ((teamBlob[readLittle16(readLittle16(rank * 2 + 1) + suit * 2 + 1) + 29] - 48) * 75 >> 8) * 10;
  }

  /**
   * Places the labels of four entries, each packed as first value << 8 | second, into
   * textCache[0][0..3]; the nested calls pass the next slot along.
   */
  private static void writeScores(int a, int b, int c, int d) {
    int unusedJ = 0;
    storeCardLabel(
        0,
        d >> 8,
        d & 0xFF,
        storeCardLabel(
            0,
            c >> 8,
            c & 0xFF,
            storeCardLabel(0, b >> 8, b & 0xFF, storeCardLabel(0, a >> 8, a & 0xFF, 0, false), false),
            false
        ),
        false
    );
  }

  /**
   * Fills one textCache row with 13 labels for block value, in sorted order when sorted is set,
   * followed by the four range labels at 13-16.
   */
  private static void buildCardSprites(int row, int value, boolean useFormation, boolean sorted) {
    shuffleCards(useFormation);
    byte[][] source;
    if (useFormation) {
      source = cardTemplate;
    } else {
      source = cardValues;
    }

    int unusedIndex = 0;
    int slot = 0;
    for (int i = 0; i < 13; i++) {
      int rank;
      int suit;
      if (sorted) {
        byte card = cardOrder[value * 13 + i];
        rank = source[card][0];
        suit = source[card][1];
      } else {
        rank = value;
        suit = i;
      }
      slot = storeCardLabel(row, rank, suit, slot, false);
    }

    for (int i = 0; i < 4; i++) {
      textCache[row][slot] = labelSprites[i];
      slot++;
    }
  }

  /**
   * Stores the label of an entry at textCache[row][slot] and returns slot + 1. The text id is 226
   * + rank * 13 + suit (278 for long names), so rank 2, suit 5 gives 257.
   */
  private static int storeCardLabel(int row, int rank, int suit, int slot, boolean longName) {
    int index = suit;
    int textBase;
    int textId;
    if (longName) {
      textBase = 278;
      textId = index + rank * 13;
    } else {
      textBase = 226;
      textId = index + rank * 13;
    }

    int width = measureText(scratchSprite, 0, textBase, textId);
    textCache[row][slot] = scratchSprite.subText(0, width);
    return slot + 1;
  }

  /**
   * Reads the chosen team's player records into vars: names into textCache[0][p] and four of the
   * ten stats. deep reads 19 players in the order from register 211 instead of 20 from 210.
   */
  private static void loadPlayerRows(boolean deep) {
    int[] row = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    vars[240] = registers[230] * 13 + registers[200];
    int rowA = readLittle16(registers[230] * 2 + 1);
    int rowB = readLittle16(registers[200] * 2 + rowA + 1) + 30;
    int count;
    int limit;
    if (deep) {
      count = 19;
      limit = 211;
    } else {
      count = 20;
      limit = 210;
    }

    for (int p = 0; p < count; p++) {
      if (teamMode && !deep) {
        vars[61 + p] = playerOrder[p] & 3;
      }

      int cursor = rowB;

      // Records vary in length: a length byte (low nibble, 0 meaning 16), the name, then 9 bytes
      // of two stat words and a number byte; earlier records are skipped to reach the one at this
      // position.
      for (int k = 0; k < registers[limit + p]; k++) {
        int len;
        if ((len = teamBlob[cursor] & 15) == 0) {
          len = 16;
        }

        cursor += len + 1 + 9;
      }

      if (!deep) {
        vars[41 + p] = (byte) (teamBlob[cursor] >> 4 & 15);
      }

      int nameLen;
      if ((nameLen = teamBlob[cursor++] & 15) == 0) {
        nameLen = 16;
      }

      textCache[0][p] = makeStringFromBytes(teamBlob, cursor, nameLen);
      int fieldCursor = cursor + nameLen;
      int bits = 0;

      for (int k = 0; k < 10; k++) {
        if (k == 0 || k == 5) {
          bits = readLittle32(fieldCursor);
          fieldCursor += 4;
          nameLen = 0;
        }

        // Ten 6-bit fields, five per 32-bit word, scaled from 0-63 to 10-100 with rounding: 63
        // gives 100, 0 gives 10, 32 gives 56.
        row[k] = bits >> nameLen & (1 << bitWidths[k]) - 1;
        row[k] = (row[k] * 90 + (1 << bitWidths[k]) / 2) / ((1 << bitWidths[k]) - 1) + 10;
        nameLen += bitWidths[k];
      }

      int unusedK = 0;
      vars[81 + p] = row[5];
      vars[101 + p] = row[0];
      vars[121 + p] = row[7];
      vars[141 + p] = row[8];
      // Low seven bits of the byte after the stat words, the number showTeamNames writes as
      // digits.
      vars[180 + p] = (byte) (teamBlob[fieldCursor] & 0x7F);
    }
  }

  /**
   * Copies all 20 names, padded with NULs to 17 chars, and their numbers as one or two digits into
   * GameCanvas.playerNames, then passes the stats of the eleven players in order 210-220 to
   * GameCanvas.setPlayerAttributes. These stats are also scaled by the scaleTable percent, and
   * stats[10] joins the two bits after the fields with the top bit of the number byte.
   */
  private static void showTeamNames(int team, int offset, int[] stats) {
    int start = offset;

    for (int i = 0; i < 20; i++) {
      int len;
      if ((len = teamBlob[offset++] & 15) == 0) {
        len = 16;
      }

      for (int k = 0; k < len; k++) {
        GameCanvas.playerNames[team][i * 3 + 0][k] = (char)(teamBlob[offset++] & 255);
      }

      for (int k = len; k < 17; k++) {
        GameCanvas.playerNames[team][i * 3 + 0][k] = '\0';
      }

      int num;
      if ((num = teamBlob[offset + 8] & 0x7F) < 10) {
        GameCanvas.playerNames[team][i * 3 + 1][0] = (char)(48 + num % 10);
        GameCanvas.playerNames[team][i * 3 + 1][1] = '\0';
      } else {
        GameCanvas.playerNames[team][i * 3 + 1][0] = (char)(48 + num / 10);
        GameCanvas.playerNames[team][i * 3 + 1][1] = (char)(48 + num % 10);
        GameCanvas.playerNames[team][i * 3 + 1][2] = '\0';
      }

      offset += 9;
    }

    for (int i = 0; i < 11; i++) {
      int cursor = start;
      for (int k = 0; k < registers[210 + i]; k++) {
        int len;
        if ((len = teamBlob[cursor] & 15) == 0) {
          len = 16;
        }

        cursor += len + 1 + 9;
      }

      int shift;
      if ((shift = teamBlob[cursor] & 15) == 0) {
        shift = 16;
      }

      int fieldCursor = cursor + (shift + 1);
      int bits = 0;
      for (int k = 0; k < 10; k++) {
        if (k == 0 || k == 5) {
          bits = readLittle32(fieldCursor);
          fieldCursor += 4;
          shift = 0;
        }

        stats[k] = bits >> shift & (1 << bitWidths[k]) - 1;
        stats[k] = ((stats[k] * 90 + (1 << bitWidths[k]) / 2) / ((1 << bitWidths[k]) - 1) + 10) * scaleTable[k] / 100;
        shift += bitWidths[k];
      }

      stats[10] = (bits >> shift & 3) << 1 | teamBlob[fieldCursor] >> 7 & 1;
      stats[11] = teamBlob[fieldCursor] & 0x7F;
      GameCanvas.setPlayerAttributes(team, i, stats);
    }
  }

  /**
   * True when the two records' first colours share the top byte, the byte that the & 16777215 mask
   * drops elsewhere; c and d choose each record's colour set.
   */
  private static boolean sameMatchSlot(int a, int b, int c, int d) {
    int base = teamBlob[0] * 2 + 1 + 3;
    if (teamBlob[base + (teamBlob[a + 20 + c] & 63) * 4] == teamBlob[base + (teamBlob[b + 20 + d] & 63) * 4]) {
      return true;
    }
    return false;
  }

  /**
   * Finds the player's fixture in column 6 and puts the first side in register 233 and the second
   * in 234, using bit 16 for the order. A bye (53) is counted in register 83 and advances the
   * whole round, then the search repeats. A fixture from an earlier round means none is left, so
   * both become -1.
   */
  private static void refreshNextRound() {
    for (int i = 0; i < 52; i++) {
      if (i == selectedCard) {
        if ((cardTable[i][6] & 255) != 53) {
          if ((cardTable[i][6] >> 16 & 255) == 0) {
            registers[233] = i;
            registers[234] = cardTable[i][6] & 255;
          } else {
            registers[233] = cardTable[i][6] & 255;
            registers[234] = i;
          }
        } else {
          registers[233] = 53;
          registers[234] = 53;
          registers[83]++;
        }

        if ((cardTable[i][6] >> 8 & 255) < registers[185]) {
          registers[233] = -1;
          registers[234] = -1;
        }
      }
    }

    if (registers[234] == 53 || registers[233] == 53) {
      advanceRound();
      refreshNextRound();
    }
  }

  /**
   * Treats each byte as a char code 0-255; scratchText is overwritten.
   */
  public static final TextSource makeStringFromBytes(byte[] bytes, int offset, int length) {
    scratchText.setLength(length);

    for (int i = 0; i < length; i++) {
      scratchText.setCharAt(i, (char)(bytes[i + offset] & 255));
    }

    return TextSource.create(scratchText.toString(), 0);
  }

  /**
   * Prepares both teams for the match. Outside tournament mode the teams come from registers
   * 230/200 and 232/201; in tournament mode from the fixture, with difficulty by stage and the
   * opponent in playerData[60]. key is the player's team, so mirroredFlag is set when it is the
   * second side and colours and names swap order.
   */
  private static void loadTables() {
    int a = registers[230];
    int b = registers[232];
    int c = registers[200];
    int d = registers[201];
    int key = c | a << 8;
    if (registers[194] == 2) {
      refreshNextRound();
      a = cardValues[registers[233]][0];
      c = cardValues[registers[233]][1];
      b = cardValues[registers[234]][0];
      d = cardValues[registers[234]][1];
      key = cardValues[selectedCard][1] | cardValues[selectedCard][0] << 8;
      if (registers[185] <= 16) {
        GameCanvas.difficulty3 = 1;
      } else {
        GameCanvas.difficulty3 = 6 + registers[185] - 17;
      }

      buildSlotLayout(registers[75], 0);
      if (registers[192] == c) {
        GameCanvas.teamBlobIndex = indexOfPlayer(c);
        playerData[60] = d | b << 8;
      } else {
        GameCanvas.teamBlobIndex = indexOfPlayer(d);
        playerData[60] = c | a << 8;
      }
    }

    GameCanvas.playerCount2 = viewFactors[registers[3]];
    GameCanvas.playerCountB = 4 - registers[4];
    GameCanvas.layoutPlayers(GameCanvas.playerCountB, -1);

    for (int i = 0; i < 11; i++) {
      GameCanvas.animTable[0][i] = (byte)registers[210 + i];
      GameCanvas.animTable[1][i] = (byte)i;
    }

    int[] values = new int[12];
    assignCardSlots(a, c, b, d, true, false);
    if ((c | a << 8) == key) {
      GameCanvas.mirroredFlag = false;
    } else {
      GameCanvas.mirroredFlag = true;
    }

    int i6;
    int i7;
    int i8;
    if ((c | a << 8) == key) {
      i6 = readLittle16(c * 2 + readLittle16(a * 2 + 1) + 1);
      i7 = a;
      i8 = c;
    } else {
      i6 = readLittle16(d * 2 + readLittle16(b * 2 + 1) + 1);
      i7 = b;
      i8 = d;
    }

    GameCanvas.teamNames[0] = new TextSource();
    measureText(GameCanvas.teamNames[0], 0, 278, i7 * 13 + i8);
    GameCanvas.teamLabels2[0] = new TextSource();
    measureText(GameCanvas.teamLabels2[0], 0, 226, i7 * 13 + i8);
    // Team state for the player's side: a 1 flag, formation and setting from registers 202-203,
    // colours and score; the other side below takes its formation from its record.
    values[0] = 1;
    values[1] = (byte)registers[202];
    values[2] = (byte)registers[203];
    values[3] = 0;
    values[4] = 0;
    int mirrorIndex = 0;
    if (GameCanvas.mirroredFlag) {
      mirrorIndex = 1;
    }

    for (int k = 0; k < 5; k++) {
      values[5 + k] = cardSlots[mirrorIndex][k];
    }

    values[10] = cardScore(i7, i8);
    GameCanvas.setTeamState(0, values);
    // Player records start 30 bytes into a team record.
    i6 += 30;
    showTeamNames(0, i6, values);
    int i10;
    int i11;
    int i12;
    if ((c | a << 8) == key) {
      i10 = readLittle16(d * 2 + readLittle16(b * 2 + 1) + 1);
      i11 = b;
      i12 = d;
    } else {
      i10 = readLittle16(c * 2 + readLittle16(a * 2 + 1) + 1);
      i11 = a;
      i12 = c;
    }

    GameCanvas.teamNames[1] = new TextSource();
    measureText(GameCanvas.teamNames[1], 0, 278, i11 * 13 + i12);
    GameCanvas.teamLabels2[1] = new TextSource();
    measureText(GameCanvas.teamLabels2[1], 0, 226, i11 * 13 + i12);
    values[0] = 0;
    values[1] = teamBlob[i10 + 27] >> 4 & 15;
    values[2] = 3;
    values[3] = 1;
    values[4] = 0;
    int otherMirror = 1;
    if (GameCanvas.mirroredFlag) {
      otherMirror = 0;
    }

    for (int k = 0; k < 5; k++) {
      values[5 + k] = cardSlots[otherMirror][k];
    }

    values[10] = cardScore(i11, i12);
    GameCanvas.setTeamState(1, values);
    i10 += 30;
    showTeamNames(1, i10, values);
  }

  /**
   * Maps the tactic in vars[1], 0-4, to the three marker values in vars 30-32; other values leave
   * them unchanged.
   */
  private static void setTactics() {
    switch (vars[1]) {
      case 0:
        vars[30] = 3;
        vars[31] = 3;
        vars[32] = 1;
        return;
      case 1:
        vars[30] = 0;
        vars[31] = 0;
        vars[32] = 0;
        return;
      case 2:
        vars[30] = 1;
        vars[31] = 1;
        vars[32] = 1;
        return;
      case 3:
        vars[30] = 3;
        vars[31] = 3;
        vars[32] = 3;
        return;
      case 4:
        vars[30] = 2;
        vars[31] = 2;
        vars[32] = 1;
        break;
      default:
        break;
    }
  }

  /**
   * Moves the tournament tables to or from two record slots, 7 and 8, or 9 and 10 with alt; read
   * true stores and false loads. The first record holds columns 0-3 of cardTable, groupTable, the
   * brackets and registers 191, 192, 185 and 83 (242 ints); the second holds columns 4-6, the
   * first two cardValues bytes packed high << 8 | low, and deckCounts (236 ints).
   */
  public static final void loadStateData(boolean read, boolean alt) {
    int[] buffer = new int[256];
    int bufferPos = 0;
    int bufferPos2 = 0;
    int altOffset = 0;
    if (alt) {
      altOffset = 1;
    }

    if (read) {
      for (int i = 0; i < 52; i++) {
        for (int j = 0; j < 4; j++) {
          buffer[bufferPos++] = cardTable[i][j];
        }
      }

      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < 4; j++) {
          buffer[bufferPos++] = groupTable[i][j];
        }
      }

      for (int i = 0; i < 8; i++) {
        buffer[bufferPos++] = sortedIds[i];
      }

      for (int i = 0; i < 4; i++) {
        buffer[bufferPos++] = winnerIds[i];
      }

      for (int i = 0; i < 2; i++) {
        buffer[bufferPos++] = finalIds[i];
      }

      buffer[bufferPos++] = registers[191];
      buffer[bufferPos++] = registers[192];
      buffer[bufferPos++] = registers[185];
      buffer[bufferPos] = registers[83];
      runWithSlot(buffer, 7 + altOffset * 2, true);

      for (int i = 0; i < 52; i++) {
        for (int j = 4; j < 7; j++) {
          buffer[bufferPos2++] = cardTable[i][j];
        }
      }

      for (int i = 0; i < 52; i++) {
        buffer[bufferPos2++] = cardValues[i][0] << 8 | cardValues[i][1];
      }

      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 14; j++) {
          buffer[bufferPos2++] = deckCounts[i][j];
        }
      }

      runWithSlot(buffer, 8 + altOffset * 2, true);
      return;
    }

    // Loading replaces every table, so the third cardValues byte comes back as 0.
    cardTable = new int[52][7];
    groupTable = new int[4][4];
    sortedIds = new int[8];
    winnerIds = new int[4];
    finalIds = new int[2];
    cardValues = new byte[52][3];
    deckCounts = new int[2][14];
    int readA = 0;
    int readB = 0;
    runWithSlot(buffer, 7 + altOffset * 2, false);

    for (int i = 0; i < 52; i++) {
      for (int j = 0; j < 4; j++) {
        cardTable[i][j] = buffer[readA++];
      }
    }

    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        groupTable[i][j] = buffer[readA++];
      }
    }

    for (int i = 0; i < 8; i++) {
      sortedIds[i] = buffer[readA++];
    }

    for (int i = 0; i < 4; i++) {
      winnerIds[i] = buffer[readA++];
    }

    for (int i = 0; i < 2; i++) {
      finalIds[i] = buffer[readA++];
    }

    registers[191] = buffer[readA++];
    registers[192] = buffer[readA++];
    registers[185] = buffer[readA++];
    registers[83] = buffer[readA];
    runWithSlot(buffer, 8 + altOffset * 2, false);

    for (int i = 0; i < 52; i++) {
      for (int j = 4; j < 7; j++) {
        cardTable[i][j] = buffer[readB++];
      }
    }

    for (int i = 0; i < 52; i++) {
      cardValues[i][0] = (byte) (buffer[readB] >> 8 & 255);
      cardValues[i][1] = (byte) (buffer[readB++] & 255);
    }

    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 14; j++) {
        deckCounts[i][j] = buffer[readB++];
      }
    }
  }

  /**
   * Stores (flagA true) or loads (false) playerData in slot 5, or slot 6 when flagB is set; it
   * always works on playerData.
   */
  public static final void saveStateData(int[] data, boolean flagA, boolean flagB) {
    if (!flagB) {
      runWithSlot(playerData, 5, flagA);
      return;
    }
    runWithSlot(playerData, 6, flagA);
  }

  // Temporarily swaps the register array and record id so another record store slot can be read or written.
  private static void runWithSlot(int[] slotData, int slotId, boolean store) {
    // slotData must hold 256 ints, as loadRecord and saveRecord walk all of them. Slots 5-10 hold
    // the player and tournament data, apart from the menus' own stores.
    int[] savedRegisters = registers;
    int savedMenu = menuId;
    registers = slotData;
    menuId = slotId;
    if (store) {
      saveRecord();
    } else {
      loadRecord();
    }

    registers = savedRegisters;
    menuId = savedMenu;
  }

  /**
   * Clears playerData, sets 44 and 48 to -101 so state 18 hides those rows, and stores it in the
   * current mode's slot.
   */
  private static void resetPlayerData() {
    for (int i = 0; i < 256; i++) {
      playerData[i] = 0;
    }

    playerData[40] = 0;
    playerData[42] = 0;
    playerData[44] = -101;
    playerData[48] = -101;
    saveStateData(playerData, true, reverseView);
  }

  /**
   * Unpacks three bytes of playerData[20 + i] into vars 81, 101 and 121 + i.
   */
  private static void copyPlayerToVars() {
    for (int i = 0; i < 20; i++) {
      vars[81 + i] = (playerData[20 + i] & 255) >> 0;
      vars[101 + i] = (playerData[20 + i] & 65280) >> 8;
      vars[121 + i] = (playerData[20 + i] & 16711680) >> 16;
    }
  }

  /**
   * Picks the state for the current team: 30 when every needed label exists, 32 when only the
   * second is missing, 33 when both are and 31 when only the first is; the second label counts
   * only when selectedTeam is 1. The state is entered only if it differs from the given one.
   */
  private static void selectTeamIndex(int state) {
    int missing0 = 0;
    int missing1 = 0;
    int next = state;
    if (teamLabels[vars[11]][0] == null) {
      missing0 = 1;
    }

    if (selectedTeam == 1 && teamLabels[vars[11]][1] == null) {
      missing1 = 1;
    }

    if (missing0 == 0 && missing1 == 0) {
      next = 30;
    } else if (missing0 == 0 && missing1 != 0) {
      next = 32;
    } else if (missing0 != 0 && missing1 != 0) {
      next = 33;
    } else if (missing0 != 0) {
      next = 31;
    }

    if (playerCount < 2) {
      vars[10] = 6;
    }

    if (next != state) {
      enterMenuState(next);
      idleTicks = 0;
    }
  }

  /**
   * Shuffles the first 50 template entries into cardValues by drawing a slot 0-49 and stepping to
   * the next free one; entries 50 and 51 keep their places.
   */
  private static void shuffleDeck() {
    byte[] used = new byte[52];

    for (int i = 0; i < 52; i++) {
      int slot;
      if (i < 50) {
        for (slot = (rng.nextInt() & 0x000000FF) % 50; used[slot] != 0; slot = (slot + 1) % 50) {
        }
      } else {
        slot = i;
      }

      used[slot]++;
      cardValues[i][0] = cardTemplate[slot][0];
      cardValues[i][1] = cardTemplate[slot][1];
    }
  }

  /**
   * Starts a new tournament: fresh tables, entries shuffled or taken in template order, sorted
   * order rebuilt, two rotation schedules drawn, group membership written into column 4 and round
   * 0 fixtures made.
   */
  private static void resetDeck() {
    cardTable = (int[][])null;
    cardTable = new int[52][7];
    groupTable = (int[][])null;
    groupTable = new int[4][4];
    sortedIds = null;
    sortedIds = new int[8];
    winnerIds = null;
    winnerIds = new int[4];
    finalIds = null;
    finalIds = new int[2];
    cardValues = new byte[52][3];
    if (!bonusRoundFlag && registers[79] == 0) {
      shuffleDeck();
    }

    for (int i = 0; i < 52; i++) {
      if (bonusRoundFlag || registers[79] != 0) {
        cardValues[i][0] = cardTemplate[i][0];
        cardValues[i][1] = cardTemplate[i][1];
        cardValues[i][2] = cardTemplate[i][2];
      }

      cardTable[i][0] = i;
      cardTable[i][1] = 0;
      cardTable[i][2] = 0;
      cardTable[i][3] = 0;
      cardTable[i][5] = 0;
      // 1792 is 7 << 8, a group no layout uses, so entries 50 and 51 stay in group 7; 3637 is 14
      // << 8 | 53, a bye in round 14.
      cardTable[i][4] = 1792 | i % 2;
      cardTable[i][6] = 3637;
    }

    shuffleCards(false);
    deckCounts = new int[2][];
    fillDeckCounts(14, true);
    fillDeckCounts(14, false);
    for (int i = 0; i < 7; i++) {
      for (int j = 0; j < 8; j++) {
        if (menuLayouts[i][j + 1] >= 0) {
          cardTable[menuLayouts[i][j + 1]][4] = i << 8 | j;
        }
      }

      linkCards(0, i);
    }

    registers[185] = 0;
    registers[83] = 0;
  }

  /**
   * Index of the last entry whose values match registers 191 and 192, or 0 when none does.
   */
  private static int findSelectedCard() {
    int found = 0;

    for (int i = 0; i < 52; i++) {
      if (cardValues[i][0] == registers[191] && cardValues[i][1] == registers[192]) {
        found = i;
      }
    }

    return found;
  }

  /**
   * Draws count values from 0 to count / 2 - 1 so each appears twice, first as v and then as -(v +
   * 1); a third draw of a value is drawn again. Drawing 3 and then 3 stores 3 and -4, and
   * linkCards uses the sign to swap sides.
   */
  private static void fillDeckCounts(int count, boolean primary) {
    int[] counts;
    if (primary) {
      deckCounts[0] = new int[14];
      counts = deckCounts[0];
    } else {
      deckCounts[1] = new int[14];
      counts = deckCounts[1];
    }

    int filled = 0;

    while (filled < count) {
      while (true) {
        counts[filled] = (rng.nextInt() & 0x000000FF) % (count / 2);
        boolean dup = false;
        boolean dup2 = false;

        for (int k = 0; k < filled; k++) {
          if (counts[k] == counts[filled]) {
            dup = true;
            counts[filled] = -(counts[filled] + 1);
            break;
          }
        }

        if (dup) {
          for (int k = 0; k < filled; k++) {
            if (counts[k] == counts[filled]) {
              dup2 = true;
              break;
            }
          }
        }

        if (!dup || !dup2) {
          ++filled;
          break;
        }
      }
    }
  }

  /**
   * Writes each entry's score for the current round into column 5 beside its opponent. The
   * player's fixture takes the real result, the low 16 bits of value for the player and the high
   * 16 bits for the other side; every other entry scores its index mod 4, or mod 7 from round 6.
   */
  private static void assignSeats(int value) {
    for (int i = 0; i < 52; i++) {
      int[] row = cardTable[i];
      int seat = i % 4;
      if (registers[185] >= 6) {
        seat = i % 7;
      }

      if ((row[6] >> 8 & 255) == registers[185]) {
        int[] other = cardTable[row[6] & 255];
        if ((row[6] & 255) != selectedCard && i != selectedCard) {
          row[5] = seat << 8 | row[6] & 255;
        } else if (i == selectedCard) {
          row[5] = (value & 255) << 8 | row[6] & 255;
          other[5] = value >> 16 << 8 | other[6] & 255;
        } else {
          other[5] = (value & 255) << 8 | other[6] & 255;
          row[5] = value >> 16 << 8 | row[6] & 255;
        }
      }
    }
  }

  // Round-robin pairing for one group; an odd group gets a virtual opponent marking a bye.
  private static void linkCards(int round, int group) {
    // Circle-method pairing for one round of a group: the size is rounded up to even, the last
    // index stays fixed and the rest rotate by the schedule value. A group of 7 with value 0 pairs
    // 0-7 (a bye), 1-6, 2-5 and 3-4.
    int count;
    int groupSize = count = menuLayouts[group][0];
    int pairSize;
    if ((count & 1) != 0) {
      ++count;
      pairSize = deckCounts[0][round];
    } else {
      pairSize = deckCounts[0][round];
    }
    int pairValue;
    // A negative schedule value gives the same rotation with sides swapped.
    if (pairSize < 0) {
      pairValue = -pairSize - 1;
    } else {
      pairValue = pairSize;
    }
    int unusedL = 0;
    int startPos;
    // Odd values start halfway round the circle and put the fixed index first, so value 1 in a
    // circle of 8 starts at 4.
    if ((pairValue & 1) == 0) {
      startPos = pairValue / 2;
    } else {
      startPos = (count - 1) / 2 + pairValue / 2 + 1;
    }

    for (int k = 0; k < count / 2; k++) {
      int a = (startPos + k) % (count - 1);
      int b;
      if (k == 0) {
        if ((pairValue & 1) != 0) {
          b = a;
          a = count - 1;
        } else {
          b = count - 1;
        }
      } else {
        b = (count - 1 - k + startPos) % (count - 1);
      }

      if (b >= groupSize) {
        b = -1;
      }

      if (a >= groupSize) {
        a = -1;
      }

      if (pairSize == -100) {
        a = 0;
        b = -1;
      }

      // Column 6 gets round << 8 and the opponent, with bit 16 on the second side; a side facing
      // an index beyond the group gets the bye value.
      if (b >= 0 && a >= 0) {
        if (pairSize < 0) {
          cardTable[menuLayouts[group][b + 1]][6] = round << 8 | menuLayouts[group][a + 1];
          cardTable[menuLayouts[group][a + 1]][6] = 65536 | round << 8 | menuLayouts[group][b + 1];
        } else {
          cardTable[menuLayouts[group][b + 1]][6] = 65536 | round << 8 | menuLayouts[group][a + 1];
          cardTable[menuLayouts[group][a + 1]][6] = round << 8 | menuLayouts[group][b + 1];
        }
      } else if (a < 0) {
        cardTable[menuLayouts[group][b + 1]][6] = 12853;
      } else {
        cardTable[menuLayouts[group][a + 1]][6] = 12853;
      }
    }
  }

  /**
   * Finishes the current round: scores are assigned, records updated for every entry that played
   * it, the next fixtures are made for the stage and the round counter rises.
   */
  private static void advanceRound() {
    assignSeats(GameCanvas.playerStats[0][8] | GameCanvas.playerStats[1][8] << 16);

    for (int i = 0; i < 52; i++) {
      int[] row = cardTable[i];
      int[] partner = cardTable[row[5] & 255];
      if ((row[6] >> 8 & 255) == registers[185] && registers[185] <= 16) {
        int slotIndex;
        if (registers[185] <= 13) {
          slotIndex = 1;
        } else {
          slotIndex = 2;
        }

        // A higher score adds 3 points and one to byte 1, an equal score 1 point, a lower score
        // one to byte 2; byte 3 counts games. Rounds up to 13 use column 1, later ones column 2.
        int wins = row[slotIndex] & 255;
        int losses = row[slotIndex] >> 8 & 255;
        int draws = row[slotIndex] >> 16 & 255;
        int played = row[slotIndex] >> 24 & 255;
        ++played;
        int diff;
        if ((diff = (row[5] >> 8 & 255) - (partner[5] >> 8 & 255)) == 0) {
          ++wins;
        } else if (diff > 0) {
          ++losses;
          wins += 3;
        } else {
          ++draws;
        }

        row[slotIndex] = played << 24 | draws << 16 | losses << 8 | wins;
      }
    }

    // Stage changes: group fixtures up to round 13, new groups after 13, second-stage fixtures for
    // rounds 14-16, knockout pairs after 16 and winners after each knockout round.
    if (registers[185] < 13) {
      for (int i = 0; i < 7; i++) {
        linkCards(registers[185] + 1, i);
      }
    }

    if (registers[185] == 13) {
      groupTeams();
    }

    if (registers[185] >= 13 && registers[185] < 16) {
      assignPairs(registers[185]);
    }

    if (registers[185] == 16) {
      rankTeams();
    } else if (registers[185] > 16) {
      applyRoundBonus();
    }

    ++registers[185];
  }

  /**
   * Takes the top two of each second-stage group by column 2 points into sortedIds and pairs them
   * across groups for round 17: first of group 0 against second of group 1, second of group 0
   * against first of group 1, and the same for groups 2 and 3.
   */
  private static void rankTeams() {
    int[] scores = new int[5];
    int[][] order = new int[4][4];
    int slotCount = 0;

    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        // sortByScore reads keys from index 1, so the scores are stored one place up.
        scores[j + 1] = cardTable[groupTable[i][j]][2] & 255;
        order[i][j] = groupTable[i][j];
      }

      sortByScore(5, scores, order[i]);
      sortedIds[slotCount++] = order[i][0];
      sortedIds[slotCount++] = order[i][1];
    }

    cardTable[sortedIds[0]][6] = 4352 | sortedIds[3];
    cardTable[sortedIds[1]][6] = 69888 | sortedIds[2];
    cardTable[sortedIds[2]][6] = 4352 | sortedIds[1];
    cardTable[sortedIds[3]][6] = 69888 | sortedIds[0];
    cardTable[sortedIds[4]][6] = 4352 | sortedIds[7];
    cardTable[sortedIds[5]][6] = 69888 | sortedIds[6];
    cardTable[sortedIds[6]][6] = 4352 | sortedIds[5];
    cardTable[sortedIds[7]][6] = 69888 | sortedIds[4];
  }

  /**
   * Fills the second-stage groups from bonusOrder instead of by results. If the player's entry is
   * not among them, it replaces the member of its own group whose third template value equals a
   * random 0 or 1.
   */
  private static void pickBonusCard() {
    boolean found = false;
    int parity = MathUtil.nextRandom() & 1;
    assignPairs(0);

    for (int i = 0; i < 16; i++) {
      groupTable[i >> 2][i & 3] = bonusOrder[i];
      if (bonusOrder[i] == selectedCard) {
        found = true;
      }

      cardTable[groupTable[i >> 2][i & 3]][4] = (i >> 2) + 1 << 24 | (i & 3) << 16;
    }

    if (!found) {
      int group = 0;
      int choice;
      // Groups cover entries in order, so adding group sizes finds the player's group: entry 10
      // lies in group 1, entries 8-14.
      for (choice = 0; choice + menuLayouts[group][0] - 1 < selectedCard; choice += menuLayouts[group][0]) {
        ++group;
      }

      for (int k = 0; k < menuLayouts[group][0]; k++) {
        if (cardTemplate[menuLayouts[group][1 + k]][2] == parity) {
          choice = menuLayouts[group][1 + k];
        }
      }

      for (int k = 0; k < 16; k++) {
        if (groupTable[k >> 2][k & 3] == choice) {
          groupTable[k >> 2][k & 3] = selectedCard;
          cardTable[groupTable[k >> 2][k & 3]][4] = (k >> 2) + 1 << 24 | (k & 3) << 16;
        }
      }
    }

    // Makes the round 14 fixtures for the new groups.
    assignPairs(13);
  }

  /**
   * Settles a knockout round from column 5 scores: the higher score goes through and a tie goes to
   * the opponent. Round 17 keeps the scores in bits 16-23 of column 3 and pairs winners for round
   * 18; round 18 adds them in bits 8-15 and sets the final for round 19.
   */
  private static final void applyRoundBonus() {
    Object unusedObject = null;
    switch (registers[185]) {
      case 17:
        for (int i = 0; i < 4; i++) {
          GameCanvas.difficulty3 = 6;
          int[] row = cardTable[sortedIds[i * 2]];
          int[] partner = cardTable[row[5] & 255];
          int rowScore = row[5] >> 8 & 255;
          int partnerScore = partner[5] >> 8 & 255;
          row[3] = rowScore << 16;
          partner[3] = partnerScore << 16;
          if (rowScore > partnerScore) {
            winnerIds[i] = sortedIds[i * 2];
          } else {
            winnerIds[i] = row[5] & 255;
          }
        }

        cardTable[winnerIds[0]][6] = 4608 | winnerIds[1];
        cardTable[winnerIds[1]][6] = 70144 | winnerIds[0];
        cardTable[winnerIds[2]][6] = 4608 | winnerIds[3];
        cardTable[winnerIds[3]][6] = 70144 | winnerIds[2];
        return;
      case 18:
        for (int i = 0; i < 2; i++) {
          int[] row = cardTable[winnerIds[i * 2]];
          int[] partner = cardTable[row[5] & 255];
          int rowScore = row[5] >> 8 & 255;
          int partnerScore = partner[5] >> 8 & 255;
          row[3] |= rowScore << 8;
          partner[3] |= partnerScore << 8;
          if (rowScore > partnerScore) {
            finalIds[i] = winnerIds[i * 2];
          } else {
            finalIds[i] = row[5] & 255;
          }
        }

        GameCanvas.difficulty3 = 7;
        cardTable[finalIds[0]][6] = 4864 | finalIds[1];
        cardTable[finalIds[1]][6] = 70400 | finalIds[0];
        break;
      default:
        break;
    }
  }

  /**
   * Descending insertion sort of keys[1..count-1], where values[i - 1] travels with keys[i]: keys
   * 3, 9, 5, 1 with values a, b, c, d give 9, 5, 3, 1 and b, c, a, d.
   */
  public static final void sortByScore(int count, int[] keys, int[] values) {
    for (int i = 2; i < count; i++) {
      int key = keys[i];
      int value = values[i - 1];
      int j;
      for (j = i - 1; j > 0 && keys[j] < key; j--) {
        keys[j + 1] = keys[j];
        values[j] = values[j - 1];
      }

      keys[j + 1] = key;
      values[j] = value;
    }
  }

  /**
   * After the group rounds, keeps the two best entries of each group by column 1 points and deals
   * the 16 into four groups of four. On a tie with the leader a newcomer becomes second if it
   * beats the current second; a tie with the second keeps the earlier one. Group 7 holds only
   * entries 50 and 51, so both are among the sixteen.
   */
  private static void groupTeams() {
    int[][] groups = new int[8][2];

    for (int i = 0; i < 8; i++) {
      groups[i][0] = -1;
      groups[i][1] = -1;
    }

    for (int i = 0; i < 52; i++) {
      int[] row;
      int g = (row = cardTable[i])[4] >> 8 & 255;
      int wins = row[1] & 255;
      if (groups[g][1] < 0 || wins >= (cardTable[groups[g][1]][1] & 255)) {
        if (groups[g][0] >= 0 && wins <= (cardTable[groups[g][0]][1] & 255)) {
          if (groups[g][1] < 0 || wins > (cardTable[groups[g][1]][1] & 255)) {
            groups[g][1] = i;
          }
        } else {
          groups[g][1] = groups[g][0];
          groups[g][0] = i;
        }
      }
    }

    int[] ordered = new int[16];
    int count = 0;

    // Walking groups from 7 down puts the pairs of groups 7 and 6 first, and these four become the
    // heads of the four new groups.
    for (int g = 7; g >= 0; g--) {
      if (groups[g][0] >= 0) {
        ordered[count++] = groups[g][0];
      }

      if (groups[g][1] >= 0) {
        ordered[count++] = groups[g][1];
      }
    }

    // The other twelve go round the groups from a start taken from the clock, skipping full
    // groups; column 4 gets group + 1 in bits 24-31 and the position in bits 16-23.
    int offset = (int)(System.currentTimeMillis() & 7L);
    int[] fill = new int[4];

    for (int i = 0; i < 16; i++) {
      if (i < 4) {
        cardTable[ordered[i]][4] |= i + 1 << 24;
        groupTable[i][fill[i]++] = ordered[i];
      } else {
        int slot;
        for (slot = (i - 4 + offset) % 4; fill[slot] >= 4; slot = (slot + 1) % 4) {
        }

        cardTable[ordered[i]][4] |= slot + 1 << 24 | fill[slot] << 16;
        groupTable[slot][fill[slot]] = ordered[i];
        fill[slot]++;
      }
    }

    // Old fixtures are cleared; advanceRound then writes new ones with assignPairs.
    for (int i = 0; i < 52; i++) {
      cardTable[i][6] = 0;
    }
  }

  /**
   * Writes fixtures inside each group of four for the round after the given one: 13 makes round 14
   * (0 v 1, 2 v 3), 14 round 15 (0 v 3, 1 v 2), 15 round 16 (0 v 2, 1 v 3), and 0 makes round 0
   * pairs (0 v 2, 1 v 3). Bit 16 marks the second side.
   */
  private static void assignPairs(int round) {
    for (int i = 0; i < 4; i++) {
      switch (round) {
        case 0:
          cardTable[groupTable[i][0]][6] = 0 | groupTable[i][2];
          cardTable[groupTable[i][1]][6] = 65536 | groupTable[i][3];
          cardTable[groupTable[i][2]][6] = 0 | groupTable[i][0];
          cardTable[groupTable[i][3]][6] = 65536 | groupTable[i][1];
          break;
        case 13:
          cardTable[groupTable[i][0]][6] = 3584 | groupTable[i][1];
          cardTable[groupTable[i][1]][6] = 69120 | groupTable[i][0];
          cardTable[groupTable[i][2]][6] = 3584 | groupTable[i][3];
          cardTable[groupTable[i][3]][6] = 69120 | groupTable[i][2];
          break;
        case 14:
          cardTable[groupTable[i][0]][6] = 3840 | groupTable[i][3];
          cardTable[groupTable[i][1]][6] = 69376 | groupTable[i][2];
          cardTable[groupTable[i][2]][6] = 3840 | groupTable[i][1];
          cardTable[groupTable[i][3]][6] = 69376 | groupTable[i][0];
          break;
        case 15:
          cardTable[groupTable[i][0]][6] = 4096 | groupTable[i][2];
          cardTable[groupTable[i][1]][6] = 69632 | groupTable[i][3];
          cardTable[groupTable[i][2]][6] = 4096 | groupTable[i][0];
          cardTable[groupTable[i][3]][6] = 69632 | groupTable[i][1];
          break;
        default:
          break;
      }
    }
  }

  /**
   * Flags that a result is waiting; state 17's entry code applies it through advanceRound.
   */
  public static final int markSavePending() {
    pendingSave = true;
    return 17;
  }

  /**
   * Simulates whole rounds with the player winning 1-0 each time until the counter reaches round,
   * then clears the scores.
   */
  private static void playUntilRound(int round) {
    while (registers[185] < round) {
      GameCanvas.playerStats[0][8] = 1;
      GameCanvas.playerStats[1][8] = 0;
      advanceRound();
      GameCanvas.playerStats[0][8] = 0;
      GameCanvas.playerStats[1][8] = 0;
    }
  }

  /**
   * Despite its name, orders entries by their short label text into cardOrder with a bubble sort
   * over 52 labels and builds four range labels, one per block of 13 sorted entries; useTemplate
   * reads cardTemplate instead of cardValues.
   */
  private static void shuffleCards(boolean useTemplate) {
    Object unusedObject = null;
    TextSource[] labels = new TextSource[52];
    int unusedI = 0;
    byte[][] source;
    if (useTemplate) {
      source = cardTemplate;
    } else {
      source = cardValues;
    }

    cardOrder = null;
    cardOrder = new byte[52];
    labelSprites = null;
    labelSprites = new TextSource[4];

    for (int i = 0; i < 52; i++) {
      cardOrder[i] = (byte)i;
      byte rank = source[i][0];
      byte suit = source[i][1];
      int width = measureText(scratchSprite, 0, 226, rank * 13 + suit);
      labels[i] = scratchSprite.subText(0, width);
    }

    for (int i = 51; i >= 0; i--) {
      for (int j = 1; j <= i; j++) {
        if (compareSprites(labels[cardOrder[j - 1]], labels[cardOrder[j]]) > 0) {
          byte tmp = cardOrder[j - 1];
          cardOrder[j - 1] = cardOrder[j];
          cardOrder[j] = tmp;
        }
      }
    }

    int prefix = 2;

    // A range label is the first two chars of the block's first label, " - ", and a prefix of its
    // last label grown until it differs from the next block's first label: "Ab - Cor" when the
    // next block starts with "Cos".
    for (int i = 0; i < 4; i++) {
      labelSprites[i] = labels[cardOrder[i * 13]].subText(0, prefix);
      labelSprites[i] = labelSprites[i].concat(" - ");

      for (prefix = 2;
          (i + 1) * 13 < 52
              && compareSprites(
                      labels[cardOrder[(i + 1) * 13]].subText(0, prefix),
                      labels[cardOrder[(i + 1) * 13 - 1]].subText(0, prefix)
                  )
                  == 0;
          prefix++
      ) {
      }

      labelSprites[i] = labelSprites[i].append(labels[cardOrder[(i + 1) * 13 - 1]].subText(0, prefix));
    }
  }

  /**
   * Ends auto play: register 18 gets its parked value back and input is unlocked.
   */
  public static final void restoreAutoPlay() {
    if (autoPlay) {
      registers[18] = savedOption;
      autoPlay = false;
      GameCanvas.selectedIndex = 5;
      GameCanvas.inputLocked = false;
    }
  }

  /**
   * Sets the up/down flags (vars 253-254) from the step position, or from the scroll list when
   * there are no steps, and the left/right flags (251-252) from the first counter. Menu 1 states
   * 22 and 30-33 set their own flags and are skipped.
   */
  private static void updateScrollFlags() {
    if (menuId == 1) {
      if (menuState == 22 || menuState == 30 || menuState == 33 || menuState == 31) {
        return;
      }

      if (menuState == 32) {
        return;
      }
    }

    if (stepCount == 0) {
      if (scrollState[7] < 0) {
        vars[253] = 0;
        vars[254] = 0;
      } else if (scrollState[5] == 0) {
        vars[253] = 0;
        vars[254] = 1;
      } else if (scrollState[5] >= scrollState[7]) {
        vars[253] = 1;
        vars[254] = 0;
      } else {
        vars[253] = 1;
        vars[254] = 1;
      }
    } else if (stepIndex == 0) {
      vars[253] = 0;
      vars[254] = 1;
    } else if (stepIndex == stepCount - 1) {
      vars[253] = 1;
      vars[254] = 0;
    } else {
      vars[253] = 1;
      vars[254] = 1;
    }

    if (scrollState[2] < 0) {
      vars[251] = 0;
      vars[252] = 0;
      return;
    }

    if (scrollState[0] == 0) {
      vars[251] = 0;
      vars[252] = 1;
      return;
    }

    if (scrollState[0] >= scrollState[2]) {
      vars[251] = 1;
      vars[252] = 0;
      return;
    }

    vars[251] = 1;
    vars[252] = 1;
  }
}
