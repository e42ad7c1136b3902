import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Job 8: a tournament day, a restart that continues it, and abandoning it. */
public class TournamentTest extends Phone {

    @After
    public void backToMenu() { recover(); }

    @Test
    public void tournamentDayRestartContinueAndAbandon() {
        mainMenu();
        choose(0);
        choose(1);             // Tournament
        assertEquals(11, screen());
        press(RIGHT, 2);       // team 2
        press(FIRE);
        assertEquals(8, screen());
        assertEquals(0, TournamentCanvas.matchDay);
        assertHubShowsDaysPair();
        press(FIRE);           // Play
        kickOff();
        toFullTime();
        press(FIRE);           // the day's other games are played
        await("next day", 5000, () -> screen() == 8);
        assertEquals(1, TournamentCanvas.matchDay);
        byte[] fixtures = (byte[]) get(TournamentCanvas.class, "fixtures");
        byte[] points = ((byte[]) get(TournamentCanvas.class, "points")).clone();
        for (int m = 0; m < 8; m++) {
            int home = fixtures[2 + 2 * m], away = fixtures[3 + 2 * m];
            if (home != 2 && away != 2) { // simulated: never level
                assertEquals(3, points[home] + points[away]);
                assertEquals(3, Math.max(points[home], points[away]));
            }
        }
        int us = TournamentCanvas.matchStats[0], them = TournamentCanvas.matchStats[1];
        assertEquals(us > them ? 3 : us == them ? 1 : 0, points[2]);
        assertHubShowsDaysPair();

        press(SOFT2);
        press(SOFT2);
        choose(5);             // Exit
        await("exit", 5000, () -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
        // Restart as the emulator's launcher does (Common.initMIDlet): a new MIDlet in the same
        // emulator, whose memory record store lives on; the game classes stay loaded, so the
        // team is first cleared as a fresh class would have it.
        set(TournamentCanvas.class, "savedTeam", 0);
        TournamentCanvas.selectedTeam = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        mainMenu();
        choose(0);
        choose(1);
        assertEquals(2, screen()); // tournament in progress
        choose(0);             // Continue
        assertEquals(8, screen());
        assertEquals(1, TournamentCanvas.matchDay);
        assertEquals(2, TournamentCanvas.selectedTeam);
        assertArrayEquals(points, (byte[]) get(TournamentCanvas.class, "points"));

        press(SOFT2);
        choose(1);
        choose(2);             // Abandon
        assertEquals(25, screen());
        choose(0);             // Yes
        assertEquals(1, screen());
        assertEquals(-1, TournamentCanvas.matchDay);
        choose(0);
        choose(1);
        assertEquals(11, screen()); // a new tournament starts with the team pick
    }

    /** The hub's two names (draw ids 16 and 18) are team 2 and its opponent in the day's fixture. */
    private static void assertHubShowsDaysPair() {
        byte[] fixtures = (byte[]) get(TournamentCanvas.class, "fixtures");
        int round = 0;
        while (fixtures[round] < TournamentCanvas.matchDay) round += 2 * fixtures[round + 1] + 2;
        int opponent = -1;
        for (int m = round + 2; m < round + 2 + 2 * fixtures[round + 1]; m += 2) {
            if (fixtures[m] == 2) opponent = fixtures[m + 1];
            if (fixtures[m + 1] == 2) opponent = fixtures[m];
        }
        assertTrue(opponent >= 0);
        assertEquals(2, TournamentCanvas.homeTeam);
        assertEquals(opponent, num(TournamentCanvas.class, "awayTeam"));
    }
}
