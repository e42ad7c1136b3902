/*
 * Drives the menu front end and the tournament mode. A binary menu resource (menuData) describes
 * screens, rows, items and text areas: setScreen loads a screen, layoutText measures it,
 * paintScreen draws it and handleInput moves through it, while handleCommand and handleKey run
 * per-screen actions when a screen opens, is left or an item is chosen. Text is drawn with a
 * bitmap font from glyphData and the sprites sheet rather than the platform Font. loadStage must
 * run its stages in order before painting, since later stages use menuData, glyphData and buffers
 * from earlier ones, and releaseResources drops them again. Tournament tables (fixtures, points,
 * goal tallies, matchDay) are updated in handleCommand, written to a record store by saveRecord
 * and restored by loadSettings in the constructor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so the constructor only fills shared state; it must run before
 * loadStage, since it allocates the tournament tables and reads the saved record.
 */
final class TournamentCanvas {
    /**
     * Index into sprites choosing which colour variant of the glyph sheet drawText blits from;
     * callers set it just before each draw, with values 0 to 5 matching the six frames built in
     * loadStage stage 1.
     */
    public static int imageSet;
    public static Image[] sprites;
    /**
     * Bitmap font table. Bytes 0-255 map a character code to a glyph number, with 255 meaning no
     * glyph; from byte 256 each glyph has a 6-byte record read as width, height, source x, source
     * y and, at +5, a vertical offset. drawText uses byte 377, which is field 1 of glyph 20's
     * record (256 + 20 * 6 + 1), as the text height for bottom and top-left anchors.
     */
    public static byte[] glyphData;
    private static Image background;
    private static Image[] icons;
    private static Image arrowsImage;
    /**
     * Frame data for arrowsImage passed to GameCanvas.drawFrame; paintScreen also reads bytes 0,
     * 1, 12 and 13 to place the four scroll arrows around the bottom centre.
     */
    private static byte[] arrowData;
    /**
     * Whole menu resource. It starts with a section count and (section id, table offset) int
     * pairs; each table is an int count followed by int offsets. Section 0 holds texts stored as a
     * 2-byte little-endian length and the bytes, section 1 groups of text offsets, section 2
     * screen records and section 4 area layouts. The code also writes into it at run time: return
     * screens, saved selections, soft key labels and row text ids.
     */
    private static byte[] menuData;
    /**
     * Holds each item's option index on the current screen; layoutText also stores wrapped line
     * lengths here, the low 16 bits being the length and bit 16 set when the line ended at a
     * newline.
     */
    private static int[] itemValues;
    private static byte[] numberBuffer;
    private static byte[] digitBuffer;
    private static char[] charBuffer;
    /**
     * Scratch copy of the line being wrapped, so layoutText can measure the text laid so far with
     * measureWidth.
     */
    private static byte[] wrapBuffer;
    /**
     * Sound, difficulty and speed as they were when screen 5 opened; handleCommand puts them back
     * when that screen is left by a back step.
     */
    private static int[] savedSettings;
    private static Font[] fonts;
    private static int[] fontHeights;
    private static int screenId;
    /**
     * Horizontal offset of the scroll area, moved by scrollStep up to scrollMax; on screens 33 and
     * 34 it instead indexes playerSlots, and on screen 28 it picks labels 100 to 103.
     */
    private static int scrollOffset;
    private static int scrollMax;
    private static int scrollStep;
    /**
     * Screen to return to, read from the current screen record's byte 4 by setScreen; several
     * commands copy it into nextScreen.
     */
    private static int pendingState;
    /**
     * Index of the first item drawn in the focus area; handleInput advances it until the selected
     * item fits.
     */
    private static int firstVisible;
    private static int selectedIndex;
    /**
     * Number of rows skipped at the top of the scroll area, clamped between 0 and the number of
     * rows that don't fit.
     */
    private static int subScroll;
    /**
     * When nonzero, paintScreen draws the scroll arrows chosen by arrowFlags.
     */
    private static int overflow;
    /**
     * Values 1 and 2 request the horizontal arrows (frames 0 and 1), values 4 and 8 the two
     * vertical arrows (frames 2 and 3).
     */
    private static int arrowFlags;
    /**
     * Screen that moveCursor opens after the phase 3 handler, which may replace it.
     */
    private static int nextScreen;
    private static boolean wrapForward;
    private static boolean selectable;
    private static boolean pendingRefresh;
    /**
     * Set by back-style commands; while set, setScreen keeps the target screen's stored return
     * screen instead of overwriting it, and several phase 3 handlers take their cancel path.
     * setScreen clears it at the end.
     */
    private static boolean inTransition;
    /**
     * Set by command 52 so that the phase 3 handler of screen 19 or 20 takes over the chosen
     * formation or tactic; that handler clears it.
     */
    private static boolean awaitingInput;
    private static int itemCount;
    private static int itemsOffset;
    private static int focusIndex;
    private static int pageOffset;
    /**
     * Top y of each item in the focus area relative to the first item; entry itemCount holds the
     * total height, so lineOffsets[i + 1] - lineOffsets[i] is item i's height.
     */
    private static short[] lineOffsets;
    private static int rowCount;
    private static int rowsOffset;
    /**
     * First wrapped line shown; handleInput moves it a page at a time.
     */
    private static int rowScroll;
    private static int lineCount;
    /**
     * Number of paints still to redraw; paintScreen only redraws while it is above zero and
     * decrements it. setScreen sets 5 and each change sets 1. Above 5, drawItem skips drawing and
     * moveCursor drops the key.
     */
    private static int redrawCounter;
    /**
     * Left edges of table columns, measured by parseWidths from a template string.
     */
    private static int[] columnWidths;
    /**
     * Only its bitmap width is used, to space the two sides of a centred pair of values.
     */
    private static String measureTextA = "xxxx";
    /**
     * Column template for screens 17 and 18: parseWidths turns it into columnWidths, and its full
     * width minus the 128-pixel screen gives scrollMax.
     */
    private static String footerText = "xxxx8txxxxxxxxxxxxxxxxx88x88x88x88x88x88x88xx";
    /**
     * Column template that parseWidths measures when screens 26 and 27 open.
     */
    private static String labelText = "xxxxxxxxxxxxx88x";
    public static byte[][] playerNames;
    /**
     * Text buffers filled by resetMatch through readMenuEntry, each holding the text length in
     * byte 0.
     */
    public static byte[][] eventTexts;
    /**
     * One buffer per team holding a length of 3 in byte 0 followed by the team's 3-byte code
     * copied from flagsData.
     */
    public static byte[][] teamSlots;
    public static byte[][] messages;
    /**
     * Raw team file; loadTeamData reads names and codes from it and drawItem reads player records.
     */
    private static byte[] teamData;
    /**
     * Index into text group 1 shown by item type 29; handleCommand sets it from the knockout round
     * reached when the tournament ends, floored at 0.
     */
    private static byte pick;
    private static byte configByte;
    /**
     * Maps each squad slot to a player record of the selected team; slots 0 to 10 are starters and
     * the rest bench. Substitutions swap entries, and the array is saved with the record.
     */
    private static byte[] slotOrder;
    static int userFormation;
    static int userTactic;
    private static int speed;
    public static int gameMode;
    private static int savedTeam;
    public static int soundOn;
    public static int difficulty;
    public static int selectedTeam;
    public static int homeTeam;
    private static int awayTeam;
    /**
     * Squad slot picked first for a swap, or -1 when none.
     */
    private static int dragIndex;
    /**
     * Substitutions made so far on screen 18.
     */
    private static int swapCount;
    /**
     * Bench slots already brought on, with -1 for a free entry; three entries bound the count.
     */
    private static byte[] swapHistory;
    /**
     * Match figures: 0 and 1 are the two scores shown by types 69 and 70, pairs 2k and 2k+1 feed
     * the bars of types 59 to 64, and 10 and 11 are percentages derived from 12 and 13.
     */
    public static int[] matchStats;
    private static byte[] playerTypes;
    /**
     * Per player state indexed by player record number; drawItem marks states 1, 2, 3 and 4
     * differently and handleKey won't pick a slot whose player is in state 4.
     */
    public static byte[] teamAssignments;
    private static String[] teamNames;
    private static byte[] flagsData;
    /**
     * Four team numbers being ranked by sortLineup.
     */
    private static int[] lineupBuffer = {0, 0, 0, 0};
    /**
     * Maps positions 0-15 to team numbers; each run of four consecutive positions is one group,
     * used by loadFixtures to rename fixture teams, by the quarter-final seeding and by the group
     * table rows.
     */
    private static int[] permutation = {14, 2, 9, 15, 0, 1, 4, 8, 7, 6, 10, 3, 5, 13, 12, 11};
    /**
     * Current tournament day: 0 to 2 are group days, 3 to 5 knockout rounds, and -1 means no
     * tournament is running.
     */
    public static int matchDay;
    private static byte[] ids;
    /**
     * Rounds in sequence, each a day byte, a pair count and that many (home, away) team bytes;
     * knockout results are written into the following round's pairs.
     */
    private static byte[] fixtures;
    private static byte[] points;
    private static byte[] goalsFor;
    /**
     * Conceded goals kept as negative numbers, so goalsFor[t] + goalsAgainst[t] is team t's goal
     * difference.
     */
    private static byte[] goalsAgainst;
    /**
     * Scroll position remembered by command 119 and restored when screen 33 or 34 opens.
     */
    private static int savedFlag;
    public static byte tournamentStage;
    public static byte qualifiedCount;
    public static String[] teamCodes;
    public static byte[] playerSlots;
    public static String[][] stringTable;
    /**
     * Two bytes per character code from 192: the unaccented letter, and an accent glyph number
     * counted from five glyphs before the last.
     */
    private static byte[] accentMap;
    public static int timer;
    /**
     * 0, 10 or 20 for difficulty 0, 1 or 2; tick raises timer to at least this value.
     */
    private static int difficultyBonus;
    /**
     * Text ids: this set gives screen 30's title per player index, the next its first row, and the
     * third the text per playerSlots value on screens 33 and 34.
     */
    private static byte[] faceIdsA;
    private static byte[] faceIdsB;
    private static byte[] faceIdsC;
    /**
     * 0, or 1 to 9 when set by commands 109 to 117; it picks texts on screen 30, and only at 0 is
     * the version marker in wrapped text replaced.
     */
    private static int selectedPlayerIndex;

    static {
        int[] palette = {15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871,
                12371153};
        savedFlag = 0;
        tournamentStage = 0;
        qualifiedCount = 0;
        teamCodes = new String[]{"tet", "pro", "scs"};
        timer = 0;
        difficultyBonus = 0;
        faceIdsA = new byte[]{52, 53, 54, 55, 56, 57, 58, 59, 60, 61};
        faceIdsB = new byte[]{42, 43, 44, 45, 46, 47, 48, 49, 50, 51};
        faceIdsC = new byte[]{111, 112, 113};
    }

    /**
     * Allocates the tournament tables and text buffers, takes the sound default, resets slotOrder
     * and the fixtures, then loads the saved record.
     */
    public TournamentCanvas(GameCanvas gamecanvas) {
        accentMap = GameCanvas.readResource("/accents.bin", 122);
        matchStats = new int[14];
        teamAssignments = new byte[15];
        swapHistory = new byte[3];
        playerNames = new byte[22][17];
        eventTexts = new byte[9][16];
        teamSlots = new byte[2][4];
        messages = new byte[9][20];
        columnWidths = new int[10];
        slotOrder = new byte[16];
        ids = new byte[16];
        points = new byte[16];
        goalsFor = new byte[16];
        goalsAgainst = new byte[16];
        savedSettings = new int[6];
        System.gc();
        soundOn = 1;
        String temp;
        // The Sound-Default application property turns sound on with On or ON and off with Off or
        // OFF; a missing or other value leaves the default of 1.
        if ((temp = GameCanvas.midlet.getAppProperty("Sound-Default")) != null && (temp.equals("On") || temp.equals("ON"))) soundOn = 1;
        else if (temp != null && (temp.equals("Off") || temp.equals("OFF"))) soundOn = 0;
        difficulty = 0;
        speed = 1;
        for (int i = 0; i < 16; i++) slotOrder[i] = (byte) i;
        // loadFixtures runs first so fixtures exists when loadSettings copies the saved tables
        // over it; it sets matchDay to 0, which is then set to -1 and replaced again if a saved
        // record can be read.
        loadFixtures(false);
        matchDay = -1;
        System.gc();
        loadSettings();
    }

    /**
     * Reads the team file and derives names and codes. Byte 17 is the team count; team i's
     * 360-byte record starts at 24 + 360 * i, with a 16-byte name, five rating bytes at +22, a
     * 3-byte code at +27 and 22-byte player records from +30. When the resource can't be read,
     * teamNames becomes null.
     */
    private static void loadTeamData() {
        if ((teamData = GameCanvas.readResource("/teamdata.bin", 5784)) != null) {
            byte teamCount = teamData[17];
            teamNames = new String[teamCount];
            flagsData = new byte[teamCount * 3];
            for (int i = 0; i < teamCount; i++) {
                int offset = 24 + i * 360;
                teamNames[i] = new String(teamData, offset, 16);
                System.arraycopy(teamData, offset + 27, flagsData, i * 3, 3);
            }
            System.gc();
        } else teamNames = null;
    }

    /**
     * Loads resources one stage per call so the work can be spread over frames: stages 0 to 5
     * return false and bump GameCanvas.frameCount, stage 8 resets it and returns true, and other
     * numbers only bump the counter. Exceptions in a stage are swallowed, so the sequence still
     * advances. Stage 5 needs menuData, itemValues, lineOffsets, fonts and glyphData from stages
     * 0, 1, 3 and 4.
     */
    public static boolean loadStage(int stage) {
        try {
            switch (stage) {
            case 0:
                // Before reloading, each of the 11 starters' field 32 is copied into
                // teamAssignments at the index held in their field 36.
                if (teamAssignments != null) {
                    for (int n = 0; n < 11; n++) {
                        teamAssignments[GameCanvas.players[0][n][36]] = (byte) GameCanvas.players[0][n][32];
                    }
                }
                loadTeamData();
                System.gc();
                menuData = GameCanvas.readResource("/menu.bin", 9024);
                break;
            case 1:
                sprites = null;
                System.gc();
                sprites = new Image[6];
                byte[] palette = GameCanvas.readResource("/mfpal.bin", 104);
                byte[] png = GameCanvas.readResource("/mf.png", 940);
                // Six colour variants of one glyph sheet come from the same PNG bytes with palette
                // choices 0 to 5; imageSet 4 is the default afterwards.
                sprites[0] = GameUtils.createFrameImage(png, palette, png.length, 0);
                sprites[1] = GameUtils.createFrameImage(png, palette, png.length, 1);
                sprites[2] = GameUtils.createFrameImage(png, palette, png.length, 2);
                sprites[3] = GameUtils.createFrameImage(png, palette, png.length, 3);
                sprites[4] = GameUtils.createFrameImage(png, palette, png.length, 4);
                sprites[5] = GameUtils.createFrameImage(png, palette, png.length, 5);
                imageSet = 4;
                System.gc();
                glyphData = GameCanvas.readResource("/mfb", 862);
                break;
            case 2:
                background = Image.createImage("/bg.png");
                arrowsImage = Image.createImage("/arrows.png");
                arrowData = GameCanvas.readResource("/arrows.bin", 16);
                icons = new Image[7];
                icons[0] = null;
                icons[1] = Image.createImage("/sp");
                icons[3] = Image.createImage("/selector.png");
                icons[2] = null;
                icons[4] = Image.createImage("/u.png");
                icons[5] = null;
                icons[6] = Image.createImage("/mea.png");
                break;
            case 3:
                lineOffsets = new short[150];
                itemValues = new int[150];
                charBuffer = new char[300];
                wrapBuffer = new byte[300];
                numberBuffer = new byte[128];
                digitBuffer = new byte[16];
                playerTypes = new byte[15];
                break;
            case 4:
                fonts = new Font[3];
                fontHeights = new int[3];
                fontHeights[0] = 9;
                fontHeights[1] = 18;
                fontHeights[2] = 18;
                // Proportional small plain font for sizes 0 and 1 and proportional bold medium for
                // 2; the heights above are fixed values rather than Font.getHeight results.
                fonts[0] = fonts[1] = Font.getFont(64, 0, 8);
                fonts[2] = Font.getFont(64, 1, 0);
                break;
            case 5:
                setScreen(0, 0);
                break;
            case 8:
                GameCanvas.frameCount = 0;
                return true;
            }
        } catch (Exception ignored) {
        }
        System.gc();
        GameCanvas.frameCount++;
        return false;
    }

    /**
     * Drops every menu resource and GameCanvas.colorTable so the memory can be reclaimed;
     * loadStage must run again before the menus are drawn.
     */
    public static void releaseResources() {
        teamData = null;
        menuData = null;
        background = null;
        arrowsImage = null;
        arrowData = null;
        GameCanvas.colorTable = null;
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) icons[i] = null;
            icons = null;
        }
        lineOffsets = null;
        itemValues = null;
        charBuffer = null;
        wrapBuffer = null;
        numberBuffer = null;
        digitBuffer = null;
        playerTypes = null;
        if (fonts != null) {
            fonts[0] = null;
            fonts[1] = null;
            fonts[2] = null;
        }
        fonts = null;
        fontHeights = null;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) sprites[i] = null;
            sprites = null;
        }
        glyphData = null;
        teamNames = null;
        flagsData = null;
        System.gc();
    }

    /**
     * Copies entry index of text group into dest as a length byte followed by the text; dest needs
     * length + 1 bytes, and lengths above 127 read back negative from byte 0.
     */
    private static void readMenuEntry(int group, int index, byte[] dest) {
        int offset = findItemOffset(group, index);
        int length = (menuData[offset] & 0xff) | (menuData[offset + 1] & 0xff) << 8;
        System.arraycopy(menuData, offset + 2, dest, 1, length);
        dest[0] = (byte) length;
    }

    /**
     * Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
     */
    private static int readInt(int offset) {
        return (menuData[offset] & 0xff) | (menuData[offset + 1] & 0xff) << 8 | (menuData[offset + 2] & 0xff) << 16 | (menuData[offset + 3] & 0xff) << 24;
    }

    /**
     * Looks up entry index of a section by scanning the directory of (section id, table offset)
     * pairs at 4, 12, 20 and so on, then reading the index-th offset after the table's count.
     * Returns -1 when index is past the count; a missing section leaves table at -1 and the read
     * throws an array index exception.
     */
    private static int findOffset(int index, int section) {
        int count = readInt(0);
        int table = -1;
        int pos = 4;
        for (int n = 0; n < count; n++) {
            if (readInt(pos) == section) {
                table = readInt(pos + 4);
                break;
            }
            pos += 8;
        }
        // Example: index 2 in a table at 500 reads the offset stored at 500 + 8 + 4 = 512.
        if (index < readInt(table)) return readInt(table + (index << 2) + 4);
        return -1;
    }

    /**
     * Section 1 entry group points at a group table, an int count then the offsets of its text
     * entries; an index beyond the count gives -1.
     */
    private static int findItemOffset(int group, int index) {
        int offset = findOffset(group, 1);
        return index < readInt(offset) ? readInt(offset + (index << 2) + 4) : -1;
    }

    // returns the area offset of the last text row, with the row index in the upper 16 bits
    private static int findHighlight(int screenOffset) {
        // Walks all rows of the screen: row counts per area sit at screen bytes 6 to 9 and rows
        // are stored back to back, so one row counter spans the four areas. For each row of type 1
        // the result becomes that area's 18-byte record offset (layout table + 8 + 18 * area); -1
        // when there is none.
        int result = -1;
        int row = 0;
        for (int area = 0; area < 4; area++) {
            int rows = menuData[screenOffset + 6 + area] & 0xff;
            for (int n = 0; n < rows; n++) {
                if ((menuData[rowsOffset + (row << 2) + 1] & 0xff) == 1) {
                    result = findOffset(menuData[screenOffset + 2] & 0xff, 4) + 8 + area * 18;
                    result |= row << 16;
                }
                row++;
            }
        }
        return result;
    }

    /**
     * Opens a screen. Screen record bytes: 0 row count, 1 item count, 2 layout id, 3 focus area, 4
     * return screen, 5 saved selection, 6-9 rows per area, 10-13 and 14-17 two soft key records
     * (label, type, target, command), then 4-byte rows and 4-byte items. Resets scrolling and
     * selection, runs the phase 2 handler, then lays out the text.
     */
    public static void setScreen(int screen, int previous) {
        // Screen 0 is replaced by 1 unless tournamentStage is -1, and 33 by 34 at stage 2.
        if (screen == 0 && tournamentStage != -1) {
            screen = 1;
        }
        if (screen == 33 && tournamentStage == 2) {
            screen = 34;
        }
        // Stores the current selection into the left screen's byte 5 before selectedIndex is
        // reset.
        int offset = findOffset(previous, 2);
        menuData[offset + 5] = (byte) selectedIndex;
        offset = findOffset(screen, 2);
        // On forward navigation the new screen remembers where it came from; on a back step its
        // stored return target stays, so chains of back steps keep their path.
        if (!inTransition) {
            menuData[offset + 4] = (byte) previous;
        }
        pendingState = menuData[offset + 4];
        screenId = screen;
        selectedIndex = 0;
        rowScroll = 0;
        firstVisible = 0;
        subScroll = 0;
        scrollOffset = 0;
        scrollMax = 0;
        scrollStep = 32;
        offset = findOffset(screen, 2);
        rowCount = menuData[offset] & 0xff;
        rowsOffset = offset + 18;
        itemCount = menuData[offset + 1] & 0xff;
        // Items follow the rows; with 3 rows from offset + 18 the first item is at offset + 30.
        itemsOffset = offset + 18 + (rowCount << 2);
        focusIndex = menuData[offset + 3] & 0xff;
        // Layout record: an int area count, then byte +4 flags, +5 sub-scroll step, +6 scroll area
        // index, and 18-byte area records from +8 (colours at +4 and +8, anchor +12, font +13,
        // clip x, y, width, height at +14 to +17).
        int areas = findOffset(menuData[offset + 2] & 0xff, 4) + 8;
        wrapForward = true;
        selectable = true;
        // Flag 1 clamps the selection at the list ends instead of wrapping; flag 2 turns off the
        // selection highlight and indent.
        if ((menuData[areas - 4] & 1) != 0) {
            wrapForward = false;
        }
        if ((menuData[areas - 4] & 2) != 0) {
            selectable = false;
        }
        pageOffset = areas + focusIndex * 18;
        redrawCounter = 5;
        // Cleared before the phase 2 handler so screens that don't preset values start every
        // option at 0.
        for (int n = 0; n < 150; n++) {
            itemValues[n] = 0;
        }
        // The phase 2 handler runs after the resets above, so values it sets, such as scrollMax
        // and scrollStep, are not cleared again.
        handleCommand(screen, 2);
        layoutText();
        inTransition = false;
    }

    /**
     * Computes the wrapped lines of the type 1 row found by findHighlight, then the item offsets
     * in lineOffsets, and sets overflow and the vertical arrows when either doesn't fit.
     */
    private static void layoutText() {
        overflow = 0;
        lineCount = 0;
        arrowFlags = 0;
        int screenOffset = findOffset(screenId, 2);
        int highlight;
        // Greedy word wrap into itemValues. At each space, newline or last character the text
        // since the line start is measured; if it fits, the position becomes the preferred break,
        // otherwise the line is cut there, and a newline always cuts. Example: area width 42 gives
        // maxWidth 40; with 5-pixel glyphs "aaa bbb ccc" is cut after "aaa bbb " (length 8, since
        // the 50 pixels measured at the last character reach 40) and leaves "ccc" (length 3).
        if ((highlight = findHighlight(screenOffset)) >= 0) {
            int row = highlight >> 16;
            int area = highlight & 0xffff;
            int text = findOffset(menuData[rowsOffset + (row << 2)] & 0xff, 0);
            int maxWidth = menuData[area + 16] & 0xff;
            int pos = text;
            // Two pixels of the area width are kept as margin.
            maxWidth -= 2;
            int length = menuData[pos] & 0xff | (menuData[pos + 1] & 0xff) << 8;
            pos += 2;
            int lineStart = 0;
            int breakAt = -1;
            int lines = 0;
            int wrap = 0;
            for (int n = 0; n < length; n++) {
                char c = (char) (menuData[pos + n] & 0xff);
                if (n == length - 1 || c == ' ' || c == '\n') {
                    int width = measureWidth(wrapBuffer, 0, n - lineStart);
                    if (n == length - 1) {
                        if (width >= maxWidth)
                            wrap = 1;
                    } else if (width < maxWidth)
                        breakAt = n;
                    else {
                        wrap = 1;
                    }
                }
                if (c == '\n') {
                    wrap = 1;
                }
                wrapBuffer[n - lineStart] = (byte) c;
                if (wrap != 0) {
                    // No break fitted, so one word is longer than the line: n steps back until the
                    // prefix fits, and the line is cut mid-word.
                    if (breakAt == -1) {
                        for (; measureWidth(wrapBuffer, 0, n - lineStart + 1) >= maxWidth; n--) {
                        }
                        breakAt = n;
                        c = (char) (menuData[pos + n] & 0xff);
                    }
                    // The stored length includes the break character, so adding lengths walks
                    // through the source text.
                    itemValues[lines] = breakAt - lineStart + 1;
                    if (c == '\n') {
                        itemValues[lines] |= 0x10000;
                    }
                    // Continue right after the break; the for loop's n++ moves past breakAt.
                    lineStart = breakAt + 1;
                    n = breakAt;
                    lines++;
                    breakAt = -1;
                    wrap = 0;
                }
            }

            // Whatever follows the last break becomes the final line.
            if (length - lineStart > 0) {
                itemValues[lines] = length - lineStart;
                lines++;
            }
            lineCount = lines;
            // Lines that fit = area height / (font height + 1); a 40-pixel area with font 0
            // (height 9) shows 4 lines.
            int visible = (menuData[area + 17] & 0xff) / (fontHeights[menuData[area + 13]] + 1);
            if (lineCount > visible) {
                overflow = 1;
                arrowFlags |= 0xc;
            }
        }
        int height = 0;
        byte font = menuData[pageOffset + 13];
        // Item heights: font 0 gives height + 1 per item (10), other fonts half the height + 3 (12
        // for height 18); an option item whose command isn't 66 adds another half + 3 for the
        // value line under it.
        for (int n = 0; n < itemCount; n++) {
            measureEntry(fonts[font], findOffset(menuData[itemsOffset + (n << 2)] & 0xff, 0));
            lineOffsets[n] = (short) height;
            if ((menuData[itemsOffset + (n << 2) + 1] & 0xff) == 4 && (menuData[itemsOffset + (n << 2) + 3] & 0xff) != 66) {
                height += (fontHeights[font] >> 1) + 3;
            }
            if (font != 0) {
                height += (fontHeights[font] >> 1) + 3;
            } else {
                height += fontHeights[font] + 1;
            }
        }

        // Items taller than the focus area plus one pixel turn on both vertical arrows.
        if (height > (menuData[pageOffset + 17] & 0xff) + 1) {
            overflow = 1;
            arrowFlags |= 0xc;
        }
        lineOffsets[itemCount] = (short) height;
    }

    /**
     * Sums glyph widths (record byte 0) in pixels. Codes 192 to 252, except the seven listed, are
     * measured as their base letter from accentMap; codes without a glyph measure as glyph 0.
     */
    private static int measureWidth(byte[] text, int offset, int length) {
        int width = 0;
        for (int n = 0; n < length; n++) {
            int ch;
            if ((ch = text[n + offset] & 0xff) >= 192 && ch <= 252 && ch != 199 && ch != 231 && ch != 230 && ch != 198 && ch != 161 && ch != 191 && ch != 223) {
                ch = accentMap[(ch - 192) << 1];
            }
            int glyph;
            if ((glyph = glyphData[ch] & 0xff) == 255)
                glyph = 0;
            width += glyphData[(glyph * 6) + 256];
        }
        return width;
    }

    /**
     * Draws bitmap text with the Graphics anchor values: 20 (TOP|LEFT) moves y down by half the
     * height at byte 377, 17 (TOP|HCENTER) centres on x, 36 (BOTTOM|LEFT) raises by that height,
     * 40 (BOTTOM|RIGHT) also right-aligns, and any other value right-aligns. Each glyph is drawn
     * by clipping to its box and drawing the whole sprites[imageSet] sheet shifted by the glyph's
     * source position.
     */
    public static void drawText(Graphics graphics, byte[] text, int offset, int length, int x, int y, int anchor) {
        int lift = 0;
        if (anchor == 20) {
            y += (glyphData[377]) >> 1;
        } else {
            int width = measureWidth(text, offset, length);
            if (anchor == 40) {
                x -= width;
                y -= glyphData[377];
            } else if (anchor == 36)
                y -= glyphData[377];
            else if (anchor == 17)
                x -= width >> 1;
            else {
                x -= width;
            }
        }
        int dataLength = glyphData.length;
        for (int n = 0; n < length; n++) {
            int ch;
            if ((ch = text[n + offset] & 0xff) >= 192 && ch <= 252 && ch != 199 && ch != 231 && ch != 230 && ch != 198 && ch != 161 && ch != 191 && ch != 223) {
                // draw the accent mark, then continue with the base letter
                int accent = ((dataLength - 256) / 6) - 5 + accentMap[((ch - 192) << 1) + 1];
                // Accent glyphs are numbered from five before the last glyph: the glyph count is
                // (length - 256) / 6, and accentMap's second byte is added to that start.
                int glyph = (accent * 6) + 256;
                int accentY = (y + 10) - glyphData[glyph + 5] + 3;
                // Base letters below 97 (codes before lowercase a) get the accent lifted by 2
                // pixels.
                if ((ch = accentMap[(ch - 192) << 1]) < 97) {
                    lift = 2;
                }
                graphics.setClip(x, accentY - lift, glyphData[glyph], glyphData[glyph + 1]);
                graphics.drawImage(sprites[imageSet], x - (glyphData[glyph + 2] & 0xff), (accentY - (glyphData[glyph + 3] & 0xff)) - lift, Graphics.TOP | Graphics.LEFT);
            }
            int index;
            if ((index = glyphData[ch] & 0xff) != 255) {
                int glyph = (index * 6) + 256;
                // The glyph's +5 byte sets its placement against a baseline 10 pixels below y, one
                // pixel lower than accents.
                int glyphY = (y + 10) - glyphData[glyph + 5] + 1;
                graphics.setClip(x, glyphY, glyphData[glyph], glyphData[glyph + 1]);
                graphics.drawImage(sprites[imageSet], x - (glyphData[glyph + 2] & 0xff), glyphY - (glyphData[glyph + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
                // Advance is the glyph's width; a missing glyph advances by glyph 0's width.
                x += (glyphData[glyph] & 0xff);
            } else
                x += (glyphData[256] & 0xff);
        }
    }

    /**
     * Draws length bytes from offset through drawText; the copy into wrapBuffer stops at the first
     * zero byte and its exceptions are ignored.
     */
    private static void drawCString(Graphics graphics, byte[] text, int offset, int length, int x, int y, int anchor) {
        int count = length;
        int start = offset;
        try {
            for (int n = 0; n < length && text[offset] != 0; n++, offset++) {
                wrapBuffer[n] = (byte) text[offset];
            }

        } catch (Exception ignored) {
        }
        if (count > 0) {
            drawText(graphics, text, start, count, x, y, anchor);
        }
    }

    private static void drawEntry(Graphics graphics, int id, int x, int y, int anchor) {
        drawEntryText(graphics, findOffset(id, 0), x, y, anchor);
    }

    /**
     * Draws the section 0 text entry at offset, reading its 2-byte little-endian length.
     */
    private static void drawEntryText(Graphics graphics, int offset, int x, int y, int anchor) {
        int length = (menuData[offset] & 0xff) | (menuData[offset + 1] & 0xff) << 8;
        drawCString(graphics, menuData, offset + 2, length, x, y, anchor);
    }

    /**
     * Copies up to length bytes, or until a zero byte, into charBuffer as chars and returns the
     * bitmap width of all length bytes from the start.
     */
    private static int copyString(byte[] text, int offset, int length) {
        int count = length;
        int start = offset;
        for (int n = 0; n < length && text[offset] != 0; n++, offset++) {
            charBuffer[n] = (char) (text[offset] & 0xff);
        }

        return measureWidth(text, start, count);
    }

    /**
     * Returns the bitmap width of the text entry at offset, after copying it into charBuffer.
     */
    private static int measureEntry(Font font, int offset) {
        int length = (menuData[offset] & 0xff) | (menuData[offset + 1] & 0xff) << 8;
        offset += 2;
        return copyString(menuData, offset, length);
    }

    /**
     * Draws a small wedge: vertical bars whose height shrinks by 2 per step, each moved step
     * pixels sideways and one down. Height 7 with step -1 draws bars of 7, 5, 3 and 1 going left,
     * a left-pointing arrow head.
     */
    private static void drawDashes(Graphics graphics, int x, int y, int height, int step) {
        for (; height > 0; height -= 2) {
            graphics.drawRect(x, y, 1, height);
            x += step;
            y++;
        }

    }

    /**
     * Runs a soft key. offset points at a 4-byte record of label, type, target screen and command;
     * a negative type does nothing. Type 8 uses the selected item's record instead. Type 3
     * navigates: handleKey runs the command, the phase 3 handler may change nextScreen, then
     * setScreen opens it with this screen as return target. Other types only run the command and
     * request a redraw.
     */
    private static void moveCursor(int screen, int offset) {
        // While redrawCounter is above 5 the press is dropped and the counter set back to 1.
        if (redrawCounter > 5) {
            redrawCounter = 1;
            return;
        }
        byte type;
        if ((type = menuData[offset + 1]) >= 0) {
            if (type == 8) {
                offset = itemsOffset + (selectedIndex << 2);
                type = menuData[offset + 1];
            }
            int command = menuData[offset + 3] & 0xff;
            if (type == 3) {
                nextScreen = menuData[offset + 2];
                handleKey(screen, command, 0);
                handleCommand(screen, 3);
                setScreen(nextScreen, screen);
                return;
            }
            handleKey(screen, command, 0);
            redrawCounter = 1;
        }
    }

    /**
     * Per-frame input. keys is a bit set: 0x50 the left soft key, 0x20 the right one, 1 and 2
     * horizontal steps, 4 and 8 vertical steps. Horizontal steps scroll the scroll area and change
     * option values; vertical steps page wrapped text or sub-scroll a row area when there is at
     * most one item, and move the selection otherwise.
     */
    private static void handleInput(int keys) {
        handleCommand(screenId, 5);
        int screenOffset = findOffset(screenId, 2);
        if ((keys & 0x50) != 0) {
            moveCursor(screenId, screenOffset + 10);
        }
        if ((keys & 0x20) != 0) {
            moveCursor(screenId, screenOffset + 14);
        }
        // Screens 33 and 34 wrap round past either end; others clamp. Example: scrollMax 3, step
        // 1, offset 0: a back step gives -1, which becomes 3 on screen 33 and 0 elsewhere.
        if (scrollMax > 0) {
            arrowFlags &= 0xfffffffc;
            if ((keys & 1) != 0) {
                if ((scrollOffset -= scrollStep) < 0) {
                    if (screenId == 33 || screenId == 34)
                        scrollOffset = scrollMax;
                    else
                        scrollOffset = 0;
                }
                redrawCounter = 1;
            }
            if ((keys & 2) != 0) {
                if ((scrollOffset += scrollStep) > scrollMax) {
                    if (screenId == 33 || screenId == 34)
                        scrollOffset = 0;
                    else
                        scrollOffset = scrollMax;
                }
                redrawCounter = 1;
            }
            if (scrollOffset > 0) {
                arrowFlags |= 1;
            }
            if (scrollOffset < scrollMax) {
                arrowFlags |= 2;
            }
        }
        // With one item or none, vertical keys scroll text instead of moving the selection.
        if (itemCount <= 1) {
            int highlight;
            if ((highlight = findHighlight(screenOffset)) >= 0) {
                int area = highlight & 0xffff;
                int visible = (menuData[area + 17] & 0xff) / (fontHeights[menuData[area + 13]] + 1);
                // Pages by a full screen of lines: 10 lines with 4 visible go 0, 4, 8.
                if ((keys & 4) != 0 && rowScroll > 0) {
                    rowScroll -= visible;
                    redrawCounter = 1;
                }
                if ((keys & 8) != 0 && rowScroll < lineCount - visible) {
                    rowScroll += visible;
                    redrawCounter = 1;
                }
            } else {
                // Without wrapped text, the layout's scroll area is sub-scrolled by the layout's
                // step; limit is its row count minus the rows that fit, never below 0.
                int limit = 0;
                int area;
                int areaCount = readInt(area = findOffset(menuData[screenOffset + 2] & 0xff, 4));
                area += 8;
                byte step = menuData[area - 3];
                byte scrollArea = menuData[area - 2];
                int n = 0;
                while (n < areaCount) {
                    int font = menuData[area + 13] & 0xff;
                    int height = menuData[area + 17] & 0xff;
                    int rows = menuData[screenOffset + 6 + n] & 0xff;
                    if (n == scrollArea) {
                        if ((limit = rows - height / (fontHeights[font] + 1)) < 0) {
                            limit = 0;
                        }
                        arrowFlags |= 0xc;
                    }
                    n++;
                    area += 18;
                }
                if ((keys & 4) != 0) {
                    subScroll -= step;
                    redrawCounter = 1;
                }
                if ((keys & 8) != 0) {
                    subScroll += step;
                    redrawCounter = 1;
                }
                if (subScroll <= 0) {
                    subScroll = 0;
                    arrowFlags &= 0xfffffffb;
                }
                if (subScroll >= limit) {
                    subScroll = limit;
                    arrowFlags &= 0xfffffff7;
                }
            }
        }
        int item = itemsOffset + (selectedIndex << 2);
        // Types 4 and 9 are option items: the value cycles through the entries of the text group
        // in the item's byte 2, wrapping at both ends, then handleKey sees action 1 or 4. Example:
        // 3 options at value 0, a back step gives 2.
        if ((menuData[item + 1] & 0xff) == 4 || (menuData[item + 1] & 0xff) == 9) {
            int options = readInt(findOffset(menuData[item + 2] & 0xff, 1));
            int command = menuData[item + 3] & 0xff;
            if ((keys & 1) != 0) {
                itemValues[selectedIndex]--;
                if (itemValues[selectedIndex] < 0) {
                    itemValues[selectedIndex] = options - 1;
                }
                handleKey(screenId, command, 1);
                redrawCounter = 1;
            }
            if ((keys & 2) != 0) {
                itemValues[selectedIndex]++;
                if (itemValues[selectedIndex] >= options) {
                    itemValues[selectedIndex] = 0;
                }
                handleKey(screenId, command, 4);
                redrawCounter = 1;
            }
        }
        item = itemsOffset + (selectedIndex << 2);
        // Type 3 items hold no value here; they only pass the step on to handleKey.
        if ((menuData[item + 1] & 0xff) == 3) {
            int command = menuData[item + 3] & 0xff;
            if ((keys & 1) != 0) {
                handleKey(screenId, command, 1);
                redrawCounter = 1;
            }
            if ((keys & 2) != 0) {
                handleKey(screenId, command, 4);
                redrawCounter = 1;
            }
        }
        // On screens 17 and 18 the last two items are left out of the selection cycle, and the fit
        // check looks three items ahead so they stay visible under the selection.
        if (itemCount > 1) {
            int wrapTop;
            int wrapBottom;
            // With wrapForward the selection jumps from one end to the other; otherwise each limit
            // is the nearest end, so the selection stops there.
            if (wrapForward) {
                if (screenId != 17 && screenId != 18)
                    wrapTop = itemCount - 1;
                else
                    wrapTop = itemCount - 3;
                wrapBottom = 0;
            } else {
                wrapTop = 0;
                if (screenId != 17 && screenId != 18)
                    wrapBottom = itemCount - 1;
                else
                    wrapBottom = itemCount - 3;
            }
            if ((keys & 0xc) != 0) {
                if ((keys & 4) != 0) {
                    if (--selectedIndex < 0) {
                        selectedIndex = wrapTop;
                    }
                } else {
                    selectedIndex++;
                    if (screenId != 17 && screenId != 18) {
                        if (selectedIndex > itemCount - 1) {
                            selectedIndex = wrapBottom;
                        }
                    } else if (selectedIndex > itemCount - 3) {
                        selectedIndex = wrapBottom;
                    }
                }
                // Keeps the selection visible: the window moves up to it, or firstVisible advances
                // until the selected item's bottom is within the area height plus one pixel.
                if (selectedIndex < firstVisible) {
                    firstVisible = selectedIndex;
                }
                if (screenId != 17 && screenId != 18) {
                    while (lineOffsets[selectedIndex + 1] - lineOffsets[firstVisible] > (menuData[pageOffset + 17] & 0xff) + 1) {
                        firstVisible++;
                    }
                } else {
                    while (lineOffsets[selectedIndex + 3] - lineOffsets[firstVisible] > (menuData[pageOffset + 17] & 0xff) + 1) {
                        firstVisible++;
                    }
                }
                redrawCounter = 1;
            }
        }
        // Screen 28 never shows the vertical arrows.
        if (screenId == 28) {
            arrowFlags &= 0xfffffff3;
        }
    }

    /**
     * Draws the current screen when redrawCounter asks for it, then always handles input, and
     * starts a match once pendingRefresh is set. For each area of the layout it draws the area's
     * rows, then in the focus area the items from firstVisible until the area is full, then the
     * scroll arrows and the two soft key labels.
     */
    public static void paintScreen(Graphics graphics, int keys) {
        if (redrawCounter > 0) {
            redrawCounter--;
            int screenOffset = findOffset(screenId, 2);
            // Screens 33, 34 and 35 use a white page with a header band; others draw the
            // background image and title bars, with screens 17 and 18 covering the middle in
            // white.
            if (screenId != 33 && screenId != 34 && screenId != 35) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(1122884);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(background, 0, 25, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16448250);
                graphics.setColor(8947848);
                graphics.fillRoundRect(4, 0, 120, 24, 40, 30);
                graphics.setColor(13373696);
                graphics.fillRoundRect(0, 12, 116, 12, 8, 4);
                graphics.setColor(13373696);
                graphics.fillRect(0, 115, 128, 13);
                // icons[4] and icons[6] go in the header except on screens 17 and 18.
                if (icons[6] != null && screenId != 17 && screenId != 18) {
                    graphics.drawImage(icons[4], 26, 3, 0);
                    graphics.drawImage(icons[6], 103, 0, 0);
                }
                if (screenId == 17 || screenId == 18) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 12, 128, 102);
                }
                graphics.setColor(0);
            } else {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(0, 56, 105);
                graphics.fillRect(0, 0, 128, 17);
            }
            int area;
            int areaCount = readInt(area = findOffset(menuData[screenOffset + 2] & 0xff, 4));
            area += 8;
            byte scrollArea = menuData[area - 2];
            int rowPos = rowsOffset;
            int areaIndex = 0;
            while (areaIndex < areaCount) {
                int anchor = menuData[area + 12] & 0xff;
                int font = menuData[area + 13] & 0xff;
                int clipX = menuData[area + 14] & 0xff;
                int clipY = menuData[area + 15] & 0xff;
                int clipW = menuData[area + 16] & 0xff;
                int clipH = menuData[area + 17] & 0xff;
                graphics.setClip(clipX, clipY, clipW, clipH);
                int color;
                // An area colour of 0, 1 or 2 also picks the glyph sheet for bitmap text.
                if ((color = readInt(area + 4)) >= 0 && color < 3) {
                    imageSet = color;
                }
                graphics.setFont(fonts[font]);
                int x = clipX;
                // The anchor sets the x origin inside the clip: centre for 17, right edge for 24,
                // otherwise one pixel in.
                if (anchor == 17) {
                    x += clipW >> 1;
                } else if (anchor == 24) {
                    x += clipW;
                } else {
                    x++;
                }
                int y = clipY + 1;
                int rows = menuData[screenOffset + 6 + areaIndex] & 0xff;
                // Only the scroll area moves sideways with scrollOffset.
                if (areaIndex == scrollArea) {
                    x -= scrollOffset;
                }
                int row = 0;
                while (row < rows) {
                    // Any row reaching within 6 pixels of the clip bottom turns on the down arrow.
                    if (y + 6 >= clipY + clipH) {
                        overflow = 1;
                        arrowFlags |= 8;
                    }
                    // Screen 21 skips rows that would start below the clip, and scroll area rows
                    // before subScroll are skipped.
                    if ((screenId != 21 || y + 6 < clipY + clipH) && (areaIndex != scrollArea || row >= subScroll)) {
                        int rowType = menuData[rowPos + 1] & 0xff;
                        int rowParam = menuData[rowPos + 2] & 0xff;
                        int text = findOffset(menuData[rowPos] & 0xff, 0);
                        // drawItem gets the row's byte 3 as its draw type; a nonzero result skips
                        // the default drawing below.
                        int handled = drawItem(graphics, screenId, menuData[rowPos + 3] & 0xff, text, x, y, false);
                        // Row type 1 is the wrapped text laid out by layoutText, row type 2 an
                        // icon indexed by byte 2, and any other type a single text line.
                        if (rowType == 1) {
                            if (handled == 0) {
                                if (screenId != 33 && screenId != 34 && screenId != 35) {
                                    imageSet = 0;
                                } else {
                                    imageSet = 4;
                                    // On screens 33 and 34 the row's text id is rewritten from
                                    // playerSlots at scrollOffset and re-laid out, so the text
                                    // follows the horizontal position.
                                    if (screenId == 33 || screenId == 34) {
                                        menuData[rowPos] = faceIdsC[playerSlots[scrollOffset]];
                                        text = findOffset(menuData[rowPos] & 0xff, 0);
                                        layoutText();
                                    }
                                }
                                // Skips the text of lines above rowScroll by adding their stored
                                // lengths.
                                for (int n = 0; n < rowScroll; n++) {
                                    text += itemValues[n] & 0xffff;
                                }
                                // Both vertical arrows are set for each line drawn; the up arrow
                                // is cleared when the page fills while rowScroll is 0, and the
                                // down arrow when the last line is reached.
                                int linesLeft = clipH / (fontHeights[font] + 1);
                                int line = rowScroll;
                                while (line < lineCount) {
                                    arrowFlags |= 0xc;
                                    if (linesLeft == 0) {
                                        if (rowScroll == 0) {
                                            arrowFlags &= 0xfffffffb;
                                        }
                                        break;
                                    }
                                    if (line == lineCount - 1) {
                                        arrowFlags &= 0xfffffff7;
                                    }
                                    int length;
                                    // A line that ended at a newline leaves that character out of
                                    // the drawn length.
                                    if (((length = itemValues[line]) & 0x10000) != 0) {
                                        length = (length & 0xffff) - 1;
                                    }
                                    if (selectedPlayerIndex == 0) {
                                        String lineText;
                                        int marker;
                                        // The line is cut at the version marker and the
                                        // MIDlet-Version application property is appended in its
                                        // place.
                                        if ((marker = (lineText = new String(menuData, text + 2, length)).indexOf("$VERSION$")) >= 0) {
                                            String s = new StringBuffer().append(lineText.substring(0, marker))
                                                    .append(GameCanvas.midlet.getAppProperty("MIDlet-Version")).toString();
                                            drawCString(graphics, s.getBytes(), 0, s.length(), x, y + 1, anchor);
                                        } else {
                                            drawCString(graphics, menuData, text + 2, length, x, y + 1, anchor);
                                        }
                                    } else {
                                        drawCString(graphics, menuData, text + 2, length, x, y + 1, anchor);
                                    }
                                    text += itemValues[line] & 0xffff;
                                    y += fontHeights[font] + 1;
                                    line++;
                                    linesLeft--;
                                }
                            }
                        } else if (rowType == 2) {
                            if (handled == 0) {
                                // rowParam indexes icons, and the area anchor passes straight to
                                // Graphics.drawImage.
                                graphics.drawImage(icons[rowParam], x, y, anchor);
                            }
                        } else {
                            if (handled == 0) {
                                if (screenId == 24 || screenId == 25 || screenId == 3)
                                    imageSet = 0;
                                graphics.setColor(readInt(area + 4));
                                drawEntryText(graphics, text, x, y, anchor);
                            }
                            // Plain text rows advance y by one line whether or not drawItem drew
                            // them.
                            y += fontHeights[font] + 1;
                        }
                        graphics.setClip(clipX, clipY, clipW, clipH);
                    }
                    row++;
                    rowPos += 4;
                }

                // Items of the focus area start at the current y, under its rows, indented 14
                // pixels when selectable to leave room for the selector.
                if (areaIndex == focusIndex) {
                    if (selectable) {
                        x += 14;
                    }
                    int itemPos = itemsOffset + (firstVisible << 2);
                    int item = firstVisible;
                    while (item < itemCount) {
                        int itemType = menuData[itemPos + 1] & 0xff;
                        int itemText = menuData[itemPos] & 0xff;
                        int itemGroup = menuData[itemPos + 2] & 0xff;
                        if (firstVisible == 0 && item == itemCount && itemType != 1) {
                            overflow = 0;
                            arrowFlags = 0;
                        }
                        int itemHeight;
                        // An option item whose command isn't 66 takes a full line plus 6 and ends
                        // the list when it would not fit; other items use half a line plus 2 for
                        // their highlight.
                        if (itemType == 4 && (menuData[itemPos + 3] & 0xff) != 66) {
                            itemHeight = fontHeights[font] + 6;
                            if (y + itemHeight >= clipY + clipH)
                                break;
                        } else {
                            itemHeight = (fontHeights[font] >> 1) + 2;
                        }
                        int handled = drawItem(graphics, screenId, menuData[itemPos + 3] & 0xff, itemText, x, y, item == selectedIndex);
                        int colorOffset;
                        if (selectable && handled == 0) {
                            if (item == selectedIndex) {
                                // Screen 5 draws a two-tone bar behind every item, with a
                                // different lower colour for the selected one.
                                if (screenId == 5) {
                                    graphics.setColor(15658734);
                                    graphics.fillRect(12, y, 104, itemHeight >> 1);
                                    graphics.setColor(11193480);
                                    graphics.fillRect(12, y + (itemHeight >> 1), 104, itemHeight >> 1);
                                    graphics.setColor(0);
                                    graphics.drawRect(12, y, 104, itemHeight >> 1);
                                    graphics.setColor(0);
                                    graphics.drawRect(12, y + (itemHeight >> 1), 104, itemHeight >> 1);
                                } else if (selectable && handled == 0 && screenId != 20 && screenId != 19) {
                                    // The selector image is drawn in two clipped pieces: its left
                                    // 10 pixels at x 12, and, drawn at x 72 but clipped to x
                                    // 98-119, its part from 26 pixels in; the gap is filled in
                                    // between.
                                    if (redrawCounter <= 5) {
                                        graphics.setClip(12, y, 10, 13);
                                        graphics.drawImage(icons[3], 12, y, Graphics.TOP | Graphics.LEFT);
                                        graphics.setClip(98, y, 22, 13);
                                        graphics.drawImage(icons[3], 72, y, Graphics.TOP | Graphics.LEFT);
                                        graphics.setClip(0, 0, 128, 128);
                                        graphics.setColor(15658734);
                                        graphics.fillRect(22, y, 76, itemHeight + 2);
                                    }
                                    imageSet = 4;
                                }
                                // Offset of the colour int in the area record: 8 for the selected
                                // item, 4 for others.
                                colorOffset = 8;
                            } else if (screenId != 5) {
                                colorOffset = 4;
                            } else {
                                graphics.setColor(15658734);
                                graphics.fillRect(12, y, 104, itemHeight >> 1);
                                graphics.setColor(2263091);
                                graphics.fillRect(12, y + (itemHeight >> 1), 104, itemHeight >> 1);
                                graphics.setColor(0);
                                graphics.drawRect(12, y, 104, itemHeight >> 1);
                                graphics.setColor(0);
                                graphics.drawRect(12, y + (itemHeight >> 1), 104, itemHeight >> 1);
                                colorOffset = 4;
                            }
                        } else {
                            colorOffset = 4;
                        }
                        // Types 9 and 10 draw no label; screen 5 centres labels at x 64.
                        if (handled == 0 && itemType != 9 && itemType != 10) {
                            graphics.setColor(readInt(area + colorOffset));
                            int itemColor;
                            if ((itemColor = readInt(area + colorOffset)) >= 0 && itemColor < 3) {
                                imageSet = itemColor;
                            }
                            if (screenId == 5) {
                                imageSet = 4;
                                drawEntry(graphics, itemText, 64, y - 1, anchor);
                            } else {
                                drawEntry(graphics, itemText, x + 1, y - 4, anchor);
                            }
                        }
                        // The chosen value of an option item is drawn below the label for type 4,
                        // or on the label's line at x + 73 when the command is 66.
                        if (handled == 0 && (itemType == 4 || itemType == 9)) {
                            if (itemType == 4) {
                                y += (fontHeights[font] >> 1) + 4;
                            }
                            graphics.setColor(readInt(area + colorOffset));
                            int option = findItemOffset(itemGroup, itemValues[item]);
                            // Value width plus two platform-font 'x' characters sets how far apart
                            // the wedges sit around the value.
                            int optionWidth = measureEntry(fonts[font], option) + fonts[font].stringWidth("xx");
                            int optionX;
                            if ((menuData[itemPos + 3] & 0xff) == 66) {
                                optionX = x + 73;
                                y -= (fontHeights[font] >> 1) + 2;
                                if (item == selectedIndex) {
                                    imageSet = 4;
                                } else {
                                    imageSet = 0;
                                }
                            } else {
                                // Centred at 64 when the area is centred, otherwise half its width
                                // right of x.
                                if (anchor == 17) {
                                    optionX = 64;
                                } else {
                                    optionX = x + optionWidth / 2;
                                }
                                if (item == selectedIndex) {
                                    imageSet = 5;
                                } else {
                                    imageSet = 1;
                                }
                            }
                            drawEntryText(graphics, option, optionX, y - 2, 17);
                            graphics.setClip(clipX, clipY, clipW, clipH);
                            graphics.setGrayScale(255);
                            // Places the wedges about half a line below y.
                            int dashY = ((fontHeights[font] + 1) / 2) - 8;
                            if (item == selectedIndex) {
                                if ((menuData[itemPos + 3] & 0xff) == 66) {
                                    graphics.setColor(204, 17, 0);
                                    drawDashes(graphics, optionX - optionWidth / 2 - 1, y + dashY, 7, -1);
                                    drawDashes(graphics, optionX + optionWidth / 2 + 1, y + dashY, 7, 1);
                                } else {
                                    drawDashes(graphics, 22, y + dashY, 7, -1);
                                    drawDashes(graphics, 105, y + dashY, 7, 1);
                                }
                            }
                            if ((menuData[itemPos + 3] & 0xff) == 66) {
                                y -= 2;
                            }
                            if (screenId == 5) {
                                y += 2;
                            }
                        }
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        if (handled == 0)
                            y += (fontHeights[font] >> 1) + 3;
                        else
                            y += fontHeights[font] + 4;
                        // Items stop once the next one would start within 6 pixels of the clip
                        // bottom.
                        if (y + 6 >= clipY + clipH)
                            break;
                        item++;
                        itemPos += 4;
                    }

                }
                areaIndex++;
                area += 18;
            }

            graphics.setClip(0, 0, 128, 128);
            if (overflow != 0) {
                // Screens 14 and 15 never show arrows.
                if (screenId != 14 && screenId != 15) {
                    int flags = arrowFlags;
                    if ((flags & 1) != 0) {
                        // Frames 0 and 1 sit left and right of centre on the bottom line, frames 2
                        // and 3 one above the other at centre.
                        int arrowX = 64 - (arrowData[0] + (arrowData[12] + 1 >> 1 & 0xfffffe) + 2);
                        int arrowY = 125 - (arrowData[13] + (arrowData[1] >> 1));
                        GameCanvas.drawFrame(graphics, arrowsImage, arrowData, 0, arrowX, arrowY, true);
                    }
                    if ((flags & 2) != 0) {
                        int arrowX = 64 + ((arrowData[12] + 1 >> 1 & 0xfffffe) + 1);
                        int arrowY = 125 - (arrowData[13] + (arrowData[1] >> 1));
                        GameCanvas.drawFrame(graphics, arrowsImage, arrowData, 1, arrowX, arrowY, true);
                    }
                    if ((flags & 4) != 0) {
                        int arrowX = 64 - (arrowData[12] + 1 >> 1);
                        int arrowY = 125 - (arrowData[13] << 1);
                        GameCanvas.drawFrame(graphics, arrowsImage, arrowData, 2, arrowX, arrowY, true);
                    }
                    if ((flags & 8) != 0) {
                        int arrowX = 64 - (arrowData[12] + 1 >> 1);
                        int arrowY = 125 - arrowData[13];
                        GameCanvas.drawFrame(graphics, arrowsImage, arrowData, 3, arrowX, arrowY, true);
                    }
                }
                graphics.setClip(0, 0, 128, 128);
            }
            graphics.setColor(255, 255, 255);
            graphics.setFont(fonts[0]);
            // Soft key labels use sheet 2 on framed screens and sheet 4 on screens 33 to 35.
            if (screenId != 33 && screenId != 34 && screenId != 35) {
                imageSet = 2;
            } else {
                imageSet = 4;
            }
            // soft key labels
            for (int n = 0; n < 2; n++) {
                byte label;
                // Label text ids sit at screen bytes 10 and 14; a negative id shows nothing. The
                // left label is anchored BOTTOM|LEFT at (1, 121), the right one BOTTOM|RIGHT at
                // (127, 121).
                if ((label = menuData[screenOffset + 10 + (n << 2)]) >= 0) {
                    if (n == 0)
                        drawEntry(graphics, label, 1, 121, 36);
                    else
                        drawEntry(graphics, label, 127, 121, 40);
                }
            }

        }
        // Input runs every frame, even when nothing was redrawn.
        handleInput(keys);
        // pendingRefresh, set by command 14 or by a choice on screen 12 in mode 3, starts a new
        // match here after the paint and clears GameCanvas's flags and exit request.
        if (pendingRefresh) {
            resetMatch(true);
            GameCanvas.flags = 0;
            GameCanvas.exitRequested = false;
        }
    }

    /**
     * Writes value as ASCII digits into numberBuffer from pos and returns the end index, where a
     * zero byte is stored. Exactly digits low digits are produced, leading zeros dropped unless
     * leadingZeros is set, and the last digit is always printed. A negative value puts '-' at
     * index 0 and moves pos on by one. Examples with 2 digits: 7 gives "7" and returns 1, 0 gives
     * "0", 120 gives "20".
     */
    private static int formatInt(int value, int pos, int digits, boolean reserved, boolean leadingZeros) {
        if (value < 0) {
            pos++;
            numberBuffer[0] = 45;
            value = -value;
        }
        for (int n = 0; n < digits; n++) {
            digitBuffer[digits - 1 - n] = (byte) (value % 10);
            value /= 10;
        }

        for (int n = 0; n < digits; n++) {
            if (leadingZeros || digitBuffer[n] > 0 || n == digits - 1) {
                numberBuffer[pos++] = (byte) (digitBuffer[n] + 48);
                leadingZeros = true;
            }
        }

        numberBuffer[pos] = 0;
        return pos;
    }

    /**
     * Opens the result screen for the current mode (21 returning to 0 for mode 1, 21 returning to
     * 8 for mode 2, 26 for mode 3), adds 2 to timer when GameCanvas.savedState[0] and [1] differ
     * by more than 5 either way, floors timer at difficultyBonus and saves the record.
     */
    public static void tick() {
        inTransition = false;
        switch (gameMode) {
        case 1:
            setScreen(21, 0);
            break;
        case 2:
            setScreen(21, 8);
            break;
        case 3:
            setScreen(26, 0);
            break;
        default:
            break;
        }
        int difference;
        if ((difference = GameCanvas.savedState[0] - GameCanvas.savedState[1]) > 5) {
            timer += 2;
        } else if (difference < -5) {
            timer += 2;
        }
        if (timer < difficultyBonus)
            timer = difficultyBonus;
        saveRecord();
    }

    /**
     * With flag set, starts a new match: clears the matchStats, the substitution history (-1 is an
     * empty slot) and the player assignments, sets the time scale, builds teamSlots and the two
     * text tables, and moves GameCanvas to state 4. Either way, both teams' sprites are reloaded
     * with slotOrder.
     */
    private static void resetMatch(boolean flag) {
        // timeScale is (((2 * speed + 3) * 60 << 8) / 90 * 1000) >> 8: speed 0 gives 2000, 1 gives
        // 3332 and 2 gives 4664.
        int home = homeTeam;
        int away = awayTeam;
        if (flag) {
            for (int i = 0; i < 14; i++) matchStats[i] = 0;
            for (int i = 0; i < 3; i++) swapHistory[i] = -1;
            for (int i = 0; i < 15; i++) teamAssignments[i] = 0;
            swapCount = 0;
            GameCanvas.inGame = true;
            GameCanvas.timeScale = (((((speed << 1) + 3) * 60) << 8) / 90 * 1000) >> 8;
            GameCanvas.setMode(gameMode);
            System.arraycopy(flagsData, home * 3, teamSlots[0], 1, 3);
            System.arraycopy(flagsData, away * 3, teamSlots[1], 1, 3);
            // Byte 0 is the length prefix for the three code bytes.
            teamSlots[0][0] = teamSlots[1][0] = 3;
            for (int i = 0; i < 9; i++) {
                readMenuEntry(3, i, messages[i]);
            }
            for (int i = 0; i < 9; i++) {
                readMenuEntry(4, i, eventTexts[i]);
            }
            // Mode 3 goes through state 4 with load reason 2 and next state 9, other modes with
            // next state 5.
            if (gameMode == 3) {
                GameCanvas.loadReason = 2;
                GameCanvas.nextState = 9;
                GameCanvas.setState(4);
            } else {
                GameCanvas.nextState = 5;
                GameCanvas.setState(4);
            }
        }
        // These run for both values of flag, so resetMatch(false) only reloads both squads with
        // the current slotOrder.
        GameCanvas.loadSquad(teamData, home, slotOrder, 0, true);
        GameCanvas.loadSquad(teamData, away, slotOrder, 1, true);
        pendingRefresh = false;
    }

    /**
     * Copies screen 5's three option values into the settings; does nothing on other screens.
     */
    public static void commitSettings() {
        if (screenId == 5) {
            soundOn = itemValues[0];
            difficulty = itemValues[1];
            speed = itemValues[2];
        }
    }

    // phase 2: screen opened, phase 3: screen confirmed, phase 5: per-frame update
    private static void handleCommand(int screen, int phase) {
        // Phase 2 presets itemValues and scroll limits when a screen opens, phase 3 reacts to a
        // screen being left through a type 3 soft key and may redirect nextScreen, and phase 5
        // does nothing.
        switch (phase) {
        case 2:
            switch (screen) {
            case 5:
                // Snapshots the settings so a back step can restore them.
                savedSettings[0] = itemValues[0] = soundOn;
                savedSettings[1] = itemValues[1] = difficulty;
                savedSettings[2] = itemValues[2] = speed;
                return;
            case 8:
                if (gameMode == 2) {
                    // In the tournament, home is the player's team and away is its fixture
                    // opponent for the day.
                    homeTeam = selectedTeam;
                    awayTeam = findOpponentIndex();
                }
                return;

            // Team picker: screen 12 starts the away choice at 6, and both screens start the home
            // choice at 0.
            case 12:
                itemValues[1] = 6;
                // fall through

            case 11:
                itemValues[0] = 0;
                return;

            case 17:
            case 18:
                for (int n = 0; n < 15; n++)
                    playerTypes[n] = 10;

                // Player types default to 10 before GameCanvas.decodeLayout fills them from the
                // formation; scrollMax is how far the column template is wider than 128 pixels, or
                // 0.
                GameCanvas.decodeLayout(userFormation, playerTypes);
                dragIndex = -1;
                if ((scrollMax = measureWidth(footerText.getBytes(), 0, footerText.length()) - 128) < 0) {
                    scrollMax = 0;
                }
                parseWidths(footerText);
                return;

            case 19:
                itemValues[0] = userFormation;
                return;

            case 20:
                itemValues[0] = userTactic;
                return;

            case 21: {
                int total;
                // Percentages from matchStats 12 and 13: 30 and 20 give 60 and 40. When both are zero,
                // the previous values stay.
                if ((total = matchStats[12] + matchStats[13]) > 0) {
                    matchStats[10] = (matchStats[12] * 100) / total;
                    matchStats[11] = 100 - matchStats[10];
                    return;
                }
                break;
            }

            case 22:
            case 23:
                itemValues[1] = soundOn;
                return;

            case 26:
            case 27:
                parseWidths(labelText);
                return;

            // Screen 28 steps its labels one at a time over 0 to 3, with only the horizontal
            // arrows set.
            case 28:
                scrollStep = 1;
                scrollMax = 3;
                arrowFlags = (arrowFlags |= 3) & 0xfffffff3;
                return;

            // Each qualified entry is one horizontal step; with none, scrollMax stays 0 and
            // horizontal keys do nothing.
            case 33:
            case 34:
                if ((scrollMax = qualifiedCount - 1) < 0) {
                    scrollMax = 0;
                }
                if (qualifiedCount > 0) {
                    scrollStep = 1;
                }
                scrollOffset = savedFlag;
                break;

            default:
                break;
            }
            return;

        case 3:
            switch (screen) {
            // Leaving screen 2 in the tournament restores the saved team, reloads team data and
            // resets timer; it returns whether or not the load throws.
            case 2:
                if (gameMode == 2) {
                    selectedTeam = savedTeam;
                    try {
                        loadTeamData();
                        timer = 0;
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                break;

            // The chosen menu line sets gameMode, the first line giving 1; a tournament with saved
            // progress goes to screen 2 instead.
            case 4:
                if ((gameMode = selectedIndex + 1) == 2 && matchDay >= 0 && !inTransition) {
                    inTransition = false;
                    nextScreen = 2;
                    pendingState = 4;
                    return;
                }
                break;

            // A back step from settings restores the snapshot; otherwise the values are committed,
            // difficultyBonus recomputed and the record saved.
            case 5:
                if (inTransition) {
                    soundOn = savedSettings[0];
                    difficulty = savedSettings[1];
                    speed = savedSettings[2];
                    return;
                }
                commitSettings();
                difficultyBonus = difficulty == 0 ? 0 : difficulty == 1 ? 10 : 20;
                saveRecord();
                return;

            case 8:
                if ((pendingState == 2 || pendingState == 3) && inTransition) {
                    nextScreen = 4;
                    inTransition = true;
                }
                if (gameMode == 2) {
                    // In the tournament, from day 3 on, screen 28 is skipped for 16.
                    if (nextScreen == 28 && matchDay > 2) {
                        nextScreen = 16;
                        return;
                    }
                }
                break;

            // Confirming the team picker resets the slot order, stores the tournament team in mode
            // 2, and in modes 1 and 3 sets home and away from the two pickers; on a back step it
            // goes to screen 4 when the return screen is 2 or 3.
            case 11:
                if (!inTransition) {
                    loadTeamData();
                    for (int n = 0; n < 15; n++) slotOrder[n] = (byte) n;
                    if (gameMode == 2) {
                        selectedTeam = savedTeam = itemValues[0];
                    }
                    if (gameMode != 1 && gameMode != 3) {
                        break;
                    }
                    homeTeam = itemValues[0];
                    awayTeam = itemValues[1];
                    selectedTeam = homeTeam;
                    return;
                }
                if (pendingState != 2 && pendingState != 3) {
                    break;
                }
                nextScreen = 4;
                return;

            // Same as screen 11 in modes 1 and 3, but without the back-step handling.
            case 12:
                homeTeam = itemValues[0];
                awayTeam = itemValues[1];
                selectedTeam = homeTeam;
                loadTeamData();
                for (int n = 0; n < 15; n++) slotOrder[n] = (byte) n;
                break;

            case 16:
                inTransition = true;
                return;

            // Only an accept through command 52 stores the picked formation.
            case 19:
                if (awaitingInput) {
                    userFormation = itemValues[0];
                }
                awaitingInput = false;
                return;

            case 20:
                if (awaitingInput) {
                    userTactic = itemValues[0];
                }
                awaitingInput = false;
                return;

            case 21:
                // loadReason 6 resumes the match without a reset; loadReason 7 finishes it and, in a
                // tournament, plays out the rest of the day.
                if (GameCanvas.loadReason == 6) {
                    resetMatch(false);
                    GameCanvas.loadReason = 3;
                    GameCanvas.setState(4);
                    return;
                }
                if (GameCanvas.loadReason == 7) {
                    if (gameMode == 2) {
                        int[] goals = {0, 0};
                        int round = 0;
                        // Finds the round whose day byte first reaches matchDay, then settles
                        // every pair of that day.
                        int day = matchDay;
                        for (; fixtures[round] < day; round += (fixtures[round + 1] << 1) + 2) {
                        }
                        for (int match = 0; match < fixtures[round + 1] << 1; match += 2) {
                            byte home = fixtures[round + 2 + match];
                            byte away = fixtures[round + 3 + match];
                            if (selectedTeam != home && selectedTeam != away) {
                                // simulate a match between two computer teams
                                int[][] ratings = new int[2][5];
                                goals[0] = 0;
                                goals[1] = 0;
                                int firstStats = 24 + home * 360 + 22;
                                int secondStats = 24 + away * 360 + 22;
                                for (int n = 0; n < 5; n++) {
                                    ratings[0][n] = teamData[firstStats + n];
                                    ratings[1][n] = teamData[secondStats + n];
                                }
                                // Each side runs 7 to 14 steps. A step succeeds when the ball
                                // owner's rating in the current zone plus 2 to 9 reaches the other
                                // team's rating in the mirrored zone 4 - zone plus 0 to 7; success
                                // moves one zone forward, failure hands the ball over with the
                                // zone mirrored, at least 1.
                                int attacks = 7 + (GameCanvas.nextRandom() & 7);
                                for (int side = 0; side < 2; side++) {
                                    int owner = side;
                                    int zone = 2;
                                    for (int n = 0; n < attacks; n++) {
                                        if (ratings[owner][zone] + (GameCanvas.nextRandom() >> 7 & 7) + 2
                                                >= ratings[owner ^ 1][4 - zone] + (GameCanvas.nextRandom() & 7)) {
                                            // Reaching zone 5 is a shot: when bits 9 to 16 of a
                                            // random value exceed 64, goals[side] grows and play
                                            // restarts at zone 2, otherwise at zone 1; either way
                                            // possession changes.
                                            if (++zone == 5) {
                                                if ((GameCanvas.nextRandom() >> 9 & 0xff) > 64) {
                                                    goals[side]++;
                                                    zone = 2;
                                                } else {
                                                    zone = 1;
                                                }
                                                owner ^= 1;
                                            }
                                        } else {
                                            owner ^= 1;
                                            if ((zone = 4 - zone) <= 0) {
                                                zone = 1;
                                            }
                                        }
                                    }
                                }
                                // A simulated draw is settled by one more random goal, so
                                // simulated matches always have a winner.
                                if (goals[0] == goals[1]) {
                                    if (goals[0] + (GameCanvas.nextRandom() >> 7 & 7) > goals[1] + (GameCanvas.nextRandom() & 7)) {
                                        goals[0]++;
                                    } else {
                                        goals[1]++;
                                    }
                                }
                                System.gc();
                            } else if (home == selectedTeam) {
                                goals[0] = matchStats[0];
                                goals[1] = matchStats[1];
                            } else {
                                goals[0] = matchStats[1];
                                goals[1] = matchStats[0];
                            }
                            // Group days award 3 points for a win and 1 each for a draw, and
                            // conceded goals are subtracted so the sum stays the goal difference.
                            // From day 3 on, the winner is written into the next round's team list
                            // at the match's index, so winners of matches 0 and 1 meet next.
                            if (matchDay < 3) {
                                if (goals[0] > goals[1]) {
                                    points[home] += 3;
                                } else if (goals[1] > goals[0]) {
                                    points[away] += 3;
                                } else {
                                    points[home]++;
                                    points[away]++;
                                }
                                goalsFor[home] += goals[0];
                                goalsAgainst[home] -= goals[1];
                                goalsFor[away] += goals[1];
                                goalsAgainst[away] -= goals[0];
                            } else if (goals[0] > goals[1]) {
                                fixtures[round + 2 + (fixtures[round + 1] << 1) + 2 + (match >> 1)] = (byte) home;
                            } else {
                                fixtures[round + 2 + (fixtures[round + 1] << 1) + 2 + (match >> 1)] = (byte) away;
                            }
                        }

                        if (++matchDay == 3) {
                            // group stage finished: seed the quarter finals from the group tables
                            int next = round + ((fixtures[round + 1] << 1) + 2);
                            for (int n = 0; n < 4; n++) {
                                lineupBuffer[n] = permutation[n];
                            }
                            sortLineup();
                            fixtures[next + 2] = (byte) lineupBuffer[0];
                            fixtures[next + 5] = (byte) lineupBuffer[1];
                            for (int n = 0; n < 4; n++) {
                                lineupBuffer[n] = permutation[n + 4];
                            }
                            sortLineup();
                            fixtures[next + 4] = (byte) lineupBuffer[0];
                            fixtures[next + 3] = (byte) lineupBuffer[1];
                            for (int n = 0; n < 4; n++) {
                                lineupBuffer[n] = permutation[n + 8];
                            }
                            sortLineup();
                            fixtures[next + 6] = (byte) lineupBuffer[0];
                            fixtures[next + 9] = (byte) lineupBuffer[1];
                            for (int n = 0; n < 4; n++) {
                                lineupBuffer[n] = permutation[n + 12];
                            }
                            sortLineup();
                            fixtures[next + 8] = (byte) lineupBuffer[0];
                            fixtures[next + 7] = (byte) lineupBuffer[1];
                        }
                        // findOpponentIndex now looks at the new day; -1 means the selected team
                        // has no fixture that day, so it is out.
                        int stillIn = findOpponentIndex() < 0 ? 0 : 1;
                        if (matchDay == 6) {
                            pick = (byte) (matchDay - 3);
                            matchDay = -1;
                            // Day 6 comes after the final; screen 14 or 15 is chosen by comparing
                            // the two teams entries.
                            if (GameCanvas.teams[0][8] > GameCanvas.teams[1][8]) {
                                nextScreen = 14;
                                pendingState = 0;
                            } else {
                                nextScreen = 15;
                                pendingState = 0;
                            }
                        } else if (stillIn == 0) {
                            // pick counts knockout rounds reached, 0 for a group stage exit;
                            // matchDay -1 ends the tournament.
                            if ((pick = (byte) (matchDay - 3)) < 0) {
                                pick = 0;
                            }
                            matchDay = -1;
                            nextScreen = 15;
                            pendingState = 0;
                        } else {
                            // Still in: back to screen 8 for the next match.
                            nextScreen = 8;
                            pendingState = 0;
                        }
                    }
                    saveRecord();
                    return;
                }
                break;

            case 22:
            case 23:
                soundOn = itemValues[1];
                break;

            case 28:
                inTransition = true;
                return;

            default:
                break;
            }
            break;

        case 5:
            return;

        default:
            break;
        }
    }

    // action 0: select, 1: left, 4: right
    private static void handleKey(int screen, int command, int action) {
        // Selection commands (action 0). Command 1 and commands 109 to 117 choose which player
        // page screen 30 shows by writing its first row's text id; 109 to 117 also make 29 the
        // return screen.
        if (action == 0) {
            if (command == 1) {
                int offset = findOffset(30, 2);
                menuData[offset + 18] = faceIdsB[0];
                selectedPlayerIndex = 0;
            }
            if (command >= 109 && command <= 117) {
                selectedPlayerIndex = command - 109 + 1;
                pendingState = 29;
                int offset = findOffset(30, 2);
                menuData[offset + 18] = faceIdsB[selectedPlayerIndex];
            }
            // Commands 6, 19, 23 and 27 rebuild the fixtures and tables and save; 23 and 27 also
            // leave the tournament by setting matchDay to -1.
            if (command == 6) {
                loadFixtures(true);
            }
            if (command == 19) {
                loadFixtures(true);
            }
            if (command == 23 || command == 27) {
                loadFixtures(true);
                matchDay = -1;
                inTransition = false;
            }
            // Commands 37 to 51 are squad slots 0 to 14. A first press picks a slot, pressing it
            // again drops the pick, and a press on another slot swaps the two in slotOrder when at
            // least one of them is a starter (below 11). A bench slot in swapHistory can't take
            // part, and a slot whose player is in state 4 can't be pressed.
            if (command >= 37 && command <= 51) {
                int slot = command - 37;
                if (teamAssignments[slotOrder[slot]] != 4) {
                    if (dragIndex == slot) {
                        dragIndex = -1;
                    } else if (dragIndex == -1) {
                        // A bench slot can only be picked first while fewer than two substitutions
                        // were made.
                        if (swapHistory[0] != slot && swapHistory[1] != slot && swapHistory[2] != slot && (slot < 11 || swapCount < 2)) dragIndex = slot;
                    } else if (slot < 11 || dragIndex < 11) {
                        int substitute = -1;
                        if (slot > 10) substitute = slot;
                        if (dragIndex > 10) substitute = dragIndex;
                        // At most three substitutions are recorded, swapCount being at most 2
                        // before the third; swaps are only counted on screen 18.
                        if ((swapHistory[0] != substitute && swapHistory[1] != substitute && swapHistory[2] != substitute || substitute == -1)
                                && (substitute <= 10 || swapCount <= 2)) {
                            if (screen == 18 && substitute >= 0) {
                                swapHistory[swapCount] = (byte) substitute;
                                swapCount++;
                            }
                            byte swapped = slotOrder[slot];
                            slotOrder[slot] = slotOrder[dragIndex];
                            slotOrder[dragIndex] = swapped;
                            dragIndex = -1;
                        }
                    }
                }
            }
            if (gameMode == 3 && command != 12 && screen == 12) pendingRefresh = true;
            // Return commands: 7 and 12 mark a back step, 12 and 120 return to pendingState, 120
            // also forgets the remembered scroll position, and 52 returns and marks the formation
            // or tactic choice for acceptance.
            if (command == 7) {
                inTransition = true;
            } else if (command == 120) {
                inTransition = true;
                nextScreen = pendingState;
                savedFlag = 0;
                scrollOffset = 0;
            } else if (command == 119)
                savedFlag = scrollOffset;
            else if (command == 14) {
                // 14 starts a match after the next paint; 11 moves GameCanvas to state 10; 65
                // reloads the squads without clearing match figures and enters state 4 with load
                // reason 3; 67 clears all assignments, sets load reason 7, releases GameCanvas
                // resources and targets screen 0.
                pendingRefresh = true;
            } else if (command == 11) {
                GameCanvas.setState(10);
            } else if (command == 65) {
                resetMatch(false);
                GameCanvas.loadReason = 3;
                GameCanvas.setState(4);
                saveRecord();
            } else if (command == 12) {
                inTransition = true;
                nextScreen = pendingState;
            } else if (command == 52) {
                awaitingInput = true;
                inTransition = true;
                nextScreen = pendingState;
            } else if (command == 67) {
                for (int n = 0; n < 11; n++) GameCanvas.players[0][n][32] = 0;

                for (int n = 0; n < 15; n++) teamAssignments[n] = 0;

                GameCanvas.loadReason = 7;
                GameCanvas.releaseResources(true);
                nextScreen = 0;
                saveRecord();
            }
        }
        // Commands 8 and 66 turn sound on or off from option 0 or 1 and play sound 0 when it is
        // turned on.
        if (action == 1 || action == 4) {
            if (command == 8) {
                soundOn = itemValues[0];
                if (itemValues[0] == 1) {
                    GameCanvas.playSound(0);
                }
            }
            if (command == 66) {
                soundOn = itemValues[1];
                if (itemValues[1] == 1) {
                    GameCanvas.playSound(0);
                }
            }
        }
        // Commands 20 and 21 step the home or away picker through teams 0 to 15 with wrap-around;
        // in modes 1 and 3 a value equal to the other picker is skipped so the two differ.
        // Example: values 3 and 4, stepping 20 forward gives 5.
        if (action == 1) {
            if (command == 20) {
                do
                    if (--itemValues[0] < 0)
                        itemValues[0] = 15;
                while (itemValues[0] == itemValues[1] &&
                       (gameMode == 1 || gameMode == 3));
            }
            if (command == 21) {
                do
                    if (--itemValues[1] < 0)
                        itemValues[1] = 15;
                while (itemValues[0] == itemValues[1] &&
                        (gameMode == 1 || gameMode == 3));
            }
        }
        if (action == 4) {
            if (command == 20) {
                do
                    if (++itemValues[0] >= 16)
                        itemValues[0] = 0;
                while (itemValues[0] == itemValues[1] &&
                        (gameMode == 1 || gameMode == 3));
            }
            if (command == 21) {
                do
                    if (++itemValues[1] >= 16)
                        itemValues[1] = 0;
                while (itemValues[0] == itemValues[1] &&
                        (gameMode == 1 || gameMode == 3));
                return;
            }
        }
    }

    // returns 1 when the item was drawn here and needs no default text
    private static int drawItem(Graphics graphics, int screen, int type, int text, int x, int y, boolean selected) {
        // Draws the special content chosen by type: headers, team names, pickers, tables and squad
        // rows. Cases that set result to 1 replace paintScreen's default drawing.
        int result = 0;
        // Above 5, nothing but type 2 is drawn and the item counts as handled.
        if (redrawCounter > 5 && type != 2) {
            return 1;
        }
        switch (type) {
            case 2:
                imageSet = 2;
                if (screenId == 30) {
                    text = findOffset(faceIdsA[selectedPlayerIndex], 0);
                }
                drawEntryText(graphics, text, 4, 8, 20);
                result = 1;
                break;
            // Shows the title from text group 0 at gameMode for modes 1 to 3.
            case 13: {
                imageSet = 0;
                int title = 0;
                switch (gameMode) {
                    case 1:
                    case 2:
                    case 3:
                        title = findItemOffset(0, gameMode);
                        break;
                    default:
                        break;
                }
                drawEntryText(graphics, title, 64, 22, 17);
                result = 1;
                break;
            }

            // 16 draws the home team name and 18 the away team name, then both fall through to 15,
            // which draws the day title from group 14: matchDay in the tournament, entry 7
            // otherwise.
            case 16:
            case 18: {
                int team;
                int nameY;
                if (type == 16) {
                    team = homeTeam;
                    nameY = 48;
                } else {
                    team = awayTeam;
                    nameY = 80;
                }
                byte[] name = teamNames[team].getBytes();
                int length = 0;
                // The name length stops at 15 or just after the first zero byte, which is counted.
                while (length < 15 && name[length++] != 0) { }
                drawText(graphics, name, 0, length, 64, nameY, 17);
            }
            // fall through
            case 15: {
                int day;
                if (gameMode == 2) {
                    day = matchDay;
                } else {
                    day = 7;
                }
                drawEntryText(graphics, findItemOffset(14, day), 64, 22, 17);
                result = 1;
                break;
            }
            case 17:
                drawEntryText(graphics, text, 64, 64, 17);
                result = 1;
                break;

            // 20 and 21 draw the home and away pickers showing the team at itemValues[0] or [1].
            case 20:
            case 21: {
                int length = 0;
                graphics.setColor(0);
                graphics.fillRoundRect(8, y + 1, 112, 20, 8, 4);
                graphics.setColor(15658734);
                graphics.fillRoundRect(9, y + 1 + 1, 110, 18, 8, 4);
                if (selected) {
                    imageSet = 5;
                    graphics.setColor(11193480);
                } else {
                    imageSet = 1;
                    graphics.setColor(2263091);
                }
                graphics.fillRect(9, y + 5, 110, 12);
                byte[] name;
                if (type == 20) {
                    name = teamNames[itemValues[0]].getBytes();
                } else {
                    name = teamNames[itemValues[1]].getBytes();
                }
                y += 5;
                while (length < 15 && length < name.length && name[length++] != 0) {
                }
                drawText(graphics, name, 0, length, 64, y - 1, 17);
                fonts[0].stringWidth("x");
                if (selected) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(16777215);
                    drawDashes(graphics, 15, y + 2, 7, -1);
                    drawDashes(graphics, 111, y + 2, 7, 1);
                }
                result = 1;
                break;
            }
            // Type 24 sits at y 41 and 25 at y 50 (23 + 9 * (type - 22)).
            case 24:
            case 25:
                imageSet = 0;
                drawEntryText(graphics, text, 64, 23 + 9 * (type + 2 - 24), 17);
                result = 1;
                break;

            case 26:
                if (screen == 14) {
                    imageSet = 0;
                    drawEntryText(graphics, text, 64, 23, 17);
                    result = 1;
                }
                break;

            case 28:
                if (gameMode == 2) {
                    imageSet = 0;
                    drawEntryText(graphics, text, 64, 59, 17);
                }
                result = 1;
                break;

            case 29:
                if (gameMode == 2) {
                    imageSet = 0;
                    drawEntryText(graphics, findItemOffset(1, pick), 64, 68, 17);
                }
                result = 1;
                break;

            // 30 shows the knockout day title from group 14; 103 shows labels 100 to 103 by
            // scrollOffset.
            case 30:
            case 103: {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(13306112);
                graphics.fillRoundRect(32, y, 64, fontHeights[0] + 2, 8, 4);
                imageSet = 2;
                int label = 100;
                if (type == 30) {
                    if (matchDay > 2) {
                        drawEntryText(graphics, findItemOffset(14, matchDay), 64, y - 2, 17);
                    }
                } else {
                    if (scrollOffset == 1)
                        label = 101;
                    else if (scrollOffset == 2)
                        label = 102;
                    else if (scrollOffset == 3)
                        label = 103;
                    drawEntry(graphics, label, 64, y - 2, 17);
                }
                result = 1;
                break;
            }
            // The box height follows the rows drawn by types 32 to 35: 4, or 2 on day 4, or 1 on
            // day 5.
            case 31: {
                y += 10;
                graphics.setColor(15658734);
                int rows = 4;
                if (matchDay == 4) {
                    rows = 2;
                } else if (matchDay == 5) {
                    rows = 1;
                }
                graphics.fillRoundRect(8, y, 112, ((fontHeights[2] - 6) * rows) + 10, 8, 4);
                graphics.setColor(4500053);
                graphics.fillRoundRect(9, y + 1, 110, ((fontHeights[2] - 6) * rows) + 8, 8, 4);
                result = 1;
                break;
            }

            // Table header: title 57, or 32 on screen 18, then the column titles of group 5;
            // column c starts at columnWidths[c - 1] (0 for the first) shifted by scrollOffset,
            // the first two left anchored and the rest right anchored 3 pixels lower.
            case 36: {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(13373696);
                graphics.fillRect(0, 0, 128, 11);
                imageSet = 2;
                graphics.setColor(0);
                graphics.fillRect(0, 11, 128, 13);
                graphics.setColor(16777215);
                graphics.fillRect(0, 12, 128, 11);
                y -= 5;
                int title = 57;
                if (screen == 18)
                    title = 32;
                drawEntry(graphics, title, 1, y - 1, 20);
                int columnX = -scrollOffset;
                y += fontHeights[0] + 1;
                imageSet = 4;
                for (int column = 0; column < 9; column++) {
                    int anchor;
                    if (column > 1) {
                        anchor = 24;
                        if (column == 2) {
                            y += 3;
                        }
                    } else {
                        anchor = 20;
                    }
                    drawEntryText(graphics, findItemOffset(5, column), columnX + 1, y, anchor);
                    columnX = -scrollOffset + columnWidths[column];
                }
                result = 1;
                break;
            }
            case 53:
            case 55: {
                imageSet = 0;
                int group;
                if (type == 53) {
                    group = 11;
                } else {
                    group = 10;
                }
                drawEntryText(graphics, findItemOffset(group, itemValues[0]), 64, 22, 17);
                int width = measureEntry(fonts[2], findItemOffset(group, itemValues[0])) + fonts[0].stringWidth("xxx");
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(16777215);
                drawDashes(graphics, 64 - width / 2 - 2, 25, 7, -1);
                drawDashes(graphics, 64 + width / 2 + 1, 25, 7, 1);
                result = 1;
                break;
            }
            // Formation preview: the pitch image with a dot per player, positions read from
            // GameCanvas.teams[2] after setPictureFormation, and digitBuffer filled with the
            // layout codes.
            case 54:
            case 56: {
                GameCanvas.setPictureFormation(itemValues[0]);
                GameCanvas.decodeLayout(itemValues[0], digitBuffer);
                int formation = itemValues[0];
                int width = icons[1].getWidth();
                graphics.drawImage(icons[1], 64, y, Graphics.HCENTER | Graphics.TOP);
                x = 64 - width / 2;
                x += 2;
                for (int player = 0; player < 11; player++) {
                    // Player positions come from the upper 16 bits of teams, with y flipped
                    // against 160 and scaled to the picture; x 96 gives 96*100>>8 = 37.
                    int py = 160 - (GameCanvas.teams[2][9 + (player << 1) + 1] >> 16);
                    int px = GameCanvas.teams[2][9 + (player << 1)] >> 16;
                    if (player != 0) {
                        // Formations 0 to 2 move outfield dots by (formation - 1) * 12, 3 moves
                        // codes 9 and up down 12, 4 spreads x around 48 by 19/16 and 5 narrows it
                        // by 3/4; formation 4 turns x 80 into 48 + (32 * 19 >> 4) = 86.
                        if (formation < 3) {
                            py += (formation - 1) * 12;
                        } else if (formation == 3) {
                            if (digitBuffer[player] >= 9) {
                                py += 12;
                            }
                        } else if (formation == 4) {
                            px = (((px - 48) * 19) >> 4) + 48;
                        } else if (formation == 5) {
                            px = (((px - 48) * 3) >> 2) + 48;
                        }
                    }
                    int dotY = (py * 150) >> 8;
                    int dotX = (px * 100) >> 8;
                    graphics.setColor(240, 0, 0);
                    graphics.fillRect(x + dotX + 1 + 2, y + dotY + 1, 4, 4);
                    graphics.setColor(16777215);
                    graphics.fillRect(x + dotX + 2, y + dotY, 4, 4);
                }
                result = 1;
                break;
            }
            // Shows the selected team's code right-anchored left of x and the opponent's
            // left-anchored right of x, half of measureTextA's width away on each side.
            case 57: {
                imageSet = 0;
                int half = fonts[2].stringWidth(measureTextA) >> 1;
                int opponent;
                if (selectedTeam == homeTeam) {
                    opponent = awayTeam;
                } else {
                    opponent = homeTeam;
                }
                y = 27;
                y -= 2;
                drawText(graphics, flagsData, selectedTeam * 3, 3, x - half, 21, 24);
                y++;
                drawText(graphics, flagsData, opponent * 3, 3, x + half, 18, 20);
                imageSet = 2;
                break;
            }
            case 58:
                graphics.setColor(15658734);
                graphics.fillRect(0, y - 1, 128, fontHeights[2]);
                graphics.setGrayScale(255);
                imageSet = 4;
                drawEntryText(graphics, text, 64, y - 3 + 1, 17);
                result = 1;
                break;
            // Label 88 when the selected team's score is higher, 87 otherwise (draws included),
            // with the scores swapped when it played away.
            case 68: {
                int label;
                if (selectedTeam == homeTeam) {
                    if (matchStats[0] > matchStats[1]) {
                        label = 88;
                    } else {
                        label = 87;
                    }
                } else if (matchStats[0] < matchStats[1]) {
                    label = 88;
                } else {
                    label = 87;
                }
                drawEntry(graphics, label, 64, y - 2, 17);
                result = 1;
                break;
            }
            // Group table frame and the four column titles 105, 107, 114 and 106.
            case 104:
                y += 4;
                graphics.setColor(15658734);
                graphics.fillRoundRect(8, y, 112, ((fontHeights[2] - 6) * 5) + 7, 8, 4);
                graphics.setColor(4500053);
                graphics.fillRoundRect(9, y + (fontHeights[2] - 6) - 1, 110, ((fontHeights[1] - 6) * 5) - 5, 8, 4);
                x += 11;
                y -= 5;
                imageSet = 4;
                drawEntry(graphics, 105, x, y, 20);
                drawEntry(graphics, 107, x + 50 + 15, y, 20);
                drawEntry(graphics, 114, x + 50 - 4, y, 20);
                drawEntry(graphics, 106, x + 50 + 32, y, 20);
                result = 1;
                break;

            case 118:
                graphics.setClip(0, 0, 128, 128);
                imageSet = 0;
                break;

            // Types 121 and 123 take texts from groups 15 and 16 at playerSlots[scrollOffset].
            case 121:
                imageSet = 4;
                drawEntryText(graphics, findItemOffset(15, playerSlots[scrollOffset]), 64, y - 14, 17);
                result = 1;
                break;

            // Draws the horizontal wedges only when there is something to scroll.
            case 122:
                if (scrollMax > 0) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0, 56, 105);
                    drawDashes(graphics, 12, y + 3, 17, -1);
                    drawDashes(graphics, 116, y + 3, 17, 1);
                    graphics.setColor(16777215);
                    drawDashes(graphics, 11, y + 5, 13, -1);
                    drawDashes(graphics, 117, y + 5, 13, 1);
                }
                break;

            case 123:
                if (tournamentStage != 2) {
                    graphics.setColor(0, 56, 105);
                    graphics.fillRect(10, y + 25, 108, 12);
                    graphics.setColor(16777215);
                    drawDashes(graphics, 20, y + 24 + 3, 7, 1);
                    imageSet = 0;
                    drawEntryText(graphics, findItemOffset(16, playerSlots[scrollOffset]), 64, y + 24, 17);
                }
                result = 1;
                break;

            case 124:
                imageSet = 0;
                drawEntry(graphics, 108, 64, y, 17);
                result = 1;
                break;

            default:
                break;
        }
        // squad rows
        if (type >= 37 && type <= 51) {
            // Squad rows are types 37 plus the slot. The background colour shows the picked or
            // selected slot, a mark follows teamAssignments, then come the position text for
            // playerTypes[slot] from group 6, the player's name, the code from the player's byte
            // +17 and three stat bytes, each split into two numbers from 0 to 15.
            boolean allowed = true;
            int slot = type - 37;
            graphics.setClip(0, 0, 128, 128);
            y += 2;
            graphics.setColor(2263091);
            if (slot == dragIndex)
                graphics.setColor(13373696);
            if (selected)
                graphics.setColor(11193480);
            graphics.fillRect(x, y - 1, columnWidths[0] - 1, fontHeights[0] + 4);
            graphics.fillRect((x + columnWidths[0]) - 1, y - 1, 640, fontHeights[0] + 4);
            graphics.setColor(0);
            graphics.fillRect(0, y - 1, 128, 1);
            y++;
            byte state;
            if ((state = teamAssignments[slotOrder[slot]]) != 0) {
                if (state == 1)
                    graphics.setColor(16776960);
                else if (state != 4 && state != 2) {
                    if (state == 3)
                        graphics.setColor(16777215);
                } else {
                    graphics.setColor(16711680);
                    allowed = false;
                }
                int markWidth = ((fontHeights[0] - 2) * 3) >> 2;
                int markHeight = fontHeights[0] - 1;
                if (state != 2 && state != 4 && state != 1) {
                    if (state == 3) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.drawImage(icons[6], x + columnWidths[1] - markWidth + ((markWidth * 3) >> 3) - columnWidths[0] - 2, y, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.setClip(x + columnWidths[1] - markWidth - columnWidths[0] + 4, y, markWidth, markHeight);
                    graphics.fillRect(x + columnWidths[1] - markWidth - columnWidths[0] + 4, y, markWidth, markHeight);
                }
            }
            if (selected)
                imageSet = 5;
            else if (slot == dragIndex)
                imageSet = 2;
            else
                imageSet = 1;
            if (slot == dragIndex)
                allowed = false;
            drawEntryText(graphics, findItemOffset(6, playerTypes[slot]), x + 1, y - (fontHeights[0] >> 1) - 2, 20);
            // Player record: team record at 24 + 360 * team, players 22 bytes each from +30; team
            // 2, record 5 starts at 24 + 720 + 110 + 30 = 884, and the name is its first 16 bytes.
            int player = 24 + (selectedTeam * 360) + (slotOrder[slot] * 22) + 30;
            copyString(teamData, player, 16);
            drawCString(graphics, teamData, player, 16, x + columnWidths[0], y - (fontHeights[0] >> 1) - 2, 20);
            drawEntryText(graphics, findItemOffset(6, teamData[player + 17] & 0xf), x + columnWidths[1] + 1, (y - 2) - 1, 24);
            // Columns starting past the right edge are not drawn.
            for (int stat = 0; stat < 3 && x + columnWidths[(stat << 1) + 1] <= 128; stat++) {
                int length = formatInt((teamData[player + 18 + stat] >> 4) & 0xf, 0, 2, false, false);
                drawCString(graphics, numberBuffer, 0, length, x + columnWidths[(stat << 1) + 2], (y - 2) - 1, 24);
                length = formatInt(teamData[player + 18 + stat] & 0xf, 0, 2, false, false);
                drawCString(graphics, numberBuffer, 0, length, x + columnWidths[(stat << 1) + 3], (y - 2) - 1, 24);
            }

            if (selected) {
                // allowed tells whether the selected slot can be pressed: not the picked slot, not
                // states 2 or 4, and on screen 18 not a used substitute, not after three swaps and
                // not on the same side as the picked slot. The left soft key label becomes 23 or
                // 69, and a change forces one more paint.
                if (screenId == 18) {
                    if (swapHistory[0] == slot || swapHistory[1] == slot || swapHistory[2] == slot || swapCount > 2) {
                        allowed = false;
                    }
                    if (dragIndex >= 0 && dragIndex < 11 && slot < 11) {
                        allowed = false;
                    } else if (dragIndex >= 11 && slot >= 11) {
                        allowed = false;
                    }
                }
                int offset = findOffset(screenId, 2);
                if (menuData[offset + 10] != (byte) (allowed ? 23 : 69)) {
                    menuData[offset + 10] = (byte) (allowed ? 23 : 69);
                    redrawCounter++;
                }

            }
            return 1;
        }
        // match statistics bars
        if (type >= 59 && type <= 64) {
            graphics.setColor(15658734);
            graphics.fillRect(63, y, 2, fontHeights[1] / 2);
            graphics.setColor(2263091);
            graphics.fillRect(0, y, 63, fontHeights[1] / 2);
            graphics.setColor(11193480);
            graphics.fillRect(65, y, 63, fontHeights[1] / 2);
            graphics.setGrayScale(255);
            int half = fonts[2].stringWidth(measureTextA) >> 1;
            // Bar k shows matchStats 2k and 2k+1 to the left and right of centre; type 64 adds " %".
            int stat = type - 59 << 1;
            // Each value keeps its low three digits through formatInt.
            int length = formatInt(matchStats[stat], 0, 3, false, false);
            if (type == 64) {
                numberBuffer[length] = 32;
                length++;
                numberBuffer[length] = 37;
                length++;
            }
            imageSet = 1;
            y -= 2;
            drawCString(graphics, numberBuffer, 0, length, x - half, y - 1, 24);
            y++;
            int otherLength = formatInt(matchStats[stat + 1], 0, 3, false, false);
            if (type == 64) {
                numberBuffer[otherLength] = 32;
                otherLength++;
                numberBuffer[otherLength] = 37;
                otherLength++;
            }
            drawCString(graphics, numberBuffer, 0, otherLength, x + half, y - 5, 20);
            result = 1;
        }
        // With the selected team at home, 69 shows home and 70 away; otherwise they are swapped.
        // The score shown is matchStats[0] for 69 and matchStats[1] for 70.
        if (type >= 69 && type <= 70) {
            int team;
            if (selectedTeam == homeTeam) {
                if (type != 69) {
                    team = awayTeam;
                } else {
                    team = homeTeam;
                }
            } else if (type == 69) {
                team = awayTeam;
            } else {
                team = homeTeam;
            }
            // The name is cut at 16 bytes or just after its first zero byte, then followed by a
            // space and the score.
            byte[] name = teamNames[team].getBytes();
            int length = 0;
            while (name[length++] != 0 && length < 16 && length < name.length) {
            }
            String s = new String(name, 0, length);
            String s1 = new String(new StringBuffer().append(" ").append(matchStats[type - 69]).toString());
            String s2 = new StringBuffer().append(s).append(s1).toString();
            drawText(graphics, s2.getBytes(), 0, s2.length(), 64, y + 1, 17);
            result = 1;
        }
        // group table rows
        if (type >= 105 && type <= 108) {
            // Group table rows 105 to 108: scrollOffset (0 to 3) picks the group, its four teams
            // are ranked by sortLineup, and row k shows the k-th team's code, a star for the
            // selected team, the goal difference with a sign, matchDay, and the points as one
            // character, '0' plus the points.
            imageSet = 1;
            int row = type - 105;
            y += 9 + (row * (fontHeights[0] - 6));
            graphics.setColor(2263091);
            graphics.fillRect(11, y, 106, fontHeights[0]);
            for (int n = 0; n < 4; n++) {
                lineupBuffer[n] = permutation[n + ((row >> 2) << 2) + (scrollOffset << 2)];
            }

            sortLineup();
            x += 14;
            drawText(graphics, flagsData, lineupBuffer[row & 3] * 3, 3, x, y - 6, 20);
            y -= 6;
            byte[] star = "*".getBytes();
            if (lineupBuffer[row & 3] == selectedTeam)
                drawText(graphics, star, 0, star.length, x + 20 + 4, y + 2, 17);
            String difference;
            if (goalsFor[lineupBuffer[row & 3]] + goalsAgainst[lineupBuffer[row & 3]] <= 0) {
                difference = new StringBuffer().append("").append(goalsFor[lineupBuffer[row & 3]] + goalsAgainst[lineupBuffer[row & 3]]).toString();
            } else {
                difference = new StringBuffer().append("+").append(goalsFor[lineupBuffer[row & 3]] + goalsAgainst[lineupBuffer[row & 3]]).toString();
            }
            byte[] differenceBytes = difference.getBytes();
            drawText(graphics, differenceBytes, 0, differenceBytes.length, (x + 48) + 19, 3 + y, 17);
            byte[] dayBytes = new StringBuffer().append("").append(matchDay).toString().getBytes();
            drawText(graphics, dayBytes, 0, dayBytes.length, (x + 48) + 1, 3 + y, 17);
            dayBytes[0] = (byte) (points[lineupBuffer[row & 3]] + 48);
            drawText(graphics, dayBytes, 0, 1, (x + 48) + 37, y, 20);
            overflow = 1;
            result = 1;
        }
        // knockout pairings
        if (type >= 32 && type <= 35) {
            // Knockout rows 32 to 35: base 54, 64 or 70 is where the round of four, two or one
            // pairs starts in fixtures, which fits rounds taking 2 + 2 * pairs bytes; each row
            // shows both team codes with text 31 between.
            imageSet = 1;
            int row = type - 32;
            int rowY = y + (5 + row * (fontHeights[0] - 6));
            graphics.setColor(2263091);
            int base = 54;
            int rows = 4;
            if (matchDay == 4) {
                base = 64;
                rows = 2;
            } else if (matchDay == 5) {
                base = 70;
                rows = 1;
            }
            if (row < rows) {
                graphics.fillRect(11, rowY, 106, fontHeights[0]);
                x += 14;
                rowY -= 5;
                drawText(graphics, flagsData, fixtures[base + 2 + (row << 1)] * 3, 3, x, rowY, 20);
                drawText(graphics, flagsData, fixtures[base + 2 + (row << 1) + 1] * 3, 3, x + 83, rowY, 20);
                drawEntry(graphics, 31, 64, rowY + 2, 17);
            }
        }
        return result;
    }

    public static void drawLabel(Graphics graphics, int i, int j) {
        // Draws playerNames[i] up to its zero terminator, centred at (83, 113).
        int k = 0;

        while (playerNames[i][k++] != 0);
        drawText(graphics, playerNames[i], 0, k - 1, 83, 113, 17);
    }

    /**
     * Resets ids, points and goal tallies, reloads the fixtures and renames the team numbers of
     * the first three rounds through permutation, so fixture numbers become team ids; later rounds
     * are filled during play. matchDay becomes 0, and flag also saves the record.
     */
    private static void loadFixtures(boolean flag) {
        for (int i = 0; i < 16; i++) {
            ids[i] = (byte) i;
            points[i] = 0;
            goalsFor[i] = 0;
            goalsAgainst[i] = 0;
        }

        try {
            fixtures = GameCanvas.readResource("/fix.bin", 78);
            int round = 0;
            for (int n = 0; n < 3; n++) {
                for (int match = 0; match < (fixtures[round + 1] << 1); match += 2) {
                    fixtures[round + 2 + match] = (byte) permutation[fixtures[round + 2 + match]];
                    fixtures[round + 3 + match] = (byte) permutation[fixtures[round + 3 + match]];
                }

                round += (fixtures[round + 1] << 1) + 2;
            }

        } catch (Exception ignored) {
        }
        matchDay = 0;
        if (flag) {
            saveRecord();
        }
    }

    /**
     * Skips rounds whose day byte is below matchDay and returns the selected team's opponent in
     * the first remaining round, or -1 when the team has no pair there.
     */
    private static int findOpponentIndex() {
        int round = 0;
        for (int day = matchDay; fixtures[round] < day; round += (fixtures[round + 1] << 1) + 2) {
        }
        for (int match = 0; match < (fixtures[round + 1] << 1); match += 2) {
            if (selectedTeam == fixtures[round + 2 + match]) {
                return fixtures[round + 3 + match];
            }
            if (selectedTeam == fixtures[round + 3 + match]) {
                return fixtures[round + 2 + match];
            }
        }

        return -1;
    }

    // orders the four teams in lineupBuffer by points, then goal difference
    private static void sortLineup() {
        // Bubble sort in descending order, repeated until a pass makes no swap; teams equal on
        // points and goal difference keep their order.
        boolean flag;
        for (flag = true; flag;) {
            flag = false;
            for (int i = 0; i < 3; i++) {
                int first = goalsFor[lineupBuffer[i]] + goalsAgainst[lineupBuffer[i]];
                int second = goalsFor[lineupBuffer[i + 1]] + goalsAgainst[lineupBuffer[i + 1]];
                if (points[lineupBuffer[i + 1]] > points[lineupBuffer[i]] ||
                    points[lineupBuffer[i + 1]] == points[lineupBuffer[i]] && second > first) {
                    int swapped = lineupBuffer[i];
                    lineupBuffer[i] = lineupBuffer[i + 1];
                    lineupBuffer[i + 1] = swapped;
                    flag = true;
                }
            }
        }
    }

    // column positions are the widths of the prefixes before each non-'x' character
    private static void parseWidths(String s) {
        // Each run of non-'x' characters starts a column at the width of the text before it;
        // "xx8xx7" gives columns at the widths of "xx" and "xx8xx".
        int i = 0;
        boolean flag = false;
        for (int j = 0; j < s.length(); j++) {
            if (s.charAt(j) != 'x') {
                if (!flag) {
                    columnWidths[i++] = measureWidth(s.getBytes(), 0, j);
                    flag = true;
                }
            } else {
                flag = false;
            }
        }
    }

    /**
     * Restores settings and tournament state from the first record. Layout: 0 sound, 1 difficulty,
     * 2 speed, 3 matchDay + 10, 4 configByte, 5-8 savedTeam big-endian, 9 slotOrder, 25
     * goalsAgainst, 41 goalsFor, 57 points, 73 fixtures (78 bytes). Returns 1 when the store
     * opened; fields read before a failure keep their new values.
     */
    private static int loadSettings() {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("EURO2008", false);
            byte[] data = new byte[1024];
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            recordstore.getRecord(recordenumeration.nextRecordId(), data, 0);
            soundOn = data[0] & 0xff;
            difficulty = data[1] & 0xff;
            difficultyBonus = difficulty == 0 ? 0 : difficulty == 1 ? 10 : 20;
            speed = data[2] & 0xff;
            // The +10 offset lets -1 be stored as 9.
            matchDay = (data[3] & 0xff) - 10;
            configByte = (byte) data[4];
            savedTeam = (data[5] & 0xff) << 24 | (data[6] & 0xff) << 16 | (data[7] & 0xff) << 8 | data[8] & 0xff;
            System.arraycopy(data, 9, slotOrder, 0, 16);
            System.arraycopy(data, 25, goalsAgainst, 0, 16);
            System.arraycopy(data, 41, goalsFor, 0, 16);
            System.arraycopy(data, 57, points, 0, 16);
            System.arraycopy(data, 73, fixtures, 0, 78);
        } catch (Exception ignored) {
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception ignored) {
            }
            return 1;
        }
        return 0;
    }

    /**
     * Deletes and recreates the store so it holds only this one 1024-byte record, which
     * loadSettings reads back first; failures are ignored.
     */
    public static void saveRecord() {
        RecordStore recordstore = null;
        System.gc();
        byte[] data = new byte[1024];
        try {
            RecordStore.deleteRecordStore("EURO2008");
        } catch (Exception ignored) {
        }
        data[0] = (byte) soundOn;
        data[1] = (byte) difficulty;
        data[2] = (byte) speed;
        data[3] = (byte) (matchDay + 10);
        data[4] = configByte;
        int i = savedTeam;
        data[5] = (byte) (i >> 24);
        data[6] = (byte) (i >> 16);
        data[7] = (byte) (i >> 8);
        data[8] = (byte) i;
        System.arraycopy(slotOrder, 0, data, 9, 16);
        System.arraycopy(goalsAgainst, 0, data, 25, 16);
        System.arraycopy(goalsFor, 0, data, 41, 16);
        System.arraycopy(points, 0, data, 57, 16);
        System.arraycopy(fixtures, 0, data, 73, 78);
        try {
            recordstore = RecordStore.openRecordStore("EURO2008", true);
            recordstore.addRecord(data, 0, 1024);
        } catch (Exception ignored) {
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }
}
