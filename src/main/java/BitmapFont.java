/*
 * Draws and measures text with a bitmap font kept in static fields, and loads per-locale string
 * tables whose entries are handed out as TextSource ranges. Font bytes go through parseGlyphData
 * into a state array (loadFont, createState); restoreState installs that array into the static
 * fields, and setGraphics must supply the Graphics before any painting. drawText walks the clipped
 * character range, finds each glyph, and draws its image pieces with drawRegion. measureText and
 * breakLines reuse the same glyph lookup to get widths, and drawLines consumes the line table that
 * breakLines produces. parseFontData must run before loadPage, selectPage, selectGlyph, setLocale
 * or chooseLocale, and chooseLocale also needs setMidlet first.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * The state array currently installed by restoreState or setTarget; the arrays it holds are
     * the same objects as the fields below.
     */
    private static Object savedState = null;
    private static Object imageTarget = null;
    /**
     * -1 for every state built by loadFont or createState; drawText draws glyph pieces only when
     * it is -1 and otherwise just advances the cursor.
     */
    private static int variant = 0;
    /**
     * Ten bytes: [1] extra line gap (signed), [2] baseline, [3] descent, [4] advance of a missing
     * glyph, [5] spacing added to every advance, [0] and [6] base directions, [7] drawRegion
     * transform, [8] advance direction, [9] line direction.
     */
    private static byte[] header = null;
    /**
     * Indexed by glyph index; each value is the start of that glyph's record in glyphWidths, and
     * the extra last entry is -1, meaning no glyph.
     */
    private static short[] glyphOffsets = null;
    /**
     * Per-glyph records: an advance byte, a piece count, then six bytes per piece (source x,
     * source y, signed x and y offsets, width, height).
     */
    private static byte[] glyphWidths = null;
    /**
     * Length of glyphOffsets, so glyphCount - 1 is the index of the -1 "no glyph" entry.
     */
    private static int glyphCount = 0;
    /**
     * Map 0 is the sorted list of character codes whose positions are glyph indices; maps 1 to 18,
     * if present, are 256-entry tables from a character to a glyph index.
     */
    private static short[][] charMap = null;
    private static int clipStart = 0;
    /**
     * A negative length means "up to source.length"; drawText and breakLines read these instead of
     * taking range parameters.
     */
    private static int clipLength = -1;
    /**
     * Cleared only while measuring, so drawText skips anchoring and drawing and only sums
     * advances.
     */
    private static boolean paintEnabled = true;
    private static int measuredWidth = 0;
    /**
     * Scratch line table reused by breakLines when the caller passes no array; results are copied
     * out of it, so it is never returned.
     */
    private static short[] breakBuffer = null;
    /**
     * Indexed by slot, not by page; pages that share a slot overwrite each other, and pageLoaded
     * records which page is present.
     */
    private static byte[][] pageData = null;
    private static short[][] pageOffsets = null;
    /**
     * Maps a page number to its slot in pageData and pageOffsets.
     */
    private static byte[] pageIndex = null;
    /**
     * Top two bits of a page's descriptor byte; bit 64 marks a page stored only with locale 0 and
     * kept across locale changes.
     */
    private static byte[] pageFlags = null;
    private static byte loadMode = 0;
    /**
     * [locale][page] byte size of the page's string data in that locale's resource.
     */
    private static short[][] localeOffsets = null;
    private static short[] pageEntryCounts = null;
    /**
     * Largest data size of any page in any locale using the slot, so one allocation fits every
     * page that can be loaded there.
     */
    private static short[] pageMaxOffset = null;
    /**
     * Largest entry count + 1 of the pages using the slot; sizes the slot's offset array.
     */
    private static short[] pageSize = null;
    /**
     * The page number currently held in each slot; setLocale compares it with the page to decide
     * whether to reload.
     */
    private static byte[] pageLoaded = null;
    private static byte[] localeFlags = null;
    private static String[] localeNames = null;
    private static byte[] localeStyles = null;
    /**
     * -1 until setLocale accepts an index.
     */
    private static byte currentLocale = (byte)-1;
    private static Graphics graphics = null;
    
    /**
     * Used only by chooseLocale to read the Force-Locale application property; setMidlet must set
     * it first.
     */
    public static javax.microedition.midlet.MIDlet midlet;

    /**
     * Returns null when parseGlyphData rejects the data; otherwise the array follows the same
     * layout that restoreState reads back.
     */
    private static Object buildState(Object image, byte[] data, int var) {
        Object[] fontData = null;
        if ((fontData = parseGlyphData(data)) == null) {
            return null;
        } else {
            return new Object[] { image, fontData[0], fontData[1],
                    fontData[2], fontData[3], new Integer(var) };
        }
    }

    /**
     * Gives a state with variant -1, so glyph pieces are drawn; pass the result to restoreState
     * before drawing.
     */
    public static final Object loadFont(Image image, byte[] data) {
        return buildState((Object)image, data, -1);
    }

    // State layout: { image, header, charMap, glyphOffsets, glyphWidths, variant }
    private static void setTarget(final Object image, final int var) {
        // Bundles the currently installed header, maps and glyph arrays with a new image, so the
        // new state shares those arrays with the installed one.
        savedState = null;
        imageTarget = null;
        imageTarget = image;
        variant = var;
        savedState = new Object[] { imageTarget, header, charMap, glyphOffsets,
                glyphWidths, new Integer(variant) };
    }

    /**
     * Needs a font already installed by restoreState; setStyle later changes the shared header for
     * both states.
     */
    public static final Object createState(Image image) {
        setTarget((Object)image, -1);
        return savedState;
    }

    /**
     * With null every font field is cleared and glyphCount and variant keep their old values;
     * otherwise glyphCount is recomputed so binarySearch bounds match the new map 0.
     */
    public static final void restoreState(Object state) {
        savedState = null;
        header = null;
        imageTarget = null;
        charMap = (short[][])null;
        glyphOffsets = null;
        glyphWidths = null;
        if (state != null) {
            header = (byte[])((Object[])state)[1];
            imageTarget = ((Object[])state)[0];
            variant = ((Integer)((Object[])state)[5]).intValue();
            charMap = (short[][])((Object[])state)[2];
            glyphOffsets = (short[])((Object[])state)[3];
            glyphWidths = (byte[])((Object[])state)[4];
            glyphCount = glyphOffsets.length;
        }
        savedState = state;
    }

    // Derives the writing and line directions (header[8], header[9]) from the style bits.
    public static final void setStyle(int style) {
        // Shift counts for rotating the two base directions; e.g. style 6 gives scaleX 3 and
        // scaleY 3, so header[0]=1 becomes 8 (advance toward -y) and header[6]=2 shifts to 16,
        // which wraps to 1 (lines toward +x).
        byte scaleX = (byte)((style & 2) + (style >> 2 & 1));
        byte scaleY = (byte)(((style >> 2 ^ style & 1) << 1) + (style >> 2 & 1));
        byte scaled = (byte)(header[0] << scaleX);
        // Rotates the single set bit inside the low four bits: anything shifted past bit 3 is
        // folded back into the bottom.
        header[8] = (byte)(scaled & 15 | scaled >> 4);
        scaled = (byte)(header[6] << scaleY);
        header[9] = (byte)(scaled & 15 | scaled >> 4);
        header[7] = (byte)style;
    }

    public static final int getLineHeight() {
        // Example: baseline 10, descent 3, gap -1 gives a line height of 12.
        return (header[2] & 255) + (header[3] & 255) + header[1];
    }

    /**
     * Positions the clipped range by the MIDP anchor bits in var, then draws each glyph while
     * moving the cursor along header[8]; it also leaves the range's total advance in
     * measuredWidth.
     */
    public static final void drawText(TextSource source, int x, int y, int var) {
        int baseline = (header[2] & 255);
        int lineH = getLineHeight();
        byte scaledW = header[8];
        byte scaledH = header[9];
        // Computed before painting so a non-drawing state still walks and advances the cursor.
        boolean skipDraw = variant != -1;

        if (paintEnabled) {
            // Calls drawText recursively with painting off over the same clip range; that inner
            // call overwrites measuredWidth, which this outer loop then resets and rebuilds.
            int textWidth = measureText(source);
            int adjX = 0, adjY = 0;

            // RIGHT (8) shifts back by the full width and HCENTER (1) by half; BASELINE (64) lifts
            // by the baseline and BOTTOM (32) by the line height. For a 30-wide right-anchored
            // string adjX is -30.
            if ((var & 8) != 0)
                adjX = 0 - textWidth;
            else if ((var & 1) != 0)
                adjX = 0 - (textWidth >> 1);

            if ((var & 64) != 0)
                adjY = 0 - baseline;
            else if ((var & 32) != 0)
                adjY = 0 - lineH;

            // The text-relative shift is turned into screen axes by the advance direction; for
            // header[8]=2 the -30 horizontal shift becomes y - 30 and the vertical shift is
            // applied to x with its sign reversed.
            if (scaledW == 1) {
                x = x + adjX;
                y = y + adjY;
            } else if (scaledW == 4) {
                x = x - adjX;
                y = y - adjY;
            } else if (scaledW == 2) {
                x = x - adjY;
                y = y + adjX;
            } else if (scaledW == 8) {
                x = x - adjY;
                y = y - adjX;
            }
        }

        int[] cursor = new int[] { x, y };
        int mapIdx = source.getStyle();

        // Map 1 falls back to map 0 when absent; any other missing map draws nothing and returns
        // before measuredWidth is reset.
        if (charMap[mapIdx] == null) {
            if (mapIdx == 1)
                mapIdx = 0;
            else
                return;
        }

        int e;
        int clipE;
        int s = clipStart;

        // A negative clipLength makes s + clipLength fall below s, selecting the rest of the
        // source.
        if ((clipE = s + clipLength) < s)
            clipE = source.length;

        for (e = s, measuredWidth = 0; e < clipE; e++) {
            short ch = source.charAt(e);

            // Character 173 is the soft hyphen; it is drawn only when it ends the range, where a
            // line was broken at it.
            if (ch == 173 && e != clipE - 1)
                continue;

            short g = getGlyph(ch, mapIdx);
            int adv = getAdvance(g);
            int k;
            int pos;

            if (paintEnabled) {
                if (g == -1) {
                    if (ch == 32) {
                        advance(cursor, adv);
                        continue;
                    }
                    // missing glyph: draw a marked placeholder box
                    int saved = graphics.getColor();

                    graphics.setColor(0, 255, 0);
                    graphics.fillRect(cursor[0], cursor[1], adv, lineH);
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(cursor[0], cursor[1], cursor[0] + adv, cursor[1] + lineH);
                    graphics.drawLine(cursor[0], cursor[1] + lineH, cursor[0] + adv, cursor[1]);
                    graphics.setColor(saved);
                    advance(cursor, adv);
                    continue;
                }

                // g is the record start; byte g is the advance read by getAdvance, byte g+1 the
                // piece count.
                pos = g + 1;
                int srcX, srcY, ofsX, ofsY, rW, rH;
                int dx, dy;

                k = glyphWidths[pos++] & 255;
                for (int i = 0; i < k; i++) {
                    srcX = (glyphWidths[pos++] & 255);
                    srcY = (glyphWidths[pos++] & 255);
                    ofsX = (glyphWidths[pos++]);
                    ofsY = (glyphWidths[pos++]);
                    rW = (glyphWidths[pos++] & 255);
                    rH = (glyphWidths[pos++] & 255);

                    // The four candidate positions of the piece: left and top edges, and their
                    // mirrors about the cursor; for header[8]=1, header[9]=2 dx uses entry 0
                    // (ofsX) and dy uses entry 3 (baseline - ofsY - rH).
                    int[] offsets = new int[] { ofsX, ofsY - baseline, -ofsX - rW, baseline - ofsY - rH };

                    // choose offset components according to the writing direction
                    dx = cursor[0] + offsets[(scaledW & 5) != 0 ? (scaledW & 4) >> 1 : ((scaledH & 1) << 1) + ((~scaledH & 2) >> 1)];
                    dy = cursor[1] + offsets[(scaledW & 10) != 0 ? (scaledW & 8) >> 2 : (scaledH & 2) + (~scaledH & 1)];

                    // header[7] is the style stored by setStyle and is passed as the drawRegion
                    // transform so the piece rotates with the text.
                    if (!skipDraw) {
                        drawImageRegion((Image)imageTarget, srcX, srcY, rW, rH,
                                header[7], dx, dy, 0);
                    }
                }
            }

            advance(cursor, adv);
            // Spaces and missing glyphs leave the painting branch through continue before this
            // line; with painting off they are counted, so measureText includes them.
            measuredWidth += adv;
        }
    }

    /**
     * Moves one advance along header[8]; any value other than 1, 4, 2 or 8 leaves the cursor
     * still.
     */
    private static void advance(int[] cursor, int adv) {
        if (header[8] == 1) {
            cursor[0] += adv;
        } else if (header[8] == 4) {
            cursor[0] -= adv;
        } else if (header[8] == 2) {
            cursor[1] += adv;
        } else if (header[8] == 8) {
            cursor[1] -= adv;
        }
    }

    /**
     * Restores the default whole-text range afterwards so later calls are not limited to this
     * range.
     */
    public static final void drawTextAt(TextSource source, int start,
                                        int length, int x, int y, int var) {
        setClip(start, length);
        drawText(source, x, y, var);
        setClip(0, -1);
    }

    /**
     * lineData is a breakLines table; line numbers index it directly, so the first line is 1, and
     * each line is drawn with its trailing terminator removed and the origin stepped one line
     * height along header[9].
     */
    public static final void drawLines(TextSource source, short[] lineData,
                                       int startLine, int count, int x, int y, int var) {
        int endLine = startLine + count, lineH = getLineHeight(), incX = 0, incY = 0;

        if (header[9] == 1) {
            incX = lineH;
        } else if (header[9] == 4) {
            incX = -lineH;
        } else if (header[9] == 2) {
            incY = lineH;
        } else {
            incY = -lineH;
        }

        if ((var & 2) != 0) {
            // VCENTER (2) shifts the block back by half its height: 3 lines at height 12 with gap
            // 2 give (36 - 2) >> 1 = 17.
            lineH = lineData[0] * lineH - header[1] >> 1;

            if (header[9] == 1) {
                x -= lineH;
            } else if (header[9] == 4) {
                x += lineH;
            } else if (header[9] == 2) {
                y -= lineH;
            } else {
                y += lineH;
            }
        }

        // The terminator stored after the end index by breakLines.
        short eol = lineData[(lineData[0] & 65535) + 2];

        for (int i = startLine; i < endLine; i++) {
            int s = lineData[i] & 65535;
            int l = (lineData[i + 1] & 65535) - s;

            // A line ending with the terminator is drawn one character shorter; lines ending at a
            // wrap keep their last character.
            if (source.charAt((lineData[i + 1] & 65535) - 1) == eol) {
                l--;
            }

            setClip(s, l);
            drawText(source, x, y, var);
            x += incX;
            y += incY;
        }

        setClip(0, -1);
    }

    /**
     * Missing glyphs (-1) use header[4]; both cases add header[5].
     */
    private static int getAdvance(short g) {
        int sp = (header[5] & 255);
        int adv = 0;

        if (g == -1) {
            adv = (header[4] & 255);
        } else {
            adv = (glyphWidths[g & 65535] & 255);
        }

        return adv + sp;
    }

    /**
     * Map 0 is searched by code; other maps are indexed directly, so the character must be below
     * 256.
     */
    private static short getGlyph(short ch, int mapIdx) {
        int index;

        if (mapIdx == 0) {
            index = binarySearch(ch & 65535, 0, glyphCount - 2);
        } else {
            index = charMap[mapIdx][ch] & 65535;
        }

        return glyphOffsets[index];
    }

    // Result layout: out[0] = line count, then the line start indices,
    // the end index and finally the line terminator character.
    public static final short[] breakLines(TextSource source, short[] out,
                                           int maxWidth, short eol) {
        // Results are built in the caller's array when given, which must hold at least line count
        // + 3 entries.
        boolean allocated = false;

        if (out == null) {
            if (breakBuffer == null)
                breakBuffer = new short[100];

            out = breakBuffer;
            allocated = true;
        }

        int mapIdx = source.getStyle();
        int o = 1, s = clipStart, e;
        int clipE;
        int advance = 0, total, prevAdv = 0, space = -1;
        short ch, g;

        total = clipLength < 0 ? (int)source.length : clipLength;
        clipE = clipStart;

        // Walks the clip range; each line's start is written when the line ends, by a terminator
        // or by overflow.
        for (int i = clipStart; i < total + clipE; i++) {
            ch = source.charAt(i);
            e = i;

            if (ch == eol) {
                out[o++] = (short)s;
                s = e + 1;
                advance = 0;
                prevAdv = 0;
                space = -1;
                continue;
            }

            // Spaces and soft hyphens are break candidates; prevAdv then sums widths from the
            // candidate itself onward.
            if (ch == 32 || ch == 173) {
                space = i;
                prevAdv = 0;
            }

            g = getGlyph(ch, mapIdx);
            int adv = getAdvance(g);
            advance += adv;
            prevAdv += adv;

            if (advance > maxWidth) {
                out[o++] = (short)s;

                // With no break candidate the overflowing character starts the new line.
                if (space == -1) {
                    s = e;
                    advance = adv;
                    prevAdv = 0;
                } else {
                    s = space + 1;
                    space = -1;
                    advance = prevAdv;
                    prevAdv = 0;
                }
            }
        }

        // Adds the final start only if characters remain, so text ending in a terminator gets no
        // empty last line.
        if (s <= clipE + total - 1) {
            out[o++] = (short)s;
        }

        out[o] = (short)(total + clipE);
        out[0] = (short)(o - 1);
        out[(out[0] & 65535) + 2] = eol;

        // The shared scratch buffer is never handed out; a right-sized copy of count + 3 entries
        // is returned instead.
        if (allocated) {
            short[] minimal = new short[(out[0] & 65535) + 3];

            System.arraycopy(out, 0, minimal, 0, minimal.length);
            out = minimal;
        }

        return out;
    }

    /**
     * Same as breakLines over start..start+length, restoring the whole-text range afterwards.
     */
    public static final short[] breakLinesAt(TextSource source, int start,
                                             int length, short[] out, int maxWidth, short eol) {
        setClip(start, length);
        out = breakLines(source, out, maxWidth, eol);
        setClip(0, -1);
        return out;
    }

    /**
     * Width of the current clip range along the advance direction, spacing included.
     */
    public static final int measureText(TextSource source) {
        paintEnabled = false;
        drawText(source, 0, 0, 0);
        paintEnabled = true;
        return measuredWidth;
    }

    public static final int measureTextAt(TextSource source, int start,
                                          int length) {
        setClip(start, length);
        paintEnabled = false;
        drawText(source, 0, 0, 0);
        paintEnabled = true;
        setClip(0, -1);
        return measuredWidth;
    }

    // Mode 0: one resource per locale holding all pages in sequence; mode 1: one resource per page.
    public static final void loadPage(int page) {
        // A page flagged 64 is read from locale 0's resource; the slot, not the page, receives the
        // data.
        InputStream res = null;

        try {
            // Locale-independent pages always come from the locale 0 resource.
            int lang = (pageFlags[page] & 64) == 0 ? currentLocale : 0;
            int ext;
            int i;
            int e;

            if (loadMode == 0) {
                res = "".getClass().getResourceAsStream(new StringBuffer().append("/t_").append(localeNames[lang]).toString());

                // Mode 0 skips earlier pages: each page's offset table ((entries + 1) * 2 bytes)
                // then its data of the size it has in the file's locale.
                for (i = 1; i < page; i++) {
                    if ((pageFlags[i] & 64) != 0 && lang != 0) {
                        continue;
                    }

                    // (entries + 1) shorts of offset table, e.g. 9 entries skip 20 bytes; pages
                    // flagged 64 exist only in locale 0's file, so other locales do not skip them.
                    ext = pageEntryCounts[i] + 1 << 1;
                    res.skip(ext);
                    e = localeOffsets[lang][i];
                    res.skip(ext = e & 65535);
                }
            } else if (loadMode == 1) {
                // Mode 1 appends the page number to the name, so page 3 of a locale is a separate
                // resource.
                res = "".getClass().getResourceAsStream(new StringBuffer().append("/t_").append(localeNames[lang]).append(page).toString());
            }

            ext = pageEntryCounts[page] + 1;
            e = pageIndex[page];

            // Allocated once at the slot's largest size, so a smaller page reuses it and entries
            // past its count keep earlier values.
            if (pageOffsets[e] == null) {
                pageOffsets[e] = new short[pageSize[e]];
            }

            byte[] buf = null;

            for (i = 0; i < ext; i++) {
                buf = new byte[2];
                buf[0] = (byte)res.read();
                buf[1] = (byte)res.read();
                pageOffsets[e][i] = readShort(buf, 0);
            }

            if (pageData[e] == null) {
                pageData[e] = new byte[pageMaxOffset[e] & 65535];
            }

            // Reads exactly this locale's size for the page, which pageMaxOffset guarantees fits
            // the slot.
            for (i = 0; i < (localeOffsets[lang][page] & 65535); i++) {
                pageData[e][i] = (byte)res.read();
            }

            pageLoaded[e] = (byte)page;
            res.close();
        } catch (java.io.IOException exception) {
        }
    }

    /**
     * Reads the string table index: version byte (must be 0, else 0 is returned), load mode, page
     * 0 entry count, locale count, slot count - 1 and page count - 1, then per-locale headers,
     * page 0 data inline, and per-page descriptors. Returns the number of locales.
     */
    public static final int parseFontData(byte[] data) {
        int ptr = 0;
        byte version = data[ptr++];

        if (version != 0)
            return 0;

        loadMode = data[ptr++];

        short l = readShort(data, ptr);

        ptr += 2;

        byte le = data[ptr++];
        byte pa = data[ptr++];
        byte pl = data[ptr++];
        // Both counts are stored minus one, so a byte 0 means one slot or one page.
        int numPages = pa + 1;
        int entryCount = pl + 1;

        localeFlags = new byte[le];
        localeNames = new String[le];
        localeStyles = new byte[le];
        pageEntryCounts = new short[entryCount];
        pageFlags = new byte[entryCount];
        pageIndex = new byte[entryCount];
        localeOffsets = new short[le][entryCount];
        pageMaxOffset = new short[entryCount];
        pageSize = new short[entryCount];
        pageLoaded = new byte[entryCount];
        pageData = new byte[numPages][];
        pageOffsets = new short[numPages][];
        pageEntryCounts[0] = l;

        int step = l + 1;

        // Each locale has a 5-byte space-padded name, a flags byte, a style byte, and, when page 0
        // has entries, its own block of entries + 1 offsets stored after the previous locale's
        // block.
        for (int i = 0; i < le; i++) {
            localeNames[i] = new String(data, ptr, 5).trim();
            ptr += 5;
            localeFlags[i] = data[ptr++];
            localeStyles[i] = data[ptr++];

            if (l > 0) {
                if (pageOffsets[0] == null) {
                    pageOffsets[0] = new short[le * step];
                }

                for (int j = 0; j < step; j++) {
                    pageOffsets[0][i * step + j] = readShort(data, ptr);
                    ptr += 2;
                }
            }
        }

        // The last offset of the last locale's block is the total size of page 0's inline data for
        // all locales.
        if (l > 0) {
            l = (short)(l + 1);
            l = pageOffsets[0][l * le - 1];
            pageData[0] = new byte[l];
            System.arraycopy(data, ptr, pageData[0], 0, l);
            ptr += l;
        }

        // Descriptor byte: top two bits flags, low six bits slot; then the entry count and one
        // data size per locale.
        for (int i = 1; i < entryCount; i++) {
            pageFlags[i] = (byte)(data[ptr] & 192);
            pageIndex[i] = (byte)(data[ptr] & 63);
            ptr++;
            pageEntryCounts[i] = readShort(data, ptr);
            ptr += 2;

            if (pageEntryCounts[i] + 1 > pageSize[pageIndex[i]]) {
                pageSize[pageIndex[i]] = (short)(pageEntryCounts[i] + 1);
            }

            for (int j = 0; j < le; j++) {
                localeOffsets[j][i] = readShort(data, ptr);

                if ((localeOffsets[j][i] & 65535) > (pageMaxOffset[pageIndex[i]] & 65535)) {
                    pageMaxOffset[pageIndex[i]] = localeOffsets[j][i];
                }

                ptr += 2;
            }
        }

        return le;
    }

    /**
     * Reads only page 0: the page argument picks one block of entries + 1 offsets, the blocks
     * being stored one per locale in parseFontData.
     */
    public static final TextSource selectPage(int page, int entry, TextSource ts) {
        int i = entry + (pageEntryCounts[0] + 1) * page;

        if (ts == null)
            ts = new TextSource();

        ts.data = pageData[0];
        ts.offset = pageOffsets[0][i];
        // Offsets are in bytes; halving gives the number of two-byte characters.
        ts.length = (short)(pageOffsets[0][i + 1] - pageOffsets[0][i] >> 1);
        ts.flags = 0;
        return ts;
    }

    /**
     * Turns an index counted across all pages, page 0 included, into a page and entry; the page
     * must already be loaded in its slot.
     */
    public static final TextSource selectGlyph(int absGlyph, TextSource ts) {
        int page = -1;
        int total = 0;

        // Example: counts 0, 5, 8 put index 7 in page 2 at entry 2.
        for (int i = 0; i < pageEntryCounts.length; i++) {
            total += pageEntryCounts[i];

            if (absGlyph < total) {
                page = i;
                break;
            }
        }

        int i = absGlyph - (total - pageEntryCounts[page]);
        total = pageIndex[page];

        if (ts == null)
            ts = new TextSource();

        ts.data = pageData[total];
        ts.offset = pageOffsets[total][i] & 65535;
        ts.length = (short)((pageOffsets[total][i + 1] & 65535) - (pageOffsets[total][i] & 65535));

        // The locale's flag travels to the TextSource; flagged pages force 0, and with 0 the byte
        // length is halved into two-byte characters.
        int loadLen = localeFlags[currentLocale];

        if ((pageFlags[page] & -64) != 0)
            loadLen = 0;

        if (loadLen == 0)
            ts.length = (short)(ts.length >> 1);

        ts.flags = (byte)loadLen;
        return ts;
    }

    /**
     * Ignores out-of-range indices; on a real change reloads each page still occupying its slot,
     * except pages flagged 64. Returns whether the requested locale is now current.
     */
    public static final boolean setLocale(int locale) {
        byte old = currentLocale;

        if (localeNames != null && locale >= 0 &&
                locale < localeNames.length)
            currentLocale = (byte)locale;

        if (currentLocale != old) {
            for (int i = 1; i < pageIndex.length; i++) {
                byte j = pageIndex[i];

                if (pageData[j] != null && pageLoaded[j] == i) {
                    if ((pageFlags[i] & 64) == 0)
                        loadPage(i);
                }
            }
        }

        if (currentLocale == locale)
            return true;
        else
            return false;
    }
    
    /**
     * Must run before chooseLocale, which reads application properties through it.
     */
    public static final void setMidlet(javax.microedition.midlet.MIDlet midlet){
      BitmapFont.midlet = midlet;
    }


    // Force-Locale: absent -> device locale; "menu" -> device locale returned as -1 - index;
    // "auto-xx" -> device locale, then xx; otherwise xx, then device locale.
    public static final int chooseLocale(int locale) {
      // Any locale other than -1 is returned unchanged; -1 asks for automatic choice.
      if (localeNames.length == 1) return 0;
        String force = midlet.getAppProperty("Force-Locale");
        String[] menu = new String[localeNames.length];
        System.arraycopy(localeNames, 0, menu, 0, menu.length);

        if (locale == -1) {
            int forceType = 0;
            if(force == null) forceType =3;
            else{
              force = force.toLowerCase().trim();
              if(force.length() < 2) forceType = 3;
              else if (force.equals("menu")) forceType = 2;
              else if (force.startsWith("auto-")){
                force = force.substring(5);
                forceType = 4;
              } else forceType = 1;
            }

            // Shortens each name longer than two characters to its first two when no other name
            // starts with those two: "en-US", "de-DE", "de-AT" become "en", "de-DE", "de-AT".
            for (int i = 0; i < menu.length; i++) {
                if (menu[i].length() <= 2) {
                    continue;
                }

                String res1 = menu[i].substring(0, 2);
                boolean uni = true;
                for (int j = 0; j < menu.length; j++) {
                    if (i != j && menu[j].startsWith(res1)) {
                        uni = false;
                        break;
                    }
                }

                if (uni) menu[i] = res1;
            }

            if (forceType == 2 || forceType == 4 || forceType == 3)
                locale = findLocaleIndex(menu);

            // Menu mode encodes a device match at index 2 as -3, keeping -1 for no match.
            if (forceType == 2 && locale > -1) locale = -1 - locale;

            if (forceType == 1 || forceType == 4 && locale == -1){
              for (int i = 0; i < menu.length; i++) {
                  if (force.startsWith(menu[i])) {
                      locale = i;
                      break;
                  }
              }
            }

            if (forceType == 1 && locale == -1){
                locale = findLocaleIndex(menu);
            }
        }

        return locale;
    }

    /**
     * Must be set before any painting call; drawText and drawImageRegion draw on it.
     */
    public static final void setGraphics(Graphics g) {
        graphics = null;
        graphics = g;
    }

    /**
     * Big-endian: bytes 0x01, 0x02 give 258.
     */
    public static final short readShort(byte[] bs, int ofs) {
        return (short)((bs[ofs] & 255) << 8 | bs[ofs + 1] & 255);
    }

    /**
     * Translates a character from map src to map dst via its glyph; returns -1 when there is no
     * glyph or no dst entry shares it.
     */
    public static final short mapChar(short ch, int src, int dst) {
        int i;

        if (src == 0) {
            i = binarySearch(ch & 65535, 0, glyphCount - 2);
        } else {
            i = charMap[src][ch] & 65535;
        }

        // A character with no glyph (the fallback index) has no counterpart in any map.
        if (i == glyphCount - 1) {
            return -1;
        }

        // Map 0's positions are glyph indices, so the character code sits at position i.
        if (dst == 0) {
            return charMap[0][i];
        }

        // Characters are matched between maps through their glyph offset, scanning dst for the
        // first entry with an equal one; -1 means no match.
        short char16 = glyphOffsets[i];

        for (short j = 0; j < 256; j++) {
            if (glyphOffsets[charMap[dst][j] & 65535] == char16) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Matches the microedition.locale system property against the menu; -1 for no property, fewer
     * than two characters, no match, or a longer menu entry starting with the device string
     * (device "de" against "de-de").
     */
    private static byte findLocaleIndex(String[] menu) {
        String result = null;
        byte resNum = -1;

        if ((result = System.getProperty("microedition.locale")) != null) {
            String r1 = result.toLowerCase().trim();
            int res1 = 0;

            if ((res1 = r1.length()) < 2) {
                return -1;
            }

            for (int i = 0; i < menu.length; i++) {
                // This check runs for each entry before the match test, so it applies only to
                // entries up to the matching one.
                if (menu[i].length() > res1 && menu[i].startsWith(r1)) {
                    return -1;
                }

                if (r1.startsWith(menu[i])) {
                    resNum = (byte)i;
                    break;
                }
            }

            return resNum;
        } else {
            return -1;
        }
    }

    /**
     * drawText passes anchor 0, which MIDP treats as TOP|LEFT, so the destination is the piece's
     * top-left corner.
     */
    public static final void drawImageRegion(final Image img,
                                             final int x_src,
                                             final int y_src,
                                             final int width,
                                             final int height,
                                             final int transform,
                                             final int x_dest,
                                             final int y_dest,
                                             final int anchor) {
        graphics.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    /**
     * Searches map 0 between lower and upper inclusive, comparing unsigned; on a miss returns
     * glyphCount - 1, whose glyphOffsets entry is -1.
     */
    private static int binarySearch(int char16, int lower, int upper) {
        if (lower > upper) {
            return glyphCount - 1;
        }

        int mid = lower + upper >> 1;
        int midVal = charMap[0][mid] & 65535;

        if (char16 == midVal) {
            return mid;
        } else if (char16 < midVal) {
            return binarySearch(char16, lower, mid - 1);
        } else {
            return binarySearch(char16, mid + 1, upper);
        }
    }

    /**
     * Returns null unless the first byte is 32; otherwise returns header, maps, glyph record
     * offsets and glyph records in the order buildState stores them.
     */
    private static Object[] parseGlyphData(byte[] data) {
        int index = 0;

        if (data[0] != 32) {
            return null;
        }

        // 24-bit mask; bit i (1 to 18) says map i follows the glyph records.
        int mask = ((data[1] & 255) << 16) | ((data[2] & 255) << 8) |
                ((data[3] & 255));
        byte[] hdr = new byte[10];

        System.arraycopy(data, 4, hdr, 0, 5);
        index = 9;
        // The base directions are fixed: advance +x (1) and lines +y (2); setStyle rotates them
        // from these.
        hdr[0] = 1;
        hdr[6] = 2;
        hdr[8] = hdr[0];
        hdr[9] = hdr[6];

        short nlen = readShort(data, index);

        index += 2;

        short klen = readShort(data, index);

        index += 2;

        short[][] charMap = new short[19][];

        charMap[0] = new short[nlen];

        int i;

        for (i = 0; i < nlen; i++) {
            charMap[0][i] = readShort(data, index);
            index += 2;
        }

        // One extra slot so index nlen can hold the -1 "no glyph" marker.
        short[] offsets = new short[nlen + 1];

        for (i = 0; i < nlen; i++) {
            offsets[i] = readShort(data, index);
            index += 2;
        }

        offsets[nlen] = -1;

        // Two bytes per glyph plus six per piece, klen being the total piece count.
        byte[] kernings = new byte[nlen * 2 + klen * 6];

        System.arraycopy(data, index, kernings, 0, kernings.length);
        index += kernings.length;

        // optional 256-entry character maps, one bit of the mask each
        for (i = 1; i < 19; i++) {
            if ((mask & 1 << i) != 0) {
                charMap[i] = new short[256];

                for (int j = 0; j < 256; j++) {
                    charMap[i][j] = readShort(data, index);
                    index += 2;
                }
            }
        }

        return new Object[] { hdr, charMap, offsets, kernings };
    }

    /**
     * Length -1 selects everything up to the source's length; callers reset to (0, -1) after use.
     */
    private static void setClip(int start, int length) {
        clipStart = start;
        clipLength = length;
    }
}
