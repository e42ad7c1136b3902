/*
 * Drives the emulated MIDlet through a friendly match, the pre-match choices, the in-match menu
 * and a penalty shoot-out, then checks game statics read by reflection after each run of key
 * presses. Three tests start from friendlyHub; steer watches the user's controlled player until it
 * runs the asked way. verdict paints the result screen into MenuTest's glyph recorder, so outcomes
 * are compared as glyph widths rather than pixels. The @After hook sends the game back to the main
 * menu, so a test that fails inside a match does not leave the next test stranded there.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** Jobs 5, 6, 7 and 9: friendly match, pre-match choices, in-match menu, penalties. */
public class MatchTest extends Phone {

    @After
    public void backToMenu() { recover(); }

    /** Main menu, Play, Friendly, home team 1, away team 7, OK: the pre-match hub. */
    static void friendlyHub() {
        mainMenu();
        choose(0);
        choose(0);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        // Checking for screen 8 right away makes a wrong key sequence fail here rather than in a
        // later assertion.
        assertEquals(8, screen());
    }

    /**
     * Row 0 of activePlayers is taken as the user's player; steer reads its velocity at [3] and
     * [4] and its heading at [25].
     */
    static int[] controlled() { return ((int[][]) get(GameCanvas.class, "activePlayers"))[0]; }

    /** Holds a key until the user's player heads that way ([25]) and runs with velocity signs
     *  (s, s); presses again if play took the key (a pass clears the held bits). */
    static void steer(int key, int heading, int s) {
        // Up to five one-second holds, so steer gives up after about five seconds.
        for (int tries = 0; tries < 5; tries++) {
            key(key, true);
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                int[] p = controlled();
                // Both velocity components must have sign s, so a run along one axis only (one
                // component zero) never matches.
                if (p[25] == heading && Integer.signum(p[3]) == s && Integer.signum(p[4]) == s) {
                    key(key, false);
                    return;
                }
                sleep(20);
            }
            // The key is released before the next try, so the next key(true) is a fresh press that
            // play picks up again.
            key(key, false);
        }
        fail("the user's player does not run to heading " + heading);
    }

    @Test
    public void friendlyIsPlayedToTheResult() throws Exception {
        friendlyHub();
        assertEquals(1, TournamentCanvas.homeTeam);
        assertEquals(7, num(TournamentCanvas.class, "awayTeam"));
        press(FIRE);
        kickOff();
        assertEquals(11, GameCanvas.teams[0][5]);
        assertEquals(11, GameCanvas.teams[1][5]);
        // readFully throws if the resource holds fewer than 5784 bytes.
        byte[] teams = new byte[5784];
        new DataInputStream(getClass().getResourceAsStream("/teamdata.bin")).readFully(teams);
        // Each side's three slot bytes must match the data file at 24 + 360 * team + 27 + i: home
        // team 1 reads offsets 411 to 413, away team 7 reads 2571 to 2573.
        for (int side = 0; side < 2; side++)
            for (int i = 0; i < 3; i++)
                assertEquals(teams[24 + 360 * (side == 0 ? 1 : 7) + 27 + i], TournamentCanvas.teamSlots[side][1 + i]);
        steer(RIGHT, 4, 1);
        steer(LEFT, 20, -1);
        toFullTime();
        assertEquals(1, num(GameCanvas.class, "half"));
        assertEquals(GameCanvas.teams[0][8], TournamentCanvas.matchStats[0]);
        assertEquals(GameCanvas.teams[1][8], TournamentCanvas.matchStats[1]);
        // Statistics 10 and 11 must add up to exactly 100, so 55 and 45 pass but a pair summing to
        // 99 fails.
        assertEquals(100, TournamentCanvas.matchStats[10] + TournamentCanvas.matchStats[11]);
        press(FIRE);
        mainMenu();
    }

    @Test
    public void formationTacticsAndLineUpAreTheMatchOnes() {
        friendlyHub();
        choose(2);
        press(RIGHT, 2);
        press(FIRE);
        choose(3);
        press(RIGHT);
        press(FIRE);
        choose(1);
        // The two RIGHT presses and the one RIGHT press chosen above must show in the match as
        // teams[0][1] == 2 and teams[0][2] == 1.
        assertEquals(17, screen());
        // Marks the eleventh row and then the twelfth, which swaps player 10 with bench player 11.
        press(DOWN, 10);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(SOFT2);
        assertEquals(8, screen());
        press(FIRE);
        await("match", 20000, () -> state() == 5);
        assertEquals(2, GameCanvas.teams[0][1]);
        assertEquals(1, GameCanvas.teams[0][2]);
        for (int i = 0; i < 11; i++)
            assertEquals(i == 10 ? 11 : i, GameCanvas.players[0][i][36]);
        assertEquals(10, ((byte[]) get(TournamentCanvas.class, "slotOrder"))[11]); // on the bench
        quitMatch();
    }

    @Test
    public void inMatchMenuResumesTheSameMatchAndSubstitutes() {
        friendlyHub();
        press(FIRE);
        kickOff();
        GameCanvas.timeScale = 200;
        await("minute 5", 10000, () -> num(GameCanvas.class, "minute") >= 5 && phase() == 4096);
        press(SOFT1);
        await("in-match menu", 10000, () -> state() == 3 && screen() == 22);
        // The minute and score are taken while the menu is open, so they can be compared once play
        // resumes.
        int minute = num(GameCanvas.class, "minute"), home = GameCanvas.teams[0][8], away = GameCanvas.teams[1][8];
        choose(2);
        assertEquals(18, screen());
        press(DOWN, 10);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(SOFT2);
        press(FIRE);
        await("match", 20000, () -> state() == 5);
        sleep(200);
        int now = num(GameCanvas.class, "minute");
        // Allowing at most two minutes of drift shows the clock resumed from where it stood and
        // did not keep running during the menu.
        assertTrue("clock " + minute + " -> " + now, now >= minute && now <= minute + 2);
        // Still the first half with the same score, so the menu resumed the match rather than
        // starting a new one.
        assertEquals(0, num(GameCanvas.class, "half"));
        assertEquals(home, GameCanvas.teams[0][8]);
        assertEquals(away, GameCanvas.teams[1][8]);
        assertEquals(11, GameCanvas.players[0][10][36]);
        quitMatch();
    }

    @Test
    public void penaltyShootOutEndsWithAWinner() {
        mainMenu();
        choose(0);
        choose(2);
        press(FIRE);
        await("shoot-out", 20000, () -> state() == 9);
        // Four minutes are allowed for FIRE presses covering every kick the user takes.
        long end = System.currentTimeMillis() + 240000;
        while (state() == 9 && System.currentTimeMillis() < end) press(FIRE); // the user's kicks
        await("result screen", 10000, () -> state() == 2 && screen() == 26);
        // A shoot-out must leave the two scores different.
        assertNotEquals(GameCanvas.teams[0][8], GameCanvas.teams[1][8]);
        assertEquals(GameCanvas.teams[0][8], TournamentCanvas.matchStats[0]);
        assertEquals(GameCanvas.teams[1][8], TournamentCanvas.matchStats[1]);
        // A 3:1 win at home must read like a 3:1 win away, while losing 1:3 at home must read
        // differently.
        List<Integer> won = verdict(3, 1, true);
        assertEquals(won, verdict(1, 3, false));
        assertNotEquals(won, verdict(1, 3, true));
        press(FIRE);
        mainMenu();
    }

    /** The glyph widths of the result's win/lose line at home:away, the user at home or away. */
    static List<Integer> verdict(int home, int away, boolean userAtHome) {
        MenuTest.Glyphs g = new MenuTest.Glyphs();
        between(() -> {
            int user = TournamentCanvas.selectedTeam;
            TournamentCanvas.matchStats[0] = home;
            TournamentCanvas.matchStats[1] = away;
            TournamentCanvas.selectedTeam = userAtHome ? TournamentCanvas.homeTeam : num(TournamentCanvas.class, "awayTeam");
            set(TournamentCanvas.class, "redrawCounter", 1);
            TournamentCanvas.paintScreen(g, 0);
            // selectedTeam goes back to the user's team; matchStats keeps the scores set here.
            TournamentCanvas.selectedTeam = user;
        });
        return g.lines.get(g.lines.size() - 2); // the last is the soft key's
    }
}
