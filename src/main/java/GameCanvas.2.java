import com.nokia.mid.ui.FullCanvas;

final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean running;
    private static Thread thisThread;
    private static byte[] snapshotData = {2, 74, 58, -128, 64, 1, 49, -51, -88, -78, 48, 32, -62, 48, 32, -62, 40, 0, 0};
    public static int globalState;
    private static boolean setPieceActive;
    public static int tickEnded;
    private static int pressedKeys;
    private static boolean keepShotDirection;
    private static int[] tmpPoint;
    // four bytes per player action: duration, animation, next action, flags
    private static byte[] stateTable;
    private static int shotAim;
    private static int chipShot;
    private static int[] ball;
    private static int humanTeam;
    public static int[][] teams;
    public static int[][][] players;
    private static int passReceiver;
    private static int passTarget;
    private static int lastTouchPlayer;
    // one bit per player that is currently running to a target
    private static int movingMask;
    private static int kickCooldown;
    private static int lastKickerBit;
    private static int[][] activePlayer;
    private static int sentOffPlayer;
    private static int sentOffTeam;
    private static int setPiecePlayer;
    private static int reactionTime;
    private static int shotPower;
    private static boolean passPending;
    private static int chargeTicks = 0;
    private static int aimCycle = 0;
    private static boolean fastPass = false;
    private static boolean shotPending = false;
    private static boolean crossPending = false;
    private static boolean sprintActive;
    private static boolean powerCharging;
    private static boolean passCharging;
    private static boolean ballControlled;
    private static int setPieceTimer;
    // 256-step sine table, cosine is read at +64
    private static int[] sinTable;

    /**
     * The state is stored in team[4], and team[5] is recounted as the players with status 3 or
     * more before each player gets an action. Players with status 4 ignore setPlayerAction, and
     * several cases also skip status 3.
     */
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
                    computeFormation(team);
                    for (int i = 0; i < 11; i++) {
                        if (squad[i][32] < 3) {
                            setPlayerAction(squad[i], team, 0, 0, 0);
                            // Players snap to their formation spot first, so the run below starts
                            // from there.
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
                        // The formation slots are overwritten with (13, 86), or (13, 74) for side
                        // 1, in 16.16. Every free player runs to that point before updateFormation
                        // rewrites the slots.
                        lineup[9 + (i << 1)] = 13 << 16;
                        lineup[9 + (i << 1) + 1] = y << 16;
                    }
                    int side = team[0];
                    for (int i = 0; i < 11; i++) {
                        if (squad[i][32] < 3) {
                            moveTo(squad[i], team[9 + (i << 1)], team[9 + (i << 1) + 1]);
                        }
                    }
                    updateFormation(team, humanTeam, true, false);
                    activePlayer[side] = squad[10];
                    return;
                }
            case 1:
                updateFormation(team, humanTeam, true, false);
                for (int i = 0; i < 11; i++) {
                    if (squad[i][32] < 4) {
                        setPlayerAction(squad[i], team, 0, 0, 1);
                    }
                }
                activePlayer[teamIndex] = squad[10];
                return;
            case 2:
                resetControlFlags();
                for (int i = 0; i < 11; i++) {
                    setPlayerAction(squad[i], team, 0, 0, 4);
                }
                if (humanTeam == teamIndex) {
                    setPlayerAction(squad[9], team, 0, 0, 9);
                    setPlayerAction(squad[10], team, 0, 0, 2);
                    squad[10][27] = 9;
                    squad[10][26] = 9;
                    squad[9][27] = -1;
                    squad[9][26] = -1;
                    if (humanTeam == 0) {
                        passTarget = 9;
                        passReceiver = 9;
                    }
                }
                activePlayer[teamIndex] = squad[10];
                return;
            case 3:
                {
                    int taker = setPiecePlayer;
                    int roll;
                    int targetX;
                    int targetY;
                    // A roll above 128 keeps the target at the taker. Otherwise offset = roll * 48
                    // >> 8 is 0 to 24, which puts the target at x 1..25 or 71..95 on the line y =
                    // 1 or y = 159.
                    if ((roll = random() & 0xff) > 128) {
                        targetX = squad[taker][0] >> 16;
                        targetY = squad[taker][1] >> 16;
                    } else {
                        int offset = roll * 48 >> 8;
                        // 3145728 is 48 in 16.16 and serves as the left/right split throughout.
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
                    // Subtracting the index from the timer staggers the players so they don't all
                    // finish on the same tick.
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
                computeFormation(team);
                for (int i = 0; i < 11; i++) {
                    setPlayerAction(squad[i], team, team[9 + (i << 1)], team[9 + (i << 1) + 1], 24);
                }
                break;
            case 6:
                return;
            case 7:
                releasePlayers(squad, team, false);
                setPieceActive = true;
                if (humanTeam == teamIndex) {
                    int picked = pickPlayer(teamIndex, 5);
                    int offsetX = ball[0] < 48 ? -131072 : 131072;
                    setPieceTimer = 0;
                    setPlayerAction(squad[picked], team, ball[0] + offsetX, ball[1], 14);
                    activePlayer[teamIndex] = squad[picked];
                    return;
                }
                break;
            case 8:
                updateFormation(team, humanTeam, false, false);
                for (int i = 1; i < 11; i++) {
                    setPlayerAction(squad[i], team, team[9 + (i << 1)], team[9 + (i << 1) + 1], 5);
                }
                if (humanTeam == teamIndex) {
                    setPieceTimer = 0;
                    // [24] is +1 or -1, so the target is 4 units from the ball against the
                    // player's y direction.
                    int offsetY = squad[0][24] << 18;
                    int targetY = ball[1] - offsetY;
                    setPlayerAction(squad[0], team, ball[0], targetY, 16);
                    activePlayer[teamIndex] = squad[0];
                    return;
                }
                break;
            case 9:
                releasePlayers(squad, team, false);
                setPieceActive = true;
                if (humanTeam == teamIndex) {
                    int picked = pickPlayer(teamIndex, 5);
                    setPieceTimer = 0;
                    int ballX;
                    int targetX;
                    if ((ballX = ball[0]) < 3145728) {
                        targetX = ballX - 131072;
                    } else {
                        targetX = ballX + 131072;
                    }
                    setPlayerAction(squad[picked], team, targetX, ball[1], 25);
                    activePlayer[teamIndex] = squad[picked];
                    return;
                }
                break;
            case 10:
                updateFormation(team, humanTeam, false, false);
                for (int i = 1; i < 11; i++) {
                    setPlayerAction(squad[i], team, team[9 + (i << 1)], team[9 + (i << 1) + 1], 5);
                }
                if (humanTeam == teamIndex && includeFirst) {
                    int targetY = 10;
                    if (team[6] == 0) {
                        targetY = 150;
                    }
                    setPieceTimer = 0;
                    setPlayerAction(squad[0], team, 3145728, targetY << 16, 27);
                    activePlayer[teamIndex] = squad[0];
                    return;
                }
                break;
            case 11:
                {
                    releasePlayers(squad, team, false);
                    setPieceActive = true;
                    if (humanTeam != teamIndex) {
                        // line up a four-man wall between the ball and the goal posts
                        int side = teamIndex;
                        int postA;
                        int postB;
                        // postA is the post on the ball's side of x = 48, so the wall runs from
                        // the near post toward the far one.
                        if (ball[0] < 3145728) {
                            postA = 42;
                            postB = 54;
                        } else {
                            postA = 54;
                            postB = 42;
                        }
                        int dy;
                        // dy is taken as a positive distance and is only negated after the squared
                        // distances are formed.
                        if (teams[side][6] == 0) {
                            dy = 160 - (ball[1] >> 16);
                        } else {
                            dy = ball[1] >> 16;
                        }
                        int dxA = postA - (ball[0] >> 16);
                        int dxB = postB - (ball[0] >> 16);
                        int distSqA = dxA * dxA + dy * dy;
                        int distSqB = dxB * dxB + dy * dy;
                        // The wall is only built when dy exceeds 10 and the ball is within 64
                        // units (4096 squared) of both posts.
                        if (dy > 10 && distSqA < 4096 && distSqB < 4096) {
                            int distA = sqrt(distSqA);
                            int distB = sqrt(distSqB);
                            if (distA > 0 && distB > 0) {
                                if (teams[side][6] == 1) {
                                    dy = -dy;
                                }
                                // These are points 10 units from the ball toward each post. For a
                                // ball at (48, 130) on side 0, dy is 30, dxA is -6 and dxB is 6.
                                // If sqrt gives 30, a is (-2, 10) and b is (2, 10).
                                int ax = dxA * 10 / distA;
                                int ay = dy * 10 / distA;
                                int bx = dxB * 10 / distB;
                                int by = dy * 10 / distB;
                                int wallDx = bx - ax;
                                int wallDy = by - ay;
                                int wallLength;
                                if ((wallLength = sqrt(wallDx * wallDx + wallDy * wallDy)) > 0) {
                                    // Wall players stand 3 units apart along the line from a to b.
                                    // In the example the length is 4, the step is (3, 0) in 16.16,
                                    // and the wall starts at the ball plus (-2, 10).
                                    int stepX = (wallDx * 3 << 16) / wallLength;
                                    int stepY = (wallDy * 3 << 16) / wallLength;
                                    int wallX = (ax << 16) + ball[0];
                                    int wallY = (ay << 16) + ball[1];
                                    for (int k = 0; k < 4; k++) {
                                        // Players 7 to 10 form the wall.
                                        setPlayerAction(players[side][k + 7], teams[side], wallX, wallY, 35);
                                        wallX += stepX;
                                        wallY += stepY;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    int picked = pickPlayer(teamIndex, 5);
                    setPieceTimer = 0;
                    setPlayerAction(squad[picked], team, ball[0], ball[1], 29);
                    activePlayer[teamIndex] = squad[picked];
                    return;
                }
            case 12:
                releasePlayers(squad, team, false);
                if (humanTeam == teamIndex) {
                    int picked = pickPlayer(teamIndex, 9);
                    // The offset is 2 units in 16.16, with its sign set by side.
                    int offsetY = -131072;
                    if (team[6] == 0) {
                        offsetY = -offsetY;
                    }
                    setPlayerAction(squad[picked], team, ball[0], ball[1] + offsetY, 31);
                    activePlayer[teamIndex] = squad[picked];
                    return;
                }
                break;
            case 13:
                for (int i = 10; i >= 0; i--) {
                    setPlayerAction(squad[i], team, 0, 0, 4);
                }
                if (sentOffTeam == teamIndex) {
                    // The target (-20, 80) in 16.16 lies outside x = 0, at mid-length.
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
                            // Outfield players go to (24, 80), and slot 0 goes to (16 or 48, 158)
                            // in 16.16.
                            tmpPoint[0] = 1572864;
                            tmpPoint[1] = 5242880;
                            setPlayerAction(members[i], lineup, tmpPoint[0], tmpPoint[1], 5);
                        } else {
                            if (side == humanTeam) {
                                tmpPoint[0] = 1048576;
                            } else {
                                tmpPoint[0] = 3145728;
                            }
                            tmpPoint[1] = 10354688;
                            setPosition(members[i], tmpPoint[0], tmpPoint[1]);
                            setPlayerAction(members[i], lineup, tmpPoint[0], tmpPoint[1], 4);
                            members[i][24] = -1;
                            members[i][18] = 0;
                        }
                    }
                    if (humanTeam == teamIndex) {
                        int picked = pickPlayer(teamIndex, 9);
                        initPlayer(squad[picked], team, picked);
                        squad[picked][0] = 3145728;
                        squad[picked][1] = 7864320;
                        setPlayerAction(squad[picked], team, ball[0], ball[1] - 3, 31);
                        activePlayer[teamIndex] = squad[picked];
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void resetTeamPositions(int[] team) {
        updateFormation(team, humanTeam, true, false);
        int teamIndex = team[0];
        for (int i = 0; i < 11; i++) {
            if (players[teamIndex][i][32] < 4) {
                if (teamIndex == humanTeam && i == 9) {
                    players[teamIndex][i][0] = team[9 + (i << 1)];
                    // Player 9 of the human side stands 4 units along its y direction ([24]).
                    players[teamIndex][i][1] = team[9 + (i << 1) + 1] + (4 * players[teamIndex][i][24] << 16);
                } else {
                    players[teamIndex][i][0] = team[9 + (i << 1)];
                    players[teamIndex][i][1] = team[9 + (i << 1) + 1];
                }
                setPlayerAction(players[teamIndex][i], team, 0, 0, 4);
            }
        }
        // After the reset the whole squad is counted.
        team[5] = 11;
    }

    private static void initPlayer(int[] player, int[] team, int index) {
        // Only fields 0 to 31 are cleared, so the status in [32] and the speed words in [34] and
        // [35] survive re-initialisation.
        for (int i = 0; i < 32; i++) {
            player[i] = 0;
        }
        player[12] = index;
        player[18] = team[6];
        // The bit is 2 * (10 - index) + team[0], so team 0 owns the even bits and team 1 the odd
        // bits. Index 0 of team 0 gets bit 20 and index 10 of team 1 gets bit 1, so all 22 players
        // fit in one int mask.
        player[7] = 1 << (10 - index << 1) + team[0];
        if (player[18] == 1) {
            player[24] = 1;
            return;
        }
        player[24] = -1;
    }

    private static void resetControlFlags() {
        sprintActive = false;
        passTarget = -1;
        passReceiver = -1;
        lastTouchPlayer = -1;
        shotPower = 5;
        sprintActive = false;
        passCharging = false;
        powerCharging = false;
        shotPending = false;
        chargeTicks = 0;
        fastPass = false;
        crossPending = false;
        passPending = false;
    }

    private static void setPlayerAction(int[] player, int[] team, int x, int y, int action) {
        if (player[32] == 4) {
            return;
        }
        // Team 0 never runs actions 20 or 21. They become 12, which for team 0 takes the branch
        // that halts a player not already running.
        if (team[0] == 0 && (action == 20 || action == 21)) {
            action = 12;
        }
        if (action == -1) {
            action = 4;
        }
        // Each action has four stateTable bytes. The duration is read unsigned and the other bytes
        // signed.
        int entry = action << 2;
        int slot = player[12];
        player[10] = action;
        player[17] = stateTable[entry] & 0xff;
        player[16] = stateTable[entry + 1];
        player[11] = stateTable[entry + 2];
        player[22] = 0;
        player[8] = 0;
        byte flags;
        if (((flags = stateTable[entry + 3]) & 1) != 0) {
            moveTo(player, x, y);
        }
        if ((flags & 2) != 0) {
            movingMask &= ~player[7];
        }
        if ((flags & 4) != 0) {
            team[5]++;
        }
        if ((flags & 8) != 0) {
            if (player[0] < 3145728) {
                player[25] = 8;
            } else {
                player[25] = 24;
            }
        }
        if ((flags & 0x10) != 0) {
            if (player[18] == 0) {
                player[25] = 16;
            } else {
                player[25] = 0;
            }
        }
        if ((flags & 0x20) != 0) {
            // The delay depends on difficulty through an arithmetic shift. Difficulty 0 gives 18 -
            // 4 = 14, 1 gives 18, and 2 gives 18 - (-5) = 23.
            player[22] = 18 - ((1 - Game.difficulty) * 18 >> 2);
        }
        if ((flags & 0x40) != 0) {
            player[21] = reactionTime;
        }
        if (action == 4) {
            int dx = ball[0] - player[0] >> 16;
            int dy = ball[1] - player[1] >> 16;
            int facing;
            // Within 3 units of the ball, facing falls back to the side the player plays toward
            // instead of the angle.
            if (dx * dx + dy * dy < 9) {
                if (player[18] == 0) {
                    facing = 4;
                } else {
                    facing = 0;
                }
            } else {
                int octant;
                // Adding 16 and masking 0xe0 rounds to the nearest of eight directions. Octants 3
                // to 6 face 4 and the rest face 0.
                if ((octant = (angle(dx, dy) + 16 & 0xe0) >> 5) > 2 && octant <= 6) {
                    facing = 4;
                } else {
                    facing = 0;
                }
            }
            // The shift puts facing on the same 32-step scale moveTo writes, so facing 4 becomes
            // 16.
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
            powerCharging = false;
            passCharging = false;
            sprintActive = false;
            ballControlled = false;
            if (team[0] == 0) {
                globalState &= ~0x10;
            } else {
                // The random offset ranges from -7 to 8.
                player[31] = (random() & 0xff & 0xf) - 7;
            }
            // [24] is +1 or -1, so this starts a run along the player's y direction at speed << 9.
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
                int[] opponent = activePlayer[team[0] ^ 1];
                int targetX;
                int targetY;
                // A running opponent is led by 16 ticks of its velocity; a standing one is
                // approached directly.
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
                globalState &= ~0x10;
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
                // Only the low byte is doubled, so bits 16 and up, read as shot power in shoot,
                // are absent during moveTo and come back with savedSpeed.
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
                    int[] opponent = activePlayer[team[0] ^ 1];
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
                // The aim point is the ball plus half its velocity.
                player[25] = angle(ball[0] + (ball[3] >> 1) - player[0] >> 16, ball[1] + (ball[4] >> 1) - player[1] >> 16) >> 3;
                movingMask |= player[7];
                int direction = player[25] << 3;
                if (fastPass) {
                    // A fast pass runs at full velocity for 27 ticks and a normal one at half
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
                // This is the same swap as the double-speed case: a speed of 40 becomes 60 and
                // [35] becomes 546.
                player[34] = (player[34] & 0xff) * 3 >> 1;
                player[35] = player[35] = 32768 / player[34];
                moveTo(player, x, y);
                player[34] = savedSpeed;
                player[35] = player[35] = 32768 / (savedSpeed & 0xff);
                return;
            }
            // Slot 0 is kept between 0 and 159 units along y; 10485760 is 160 in 16.16.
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
        // Status 4 is still moved here even though setPlayerAction refuses it; only values above 4
        // are frozen.
        if (player[32] <= 4) {
            int dx = x - player[0] >> 16;
            int dy = y - player[1] >> 16;
            int distance = sqrt(dx * dx + dy * dy);
            int direction = angle(dx, dy);
            // [35] holds 32768 / speed, so the tick count is distance * 128 / speed. With speed
            // 40, [35] is 819 and a 20-unit run lasts 20 * 819 >> 8 = 63 ticks.
            player[6] = distance * player[35] >> 8;
            // Velocity per tick is sine * speed / 128 in 16.16 units. Only the low byte of [34] is
            // the run speed here.
            player[3] = sinTable[direction] * (player[34] & 0xff) >> 7;
            player[4] = sinTable[direction + 64 & 0xff] * (player[34] & 0xff) >> 7;
            player[8] = (random() & 3) << 2;
            // Adding 16 and masking rounds the 256-step angle to the nearest eighth, stored in
            // 32-step units. [25] is therefore always a multiple of 4 from 0 to 28.
            player[25] = (direction + 16 & 0xe0) >> 3;
            movingMask |= player[7];
        }
    }

    /**
     * Ball velocity comes from a 256-step direction and the lift in ball[5] is cleared.
     * kickCooldown starts at 5 and the kicker's bit is kept.
     */
    private static void kickBall(int[] player, int direction, int speed) {
        ball[3] = sinTable[direction] * speed >> 7;
        ball[4] = sinTable[direction + 64 & 0xff] * speed >> 7;
        ball[5] = 0;
        kickCooldown = 5;
        lastKickerBit = player[7];
        player[14] = 0;
        ball[11] = 0;
        resetControlFlags();
        ballControlled = false;
    }

    /**
     * This always returns true. shotPower is read and reset to 5 before use. The shot is aimed
     * when either key in 0xc0000 is held.
     */
    private static boolean shoot(int[] player, int teamIndex, int spread, boolean forced) {
        int midRange = 0;
        int power = shotPower;
        shotPower = 5;
        powerCharging = false;
        int aimed = (pressedKeys & 0xc0000) != 0 ? 1 : 0;
        int distance = player[1] >> 16;
        if (teams[teamIndex][6] == 1) {
            distance = 160 - distance;
        }
        // The mid-range lift only applies to unaimed, unforced shots with distance between 30 and
        // 60. Distance is y, or 160 - y for side 1.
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
            if (!keepShotDirection) {
                base = 128 * (1 - player[18]);
            }
            if (teamIndex == 0) {
                int swing;
                // swing folds the low four bits of aimCycle into a 0..8 triangle. A swing of 0
                // becomes 12, and the cycle ends (below 3 or above 28) use 11.
                if ((swing = aimCycle & 0xf) > 8) {
                    swing = 16 - swing;
                }
                if (swing == 0) {
                    swing = 12;
                } else if (aimCycle < 3 || aimCycle > 28) {
                    swing = 11;
                }
                if (aimCycle < 15) {
                    // The arithmetic shift makes swing 8 give -15 and +15, while swing 3 gives -6
                    // and +5.
                    shotAim = -(swing * 15) >> 3;
                } else {
                    shotAim = swing * 15 >> 3;
                }
            }
            // Positive aims below 55 grow by half and everything else shrinks to two thirds: 30
            // becomes 45, and -15 becomes -10.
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
            // Beyond 90 units along y the shot is wide. It flies along the side's direction at
            // power byte + 50 with power zeroed and ball[5] set to 90000.
            wide = dy >= -90 && dy <= 90 ? 0 : 1;
            int goalAngle;
            int deviation;
            if ((deviation = (goalAngle = angle(aimX, dy)) - (player[25] << 3)) < 0) {
                deviation = -deviation;
            }
            // The difference is wrapped to 0..128 of the 256-step circle. More than 96 off the
            // facing also shoots straight along the side.
            if (deviation > 128) {
                deviation = 256 - deviation;
            }
            if (wide != 0 || deviation > 96) {
                goalAngle = 128 * (1 - player[18]);
            }
            // The power byte 0..255 maps inaccuracy from 64 down to 33.
            int inaccuracy = 64 - ((player[34] >> 16 & 0xff) >> 3);
            // Two random 0..127 values make a triangular spread. With inaccuracy 40 the offset
            // runs from +20 to -19, about +1 in the middle.
            direction = goalAngle + ((inaccuracy >> 1) - (((random() & 0x7f) + (random() & 0x7f)) * inaccuracy >> 8)) & 0xff;
        }
        if (wide != 0) {
            power = 0;
        } else {
            // This counts every shot that isn't wide.
            Game.matchStats[teamIndex + 2]++;
        }
        if (wide != 0) {
            kickBall(player, direction, (player[34] >> 16 & 0xff) + 50);
        } else if (aimed == 0 && midRange == 0) {
            kickBall(player, direction, player[34] >> 16 & 0xff);
        } else {
            // Speed is power byte * power / 35 + 1. With byte 100 and power 35 the factor is 32768
            // and the speed is 101; the default power 5 gives about a seventh.
            kickBall(player, direction, ((player[34] >> 16 & 0xff) * ((power << 16) / 70) >> 15) + 1);
        }
        // 131072 is 2 units. A low ball gets a base lift of 69632, which is 1.0625 in 16.16.
        if (ball[2] < 131072) {
            ball[5] = 69632;
        }
        if (aimed != 0) {
            if (chipShot != 0) {
                ball[5] = 86016 + (power << 8);
            }
            if ((random() & 0xff) < 153 && power > 52) {
                // With a 153/256 chance, a power above 52 adds (power + 8192) << 3, so power 60
                // adds 66016.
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
}
