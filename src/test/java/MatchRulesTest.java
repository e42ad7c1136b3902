import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules of a running friendly, set up between two frames: goals at the posts and bar, the keeper
 * away from the ball, out of play and its restart, the clock ending a period and the match (last:
 * it ends the match).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest extends Phone {

    static int[] ball() { return (int[]) get(GameCanvas.class, "ball"); }

    @BeforeClass
    public static void friendly() {
        mainMenu();
        choose(0);
        choose(0);
        press(FIRE);
        press(FIRE);
        kickOff();
        GameCanvas.timeScale = 1 << 30; // the clock stands still
    }

    @Test
    public void goalOnlyBetweenThePostsAndUnderTheBar() {
        int[][] cases = { // edge (1 side line, 2 past y 0, 3 past y 160), x px, height, goal
            {2, 55, 0, 1}, {2, 41, 0, 1}, {2, 56, 0, 0}, {2, 40, 0, 0},
            {2, 48, 393215, 1}, {2, 48, 393216, 0}, {3, 48, 0, 1}, {1, 48, 0, 0}};
        between(() -> {
            for (int[] c : cases) {
                set(GameCanvas.class, "matchPhase", 4096);
                ball()[0] = c[1] << 16;
                ball()[2] = c[2];
                int side = GameCanvas.teams[0][6] ^ (c[0] == 3 ? 1 : 0);
                int goals = GameCanvas.teams[side][8], other = GameCanvas.teams[side ^ 1][8];
                call(GameCanvas.class, "ballOutOfPlay", c[0]);
                String at = "edge " + c[0] + " x " + c[1] + " z " + c[2];
                assertEquals(at, goals + c[3], GameCanvas.teams[side][8]);
                assertEquals(at, GameCanvas.teams[side][8], TournamentCanvas.matchStats[side]);
                assertEquals(at, other, GameCanvas.teams[side ^ 1][8]);
                assertEquals(at, c[3] == 1 ? 64 : 32, phase());
            }
        });
    }

    /** The ball goes out at (x, y) px over {@code edge} after {@code last} had it; returns the restart. */
    static int restart(int edge, int x, int y, int last) {
        between(() -> {
            call(GameCanvas.class, "resetBall");
            int[] b = ball();
            b[0] = x << 16;
            b[1] = y << 16;
            b[2] = b[3] = b[4] = b[5] = 0;
            set(GameCanvas.class, "activeSide", last);
            set(GameCanvas.class, "matchPhase", 4096);
            call(GameCanvas.class, "ballOutOfPlay", edge);
        });
        await("restart", 5000, () -> phase() != 32);
        return phase();
    }

    @Test
    public void outOfPlayRestartsWithThrowInGoalKickOrCorner() {
        assertEquals(16384, restart(1, -3, 60, 0)); // side line: throw-in to the other side
        assertEquals(1, num(GameCanvas.class, "activeSide"));
        int keeper = GameCanvas.teams[0][6]; // the side defending the line past y 160
        assertEquals(32768, restart(3, 70, 163, keeper ^ 1)); // attackers last: goal kick
        assertEquals(keeper, num(GameCanvas.class, "activeSide"));
        assertEquals(153, ball()[1] >> 16);
        assertEquals(65536, restart(3, 70, 163, keeper)); // defenders last: corner
        assertEquals(keeper ^ 1, num(GameCanvas.class, "activeSide"));
        assertEquals(94, ball()[0] >> 16);
        assertEquals(159, ball()[1] >> 16);
    }

    @Test
    public void keeperAwayFromTheBallStandsReadyInItsOwnTeam() {
        Graphics g = Image.createImage(128, 128).getGraphics();
        between(() -> {
            set(GameCanvas.class, "matchPhase", 4096);
            int side = ball()[13], other = side ^ 1;
            int[] keeper = GameCanvas.players[other][0];
            keeper[10] = 0;
            int ready = GameCanvas.teams[side][5], otherReady = GameCanvas.teams[other][5];
            canvas().paint(g);
            assertEquals(4, keeper[10]);
            assertEquals(otherReady + 1, GameCanvas.teams[other][5]);
            assertEquals(ready, GameCanvas.teams[side][5]);
        });
    }

    /** Paints one frame of the match with the period at {@code minute} and the ball at y. */
    static void frame(Graphics g, int minute, int y) {
        set(GameCanvas.class, "matchPhase", 4096);
        set(GameCanvas.class, "activeSide", 0);
        call(GameCanvas.class, "resetBall");
        int[] b = ball();
        b[3] = b[4] = b[5] = 0;
        b[0] = 10 << 16;
        b[1] = y << 16;
        set(GameCanvas.class, "clockOffset", (int) System.currentTimeMillis() - minute * 60000 - 100);
        canvas().paint(g);
    }

    /** Paints the last frame of a period's end banner in the given period, level or not. */
    static int periodEnd(Graphics g, int half, int extraTime, int mode, int day, boolean level) {
        set(GameCanvas.class, "menuState", 5);
        set(GameCanvas.class, "matchPhase", 16);
        set(GameCanvas.class, "lastTickMillis", 0);
        set(GameCanvas.class, "half", half);
        set(GameCanvas.class, "extraTime", extraTime);
        set(GameCanvas.class, "mode", mode);
        TournamentCanvas.matchDay = day;
        GameCanvas.teams[0][8] = 1;
        GameCanvas.teams[1][8] = level ? 1 : 0;
        canvas().paint(g);
        return GameCanvas.loadReason;
    }

    @Test
    public void theClockEndsThePeriodThenTheMatch() {
        Graphics g = Image.createImage(128, 128).getGraphics();
        between(() -> {
            GameCanvas.timeScale = 60000;
            set(GameCanvas.class, "currentDir", (byte) 1);
            frame(g, 44, 80);
            assertEquals(44, num(GameCanvas.class, "minute"));
            assertEquals(4096, phase());
            frame(g, 45, 130); // the side on the ball is near the goal
            assertEquals(4096, phase());
            frame(g, 45, 80);
            assertEquals(45, num(GameCanvas.class, "minute"));
            assertEquals(16, phase());
            assertEquals(6, periodEnd(g, 0, 0, 1, -1, false));  // half time: interval
            assertEquals(1, state());
            assertEquals(7, periodEnd(g, 1, 0, 1, -1, true));   // full time, level or not
            assertEquals(1, TournamentCanvas.matchStats[1]);
            assertEquals(6, periodEnd(g, 1, 0, 2, 3, true));    // level knockout: extra time
            assertEquals(7, periodEnd(g, 1, 0, 2, 3, false));
            periodEnd(g, 1, 1, 2, 3, true);                     // still level: penalties
            assertTrue((Boolean) get(GameCanvas.class, "shootOut"));
            assertEquals(2048, phase());
            TournamentCanvas.matchDay = -1;
        });
    }
}
