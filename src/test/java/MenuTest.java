/*
 * Runs the main menu's jobs in name order: t1 starts the MIDlet and checks the logos, then options
 * saving, help and About, the more-games pages, and finally exit, which ends the MIDlet and so has
 * to run last. Glyphs is a Graphics that records only draws of TournamentCanvas sprites and groups
 * their clip widths into lines, so painted text is compared as glyph widths. pageText finds a
 * screen's first-row text id in menuData through findOffset.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 4 and 10, in this order: the first sees the MIDlet start, the last ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

    @After
    public void backToMenu() { recover(); }

    @Test
    public void t1_logosThenMenuLoadThenMainMenu() {
        long begin = System.currentTimeMillis();
        start();
        await("first logo", 3000, () -> state() == 0 && phase() == 0); // phase is the logo index here
        await("second logo", 5000, () -> state() == 0 && phase() == 1);
        // The second logo may not appear until at least 1900 ms after start.
        assertTrue(System.currentTimeMillis() - begin >= 1900);
        await("main menu", 10000, () -> state() == 2);
        assertEquals(1, screen()); // with More games: MG_Impl is static
        assertEquals(6, num(TournamentCanvas.class, "itemCount"));
        assertEquals(16, ((String[]) get(TournamentCanvas.class, "teamNames")).length);
    }

    @Test
    public void t2_optionsAreSavedOnOkAndRestoredOnBack() {
        mainMenu();
        choose(1);
        assertEquals(5, screen());
        press(RIGHT);          // sound on -> off
        press(DOWN);
        press(RIGHT, 2);       // difficulty 0 -> 2
        press(DOWN);
        press(LEFT);           // match length 1 -> 0
        press(FIRE);           // OK
        assertEquals(1, screen());
        byte[] saved = record();
        // The first three record bytes hold sound, difficulty and match length in that order: off
        // (0), 2 and 0.
        assertArrayEquals(new byte[] {0, 2, 0}, Arrays.copyOf(saved, 3));
        choose(1);
        press(RIGHT);          // sound on at once
        assertEquals(1, TournamentCanvas.soundOn);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(SOFT2);          // back
        assertEquals(1, screen());
        // Back restores the values saved on OK, including the sound change that took effect at
        // once, and leaves the record byte for byte as it was.
        assertEquals(0, TournamentCanvas.soundOn);
        assertEquals(2, TournamentCanvas.difficulty);
        assertEquals(0, num(TournamentCanvas.class, "speed"));
        assertArrayEquals(saved, record());
    }

    static int pageText() { // text id of the first row of the current screen
        byte[] menu = (byte[]) get(TournamentCanvas.class, "menuData");
        // findOffset(screen, 2) gives the screen's entry; byte 18 past it is the first row's text
        // id, masked so ids above 127 read as 128 to 255.
        return menu[(Integer) call(TournamentCanvas.class, "findOffset", screen(), 2) + 18] & 0xff;
    }

    /** Records, line by line, the widths of the glyph cells drawn from the menu font sheets. */
    static class Glyphs extends Graphics {
        final List<List<Integer>> lines = new ArrayList<>();
        /**
         * lastX starts at Integer.MAX_VALUE, so the first glyph always opens a new line.
         */
        int clipX, clipW, lastX = Integer.MAX_VALUE;

        public void setClip(int x, int y, int w, int h) { clipX = x; clipW = w; }

        public void drawImage(Image img, int x, int y, int anchor) {
            // Images that are not in the sprite sheets are ignored.
            if (!Arrays.asList(TournamentCanvas.sprites).contains(img)) return;
            // A clip x not past the previous one means text restarted on the left: clips at 10,
            // 16, 22 and then 10 give two lines of three and one.
            if (clipX <= lastX) lines.add(new ArrayList<>());
            lines.get(lines.size() - 1).add(clipW);
            lastX = clipX;
        }

        /**
         * No-op overrides let paintScreen run without a real drawing surface.
         */
        public void setColor(int rgb) {}
        public void setColor(int r, int g, int b) {}
        public void setGrayScale(int v) {}
        public void setFont(Font f) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void drawRect(int x, int y, int w, int h) {}
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
    }

    @Test
    public void t3_helpTopicAndAboutWithTheVersion() {
        mainMenu();
        choose(2);
        assertEquals(29, screen());
        choose(1);             // second topic
        assertEquals(30, screen());
        assertEquals(44, pageText());
        press(SOFT2);
        assertEquals(29, screen());
        press(SOFT2);
        choose(3);             // About
        assertEquals(30, screen());
        // About uses screen 30 too; only the text id 42 tells it apart from the help topic.
        assertEquals(42, pageText());
        Glyphs g = new Glyphs();
        between(() -> {
            set(TournamentCanvas.class, "redrawCounter", 1);
            TournamentCanvas.paintScreen(g, 0);
        });
        List<Integer> version = new ArrayList<>();
        // glyphData[c] gives the character's glyph index, and that glyph's width is at 256 + 6 *
        // index, so index 3 reads byte 274.
        for (char c : GameCanvas.midlet.getAppProperty("MIDlet-Version").toCharArray())
            version.add((int) TournamentCanvas.glyphData[256 + 6 * (TournamentCanvas.glyphData[c] & 0xff)]);
        // The version only has to end some painted line, so text before it on that line does not
        // matter.
        assertTrue(g.lines + " shows no " + version, g.lines.stream().anyMatch(
                l -> l.size() >= version.size() && l.subList(l.size() - version.size(), l.size()).equals(version)));
    }

    @Test
    public void t4_moreGamesShowsTheProductsOfTheProperties() {
        mainMenu();
        choose(4);
        assertEquals(33, screen());
        assertEquals(3, TournamentCanvas.qualifiedCount); // MG_PRODUCTS: tet,pro,scs
        assertArrayEquals(new byte[] {0, 1, 2}, TournamentCanvas.playerSlots);
        for (int page = 0; page < 4; page++) { // right pages through the three and wraps round
            int product = page % 3;
            assertEquals(product, num(TournamentCanvas.class, "scrollOffset"));
            // Product texts 111, 112 and 113 belong to products 0, 1 and 2; the wait allows for
            // the page text to show up after the press.
            await("product text", 2000, () -> pageText() == 111 + product);
            press(RIGHT);
        }
        press(SOFT2);
        assertEquals(1, screen());
    }

    @Test
    public void t5_exitSavesAndEndsTheMidlet() throws Exception {
        mainMenu();
        try {
            // Deleting the store means record() afterwards can only see what exit writes; a store
            // that is already missing is fine.
            RecordStore.deleteRecordStore("EURO2008");
        } catch (RecordStoreNotFoundException none) {
        }
        choose(5);
        // gameThread going null shows that the game loop has stopped.
        await("game loop end", 5000, () -> get(GameCanvas.class, "gameThread") == null);
        assertNull(MIDletBridge.getMIDletContext(GameCanvas.midlet));
        byte[] saved = record();
        // The saved record must start with the current sound, difficulty and speed, followed by 9.
        assertArrayEquals(new byte[] {(byte) TournamentCanvas.soundOn, (byte) TournamentCanvas.difficulty,
                (byte) num(TournamentCanvas.class, "speed"), 9}, Arrays.copyOf(saved, 4));
    }
}
