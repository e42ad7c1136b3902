/*
 * Runs TournamentCanvas's private logic directly inside between, so no frame runs while fixtures,
 * tables and record bytes are set up and read. day builds a fresh fixture set with a finished user
 * result, and playDay confirms the statistics screen through handleCommand, which moves the
 * tournament on by a day. The tests then read points, goals, fixtures, matchDay and nextScreen by
 * reflection. The last test writes the record with saveRecord, checks each byte range, then reads
 * it back through a new TournamentCanvas.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the tournament and the record, run between two frames of the main menu. */
public class TournamentRulesTest extends Phone {

    /**
     * The main menu is reached once for the whole class, and no test here leaves it.
     */
    @BeforeClass
    public static void menu() { mainMenu(); }

    static byte[] bytes(String name) { return (byte[]) get(TournamentCanvas.class, name); }

    static final int[] GROUPS = (int[]) get(TournamentCanvas.class, "permutation"); // group g: 4g..4g+3

    /** Fresh fixtures on {@code day}: the user's team plays at home with the result us:them. */
    static void day(int day, int user, int us, int them) {
        call(TournamentCanvas.class, "loadFixtures", false);
        TournamentCanvas.matchDay = day;
        TournamentCanvas.gameMode = 2;
        TournamentCanvas.selectedTeam = user;
        TournamentCanvas.matchStats[0] = us;
        TournamentCanvas.matchStats[1] = them;
        // The score goes into both matchStats and teams, which the match code keeps equal at full
        // time.
        GameCanvas.teams[0][8] = us;
        GameCanvas.teams[1][8] = them;
        // 7 is the loadReason that periodEnd returns for a finished match in MatchRulesTest.
        GameCanvas.loadReason = 7;
    }

    static void playDay() { call(TournamentCanvas.class, "handleCommand", 21, 3); } // statistics confirmed

    @Test
    public void tableRanksByPointsThenGoalDifference() {
        between(() -> {
            byte[] points = bytes("points"), goalsFor = bytes("goalsFor"), goalsAgainst = bytes("goalsAgainst");
            int[] table = (int[]) get(TournamentCanvas.class, "lineupBuffer");
            // Goal difference here works out as for plus the stored against value: 0, -5, 2 and 0.
            // Team 1 leads on 6 points, and team 2 leads the three teams on 3 points.
            byte[][] teams = {{3, 1, -1}, {6, 0, -5}, {3, 4, -2}, {3, 2, -2}}; // points, for, against
            for (int t = 0; t < 4; t++) {
                points[t] = teams[t][0];
                goalsFor[t] = teams[t][1];
                goalsAgainst[t] = teams[t][2];
                table[t] = t;
            }
            call(TournamentCanvas.class, "sortLineup");
            assertArrayEquals(new int[] {1, 2, 0, 3}, table); // 0 and 3 level on both: order kept
        });
    }

    @Test
    public void quarterFinalsPairGroupWinnersWithRunnersUp() {
        between(() -> {
            day(2, GROUPS[0], 0, 0);
            byte[] points = bytes("points");
            // Group positions get 12, 8, 4 and 0 points, so GROUPS[5], second in group 1, gets 8.
            // Gaps of 4 are bigger than the 3 a day-2 win adds.
            for (int t = 0; t < 16; t++) points[GROUPS[t]] = (byte) (12 - 4 * (t % 4)); // day 2 can't reorder
            playDay();
            // Group 0's winner meets group 1's runner-up and group 1's winner meets group 0's
            // runner-up; groups 2 and 3 are paired the same way.
            int[] qf = {GROUPS[0], GROUPS[5], GROUPS[4], GROUPS[1], GROUPS[8], GROUPS[13], GROUPS[12], GROUPS[9]};
            byte[] fixtures = bytes("fixtures");
            for (int i = 0; i < 8; i++) assertEquals("slot " + i, qf[i], fixtures[56 + i]);
            assertEquals(3, TournamentCanvas.matchDay);
        });
    }

    @Test
    public void knockoutWinnersGoThroughTheLoserIsOut() {
        between(() -> {
            // On day 3 the user's team 0 wins its quarter-final 2:1.
            day(3, 0, 2, 1);
            byte[] fixtures = bytes("fixtures");
            for (int i = 0; i < 8; i++) fixtures[56 + i] = (byte) i; // quarter-finals 0-1, 2-3, 4-5, 6-7
            playDay();
            assertEquals(4, TournamentCanvas.matchDay);
            assertEquals(0, fixtures[66]);
            // Semi-final slots 66 to 69 hold one team from each quarter-final pair i, either 2i or
            // 2i + 1; slot 66 must be the user's team 0.
            for (int i = 1; i < 4; i++) assertEquals(2 * i, fixtures[66 + i] & ~1);
            // 8 is the pre-match hub screen that friendlyHub reaches.
            assertEquals(8, num(TournamentCanvas.class, "nextScreen"));

            int rival = fixtures[67];
            // Both score stores are rewritten so the user loses the semi-final 0:1.
            TournamentCanvas.matchStats[0] = GameCanvas.teams[0][8] = 0; // semi-final lost 0:1
            playDay();
            assertEquals(rival, fixtures[72]);
            // Once the user is out, matchDay becomes -1 and the opponent goes through to final
            // slot 72.
            assertEquals(-1, TournamentCanvas.matchDay);
            assertEquals(15, num(TournamentCanvas.class, "nextScreen"));
            assertEquals(2, num(TournamentCanvas.class, "pick")); // stage reached: semi-final

            // Day 5 is the final: the user's team 9, in slots 72 and 73 against team 3, wins 1:0
            // and must appear as champion in slot 76.
            day(5, 9, 1, 0);
            fixtures = bytes("fixtures");
            fixtures[72] = 9;
            fixtures[73] = 3;
            playDay();
            assertEquals(9, fixtures[76]);
            assertEquals(14, num(TournamentCanvas.class, "nextScreen")); // champions
        });
    }

    @Test
    public void simulatedMatchesUseBothTeamsRatings() {
        between(() -> {
            day(0, GROUPS[0], 0, 0);
            // A copy of teamData is kept so the real ratings can be put back after the day is
            // played.
            byte[] data = bytes("teamData"), kept = data.clone(), fixtures = bytes("fixtures");
            // Home ratings alone let nobody reach the goal: each match would end 1:0 or 0:1 by
            // the tie-break. Strong away ratings make goals in nearly every attack sequence.
            for (int m = 1; m < 8; m++) {
                for (int side = 0; side < 2; side++) {
                    // Match m's teams sit at fixtures 2 + 2m and 3 + 2m; starting m at 1 leaves
                    // out match 0, the user's.
                    int team = fixtures[2 + 2 * m + side];
                    // The five zone ratings start 22 bytes into a team's 360-byte block, which
                    // begins after the first 24 bytes: away teams get 60 in every zone, home teams
                    // 30 in zone 1 and 1 elsewhere.
                    for (int zone = 0; zone < 5; zone++)
                        data[24 + 360 * team + 22 + zone] = (byte) (side == 1 ? 60 : zone == 1 ? 30 : 1);
                }
            }
            playDay();
            System.arraycopy(kept, 0, data, 0, data.length);
            int goals = 0;
            for (int m = 1; m < 8; m++)
                goals += bytes("goalsFor")[fixtures[2 + 2 * m]] + bytes("goalsFor")[fixtures[3 + 2 * m]];
            // More than 7 goals across seven matches beats the one goal per match that home
            // ratings alone would give.
            assertTrue("goals " + goals, goals > 7);
        });
    }

    @Test
    public void recordLayoutSurvivesSaveAndLoad() {
        byte[] order = new byte[16], against = new byte[16], scored = new byte[16], points = new byte[16];
        // Each array gets its own pattern, so a range saved to the wrong place fails its
        // comparison.
        for (int i = 0; i < 16; i++) {
            order[i] = (byte) (15 - i);
            against[i] = (byte) -i;
            scored[i] = (byte) (2 * i);
            points[i] = (byte) (i % 7);
        }
        byte[][] fixtures = new byte[1][];
        between(() -> {
            TournamentCanvas.soundOn = 0;
            TournamentCanvas.difficulty = 2;
            set(TournamentCanvas.class, "speed", 0);
            TournamentCanvas.matchDay = 4;
            set(TournamentCanvas.class, "savedTeam", 0x01020309);
            System.arraycopy(order, 0, bytes("slotOrder"), 0, 16);
            System.arraycopy(against, 0, bytes("goalsAgainst"), 0, 16);
            System.arraycopy(scored, 0, bytes("goalsFor"), 0, 16);
            System.arraycopy(points, 0, bytes("points"), 0, 16);
            bytes("fixtures")[64] = 11;
            fixtures[0] = bytes("fixtures").clone();
            TournamentCanvas.saveRecord();
        });
        byte[] r = record();
        // The record has a fixed size of 1024 bytes, whatever it holds.
        assertEquals(1024, r.length);
        // savedTeam 0x01020309 is stored high byte first, as bytes 1, 2, 3 and 9 after sound 0,
        // difficulty 2, speed 0, 14 and 0.
        assertArrayEquals(new byte[] {0, 2, 0, 14, 0, 1, 2, 3, 9}, Arrays.copyOf(r, 9));
        assertArrayEquals(order, Arrays.copyOfRange(r, 9, 25));
        assertArrayEquals(against, Arrays.copyOfRange(r, 25, 41));
        assertArrayEquals(scored, Arrays.copyOfRange(r, 41, 57));
        assertArrayEquals(points, Arrays.copyOfRange(r, 57, 73));
        // The 78 fixture bytes fill 73 to 150, and everything from 151 to the end must be zero.
        assertArrayEquals(fixtures[0], Arrays.copyOfRange(r, 73, 151));
        assertArrayEquals(new byte[873], Arrays.copyOfRange(r, 151, 1024));
        between(() -> {
            // Every stored value is changed first, so the checks below pass only if loading
            // restores them.
            TournamentCanvas.soundOn = TournamentCanvas.difficulty = TournamentCanvas.matchDay = 1;
            set(TournamentCanvas.class, "savedTeam", 0);
            new TournamentCanvas(canvas()); // what a start does: defaults, then the record
            assertEquals(0, TournamentCanvas.soundOn);
            assertEquals(2, TournamentCanvas.difficulty);
            // difficultyBonus is set nowhere above, so loading must compute 20 from difficulty 2.
            assertEquals(20, num(TournamentCanvas.class, "difficultyBonus"));
            assertEquals(0, num(TournamentCanvas.class, "speed"));
            assertEquals(4, TournamentCanvas.matchDay);
            assertEquals(0x01020309, num(TournamentCanvas.class, "savedTeam"));
            assertArrayEquals(order, bytes("slotOrder"));
            assertArrayEquals(against, bytes("goalsAgainst"));
            assertArrayEquals(scored, bytes("goalsFor"));
            assertArrayEquals(points, bytes("points"));
            assertArrayEquals(fixtures[0], bytes("fixtures"));
        });
    }
}
