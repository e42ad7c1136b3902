import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's main FullCanvas.
 */
final class GameCanvas extends FullCanvas
    implements Runnable {

    private static Thread gameThread;

    private static Sound[] sounds;

    private static boolean needsRedraw;

    /** Loading progress: number of load stages completed so far. */
    public static int frameCount;

    private static Image background;

    private static Image buttonImage;

    private static Image carSpriteAlt;

    private static byte[] buffer;

    private static byte[] mapData;

    private static Image fontImage;

    private static byte[] glyphWidths;

    private static Image frameImage;

    private static Image arrowImage;

    private static Image heartImage;

    private static Image groundImage;

    private static Image backImage;

    private static Image bgImage;

    private static byte[] groundBytes;

    private static byte[] menuBytes;

    private static int[] stateCounts;

    private static byte[] actionTable;

    private static int[] playerState;

    private static byte[][] slotGrid;

    private static byte[][] gridBuffer;

    private static byte[][] bufferPair;

    private static int[][] bounds;

    private static int[] cooldowns;

    private static byte[] animData;

    private static int[] pieceSide;

    private static byte[] boardFlags;

    private static byte[] pathData;

    private static byte[] bitData;

    private static byte[] lineBuffer;

    private static int[][] activePieces;

    private static int autoPlay;

    private static int frameCounter = 0;

    private static boolean gaugeShown = false;

    private static boolean aiming;

    private static boolean playerSpun;

    private static boolean flipped;

    private static boolean active;

    /** 256-entry fixed-point (16.16) sine table built from /sin.bin. */
    private static int[] sinTable;

    private static byte[] atanTable;

    public static byte[] colorTable;

    /** Formation table: 5 rows of 11 bytes per layout, a count followed by (slot, value) pairs. */
    private static byte[] formsData;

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
            // With the counter clamped to 8, the bar fills in eighths of 64 px; e.g. 4 stages give
            // 32 px.
            int barW = 64 * frameCount / 8;
            graphics.setColor(203, 9, 0);
            graphics.fillRect(32, 114, barW, 2);
        }
        try {
            // Black text one pixel down and right under the white text gives a shadow.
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
                    int headOffset = 1;
                    int bodyOffset = 7;
                    colorTable = readResource("/tcol.bin", 325);
                    // Reads buffer, so it must be filled before this stage. If the first choice of
                    // sprite entries maps to the same colour, the body entry moves to 5, and the
                    // head entry moves to 3 if they still match.
                    if (colorTable[buffer[1] + 0x104] == colorTable[buffer[7] + 0x104]) {
                        bodyOffset = 5;
                    }
                    if (colorTable[buffer[1] + 0x104] == colorTable[buffer[bodyOffset] + 0x104]) {
                        bodyOffset = 5;
                    }
                    if (colorTable[buffer[1] + 0x104] == colorTable[buffer[bodyOffset] + 0x104]) {
                        headOffset = 3;
                    }
                    System.gc();
                    byte[] bytes = readResource("/p", 2934);
                    buttonImage = buildImage(bytes, 2934, buffer[headOffset - 1], buffer[headOffset]);
                    carSpriteAlt = buildImage(bytes, 2934, buffer[bodyOffset - 1], buffer[bodyOffset]);
                    bytes = null;
                    colorTable = null;
                    System.gc();
                    break;

                case 2:
                    mapData = readResource("/pb", 240);
                    break;

                case 3:
                    groundBytes = readResource("/gb", 16);
                    groundImage = Image.createImage("/g");
                    bgImage = Image.createImage("/m");
                    backImage = Image.createImage("/b");
                    sinTable = new int[256];
                    byte[] sinData = readResource("/sin.bin", 128);
                    int writeIdx = 0;
                    // Each half is a quarter wave read forward and then backward; the second half is negated.
                    for (int quadrant = 0; quadrant < 2; quadrant++) {
                        int step = 2;
                        int segIdx = 0;
                        int readIdx = 0;
                        // Each half holds 128 entries: 64 stored little-endian 16-bit samples read
                        // forward, the peak 0x10000 (1.0 in 16.16, too large for 16 bits) at entry
                        // 64, then the same samples read backward, so entry 64+k equals entry 64-k
                        // and entry 127 repeats entry 1.
                        while (segIdx < 128) {
                            int sample;
                            if (segIdx == 64) {
                                sample = 0x10000;
                                step = -step;
                            } else {
                                sample = (sinData[readIdx] & 0xFF) | ((sinData[readIdx + 1] & 0xFF) << 8);
                            }
                            // The second pass negates every sample, so entry 192 is -1.0 and the
                            // whole table spans one period in 256 steps.
                            sinTable[writeIdx++] = (quadrant == 1) ? -sample : sample;
                            segIdx++;
                            readIdx += step;
                        }
                    }
                    System.gc();
                    atanTable = new byte[512 + 8];
                    break;

                case 4:
                    menuBytes = readResource("/mb", 72);
                    actionTable = readResource("/pstate.bin", 200);
                    break;

                case 5:
                    byte[] atanData = readResource("/ab", 32);
                    System.arraycopy(atanData, 24, atanTable, 512, 8);
                    // Eight runs of 64 values: start value and step per run, steps applied where the bitmask is set.
                    for (int pair = 0, dst = 0; pair < 16; pair += 2, dst += 64) {
                        int base = atanData[pair];
                        byte step2 = atanData[pair + 1];
                        // The mask bytes 16..23 are re-read from the start for every run, so all
                        // eight runs share one 64-bit mask, read most significant bit first.
                        int src = 16;
                        int bit = 7;
                        for (int idx = 0; idx < 64; idx++) {
                            // The value is stored before the step, so a run's first entry is
                            // always its start value; e.g. start 10, step 3 and mask bits 1,0,1
                            // give 10, 13, 13, 16, wrapping as bytes.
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
                    // Only the first 36 of the 43 bytes are set to -1; the last 7 stay 0.
                    for (int idx = 0; idx < 36; idx++) {
                        lineBuffer[idx] = -1;
                    }
                    break;

                case 6:
                    if (firstLoad) {
                        fontImage = Image.createImage("/penalties.png");
                        glyphWidths = readResource("/penalties.bin", 24);
                    }
                    if (firstLoad) {
                        slotGrid = new byte[24][44];
                        gridBuffer = new byte[32][44];
                        bufferPair = new byte[2][32 * 12];
                        bounds = new int[2][11];
                        playerState = new int[19];
                        pathData = new byte[24];
                        bitData = new byte[32];
                        stateCounts = new int[2];
                        activePieces = new int[2][];
                        cooldowns = new int[2 * 5 + 1];
                        animData = new byte[8];
                        pieceSide = new int[2 * 5 + 1];
                        boardFlags = new byte[32];
                    }
                    // These fills run on every load, but the arrays exist only after a first load;
                    // otherwise the exception ends the stage with false.
                    for (int idx = 0; idx < 24; idx++) {
                        if (idx < 2) {
                            // Only the first two and last two entries are non-zero.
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
                    autoPlay = 15 + 20;
                    playerSpun = false;
                    aiming = false;
                    active = false;
                    flipped = false;
                    frameCounter = 0;
                    gaugeShown = false;
                    System.gc();
                    TournamentCanvas.glyphData = readResource("/font.bin", 676);
                    byte[] palBytes = readResource("/mfpal.bin", 26 * 4);
                    byte[] sheetBytes = readResource("/font.png", 26 * 24);
                    TournamentCanvas.sprites = new Image[6];
                    TournamentCanvas.sprites[0] = null;
                    TournamentCanvas.sprites[1] = null;
                    TournamentCanvas.sprites[2] = null;
                    TournamentCanvas.sprites[0] = loadImage(sheetBytes, palBytes, sheetBytes.length, 3);
                    TournamentCanvas.imageSet = 0;
                    break;

                case 8:
                    arrowImage = Image.createImage("/hparc.png");
                    heartImage = Image.createImage("/lparc.png");
                    frameImage = Image.createImage("/tp");
                    needsRedraw = false;
                    frameCount = 0;
                    // The last stage resets the counter to 0, which releaseResources reads as "not
                    // loading".
                    return true;
                default:
                    break;
            }
        } catch (Exception loadException) {
            // The counter is not advanced on failure, so the same stage number runs again on the
            // next call.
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
        arrowImage = null;
        heartImage = null;
        background = null;
        buttonImage = null;
        carSpriteAlt = null;
        mapData = null;
        groundBytes = null;
        groundImage = null;
        bgImage = null;
        // The shared TournamentCanvas font and sprites are released only when no load is in
        // progress and the battle data is kept.
        if (frameCount == 0 && !includeDangling) {
            if (TournamentCanvas.sprites != null) {
                for (int idx = 0; idx < TournamentCanvas.sprites.length; idx++) {
                    TournamentCanvas.sprites[idx] = null;
                }
                TournamentCanvas.sprites = null;
            }
            TournamentCanvas.glyphData = null;
        }
        backImage = null;
        frameImage = null;
        menuBytes = null;
        actionTable = null;
        sinTable = null;
        atanTable = null;
        lineBuffer = null;
        if (includeDangling) {
            fontImage = null;
            glyphWidths = null;
            slotGrid = null;
            gridBuffer = null;
            bufferPair = null;
            bounds = null;
            playerState = null;
            bitData = null;
            pathData = null;
            stateCounts = null;
            if (activePieces != null) {
                // The inner rows are cleared before the outer reference is dropped.
                int[][] tables = activePieces;
                activePieces[1] = null;
                tables[0] = null;
            }
            activePieces = null;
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
        // Slot numbers are 1-based, so slot 1 writes columns[0]. columns must be longer than the
        // highest slot number used.
        columns[0] = 0;
        for (int row = 0; row < 5; row++) {
            // Each row is 11 bytes: a count (at most 5) followed by (slot, value) pairs.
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
        // Both arrays are 11 wide, one entry per player slot; yBounds has 3 key rows and xBounds
        // 4.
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
        // The rowOffsets changes carry over between passes, so pass 2 still uses -9 for slot row 4
        // from pass 1, and pass 3 keeps -5 for row 4 and 0 for row 3 from pass 2.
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
            // Key rows lie at 29/32 to 32/32 of the 160-unit pitch: 145, 150, 155, 160, mirrored
            // when offset is 1.
            int playY = (32 - (3 - rowIdx)) * 160 / 32;
            if (offset == 1) {
                playY = 160 - playY;
            }
            // Entry 0 keeps this value only if no formation entry names slot 1.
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
                        // maxRow 0 adds 2 to raw; maxRow 1 leaves it unchanged.
                        raw -= (maxRow - 1) << 1;
                    }
                    // Clamping raw to 4..29 keeps screenX in 20..145.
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
                    // Lanes centre on zero: 3 players with spacing 6 give -6, 0, 6; 4 with spacing
                    // 8 give -12, -4, 4, 12, and the outer two are clamped to ±11.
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
                    // lane times 4, so the stored range is -44..44 and fits a byte.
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
                // posX skips the third segment, so it gets 4 + 16 + 4 = 24 steps, while posY gets
                // 4 + 24 + 4 = 32 rows.
                if (sub != 2) {
                    value1A = yBounds[sub][rowIdx];
                    value1B = yBounds[sub + 1][rowIdx];
                }
                int value2B = xBounds[sub][rowIdx];
                int value2C = xBounds[sub + 1][rowIdx];
                // A linear blend in eighths, e.g. from 20 to 60 at blend 2: (20*6 + 60*2) >> 3 =
                // 30. The shift floors negative values toward minus infinity.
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
        // role[1] is the layout, role[2] the maxRow and role[6] the offset; role[0] decides which
        // column bases the two sides use.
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
            // Players trail to the left 8 px apart: player 0 at -10, player 10 at -90. role needs
            // at least 31 entries.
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
        // Slot 0 writes these same two entries, so this default stands only when no formation
        // entry names slot 0.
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
                        // Spots are 20 apart around x = 48: two players at 38 and 58, three at 28,
                        // 48 and 68.
                        sx = 48 - count / 2 * 20 + col * 20 + 10;
                    } else {
                        sx = 48 - (count - 1) / 2 * 20 + col * 20;
                    }
                    if (row == 4 && role[0] != side) {
                        // On row 4 for the other side, players move out to 80 or 16; a player at
                        // exactly 48 goes to 16.
                        if (sx > 48) {
                            sx = 48 + 32;
                        } else {
                            sx = 48 - 32;
                        }
                    }
                    // Row 0 starts at 135 and row 4 at 87, 12 apart.
                    sy = 135 - row * 12;
                    if (!rightHalf) {
                        // Jitter is -4..3 on each axis; the cap keeps row 0 at or below 134.
                        sx += (nextRandom() & 7) - 4;
                        sy += ((nextRandom() >> 5) & 7) - 4;
                        if (sy > 134) {
                            sy = 134;
                        }
                    }
                }
                if (role[6] == 1) {
                    // For the mirrored offset, y is flipped across the 160-unit pitch after jitter
                    // and the cap.
                    sy = 160 - sy;
                }
                role[9 + (slot << 1)] = sx << 16;
                role[9 + (slot << 1) + 1] = sy << 16;
            }
        }
    }

}
