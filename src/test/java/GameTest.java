/*
 * Plays one campaign through the emulator's keys and checks the game's fields, many of them
 * private and read by reflection through Harness. The route runs from the team pick through level
 * 1, the shop, a tier-up screen with a revive, the boss, the outro and name entry, and ends with
 * three short fresh games. Tests run in name order on one MIDlet. Tests a to h share one session,
 * so each starts where the last one stopped, while i, j and k each begin a new game. Screen and
 * state ids are compared as raw ints, and a failure early on leaves the later tests in the wrong
 * place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A campaign played through with keys, one job a test, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Set once in start and shared by every test, because surefire gives each test class one JVM
     * and one MIDlet.
     */
    static GameCanvas2 game;

    @BeforeClass
    public static void start() throws Exception {
        // Starts the headless emulator and waits up to 20 s for the canvas to run in state 0;
        // toMainMenu then runs through states 2 and 5 to the main menu, state 3.
        game = Harness.start("midlet.jad");
        Harness.toMainMenu();
    }

    /**
     * Thirty seconds leaves room for level loads and fights; on timeout Harness.waitFor throws an
     * AssertionError.
     */
    static void waitFor(Harness.Check check) throws Exception {
        Harness.waitFor(check, 30000);
    }

    @Test
    public void a_characterPicksArePaidAndUndone() throws Exception {
        Harness.choose("New game");
        Harness.choose("Start new game");
        // An empty slot is there in a fresh JVM, because Harness starts the emulator with an
        // in-memory record store.
        Harness.choose("Empty slot");
        // Screen 8 is the team pick, where playerPick and partnerPick start at -1 and FIRE picks.
        Harness.waitScreen(8, 20000);
        Harness.pressUntil(Harness.FIRE, "playerPick", 0);
        // The player's pick costs 2750 of the 6000 budget, which leaves 3250.
        assertEquals(6000 - 2750, Harness.session().goldBudget);
        Harness.pressUntil(Harness.FIRE, "partnerPick", 1);
        // The partner's pick takes 3000 more: 3250 - 3000 = 250.
        assertEquals(250, Harness.session().goldBudget);
        // The right soft key undoes one pick at a time, the partner's first, and sets each back to
        // -1; both prices are refunded to 6000.
        Harness.pressUntil(Harness.RIGHT_SOFT, "partnerPick", -1);
        Harness.pressUntil(Harness.RIGHT_SOFT, "playerPick", -1);
        assertEquals(6000, Harness.session().goldBudget);
        // With nothing left to undo, the right soft key leaves the pick: the session becomes null
        // and the menu (state 3) shows New game on top.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitState(3, 10000);
        assertNull(Harness.session());
        assertEquals("New game", ((String[]) Harness.get(game, "currentMenu"))[0]);
    }

    @Test
    public void b_levelStartsWithTitleReadyAndEntry() throws Exception {
        // pickTeam takes the first slot row and confirms the overwrite prompt if one appears, so
        // it works whether or not test a left a save there.
        Harness.pickTeam();
        final Vector seen = new Vector();
        final Vector messages = new Vector();
        Harness.press(Harness.FIRE);
        // Runs every 20 ms and records each new screen id once, with the message shown at that
        // moment, so a short screen is caught if it lasts past one poll.
        waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                CampaignScreen s = Harness.session();
                Integer id = new Integer(s.screenId);
                if (!seen.contains(id)) {
                    seen.add(id);
                    messages.add(Harness.get(s, "message"));
                }
                // Play has begun once the screen is 5 and the player's battler state is 0, the
                // same test that waitPlay uses.
                return s.screenId == 5 && s.playerBattler.state == 0;
            }
        });
        // The level title (screen 1) must come before get ready (screen 3), and both before play
        // (screen 5).
        assertTrue(seen.toString(), seen.indexOf(new Integer(1)) < seen.indexOf(new Integer(3))
                && seen.indexOf(new Integer(3)) < seen.indexOf(new Integer(5)));
        assertEquals("Level 1", messages.get(seen.indexOf(new Integer(1))));
        assertEquals("Get ready", messages.get(seen.indexOf(new Integer(3))));
        // Picks 0 and 1 give battler types 500 and 501.
        assertEquals(500, Harness.session().playerBattler.type);
        assertEquals(501, Harness.session().partnerBattler.type);
    }

    @Test
    public void c_playerMovesShootsAndUsesSpecials() throws Exception {
        CampaignScreen s = Harness.session();
        Battler player = s.playerBattler;
        Battler partner = s.partnerBattler;
        // Holding a direction for 600 ms is enough to change the tile; dir reads 2 after moving
        // right and 6 after moving left.
        int x = player.tileX;
        Harness.hold(Harness.RIGHT, 600);
        assertTrue(player.tileX > x);
        assertEquals(2, player.dir);
        x = player.tileX;
        Harness.hold(Harness.LEFT, 600);
        assertTrue(player.tileX < x);
        assertEquals(6, player.dir);
        Harness.hold(Harness.FIRE, 600);
        assertTrue(player.shots > 0);
        // Waits before the special keys so that they are not pressed straight after the fire hold.
        Thread.sleep(600);
        // ZERO uses the player's special and POUND the partner's; each battler is left with 2
        // charges, and one node is left on the level.
        Harness.press(Harness.ZERO);
        assertEquals(2, player.charges);
        Harness.press(Harness.POUND);
        assertEquals(2, partner.charges);
        assertEquals(1, s.nodeCount);
    }

    @Test
    public void d_pickupsAndTheNodeOnTheWayToTheExit() throws Exception {
        CampaignScreen s = Harness.session();
        Battler player = s.playerBattler;
        // walkToExit goes down-right to the bottom wall and then right to the exit, tries again
        // after a death up to three times, and ends on the summary (screen 7).
        Harness.walkToExit();
        // The pickups on that route give at least 50 points, and the node from test c is gone by
        // the time the exit is reached.
        assertTrue(player.score >= 50);
        assertEquals(0, s.nodeCount);
    }

    @Test
    public void e_levelCompleteShowsTheSummaryThenTheNextLevel() throws Exception {
        CampaignScreen s = Harness.session();
        // A level-complete summary does not wait for input, unlike the game-over summary in test
        // k.
        assertFalse(((Boolean) Harness.get(s, "waitingForInput")).booleanValue());
        // The press is repeated because a press made while a screen starts is dropped.
        Harness.pressToLeave(Harness.LEFT_SOFT);
        Harness.waitPlay();
        // levelIndex counts from 0, so 1 is the second level; the shot count starts again at 0.
        assertEquals(1, s.levelIndex);
        assertEquals(0, s.playerBattler.shots);
        final Battler partner = s.partnerBattler;
        final int x = partner.tileX, y = partner.tileY;
        // '9' moves down-right, as in walkToExit; the partner's tile must then change, so the
        // partner moves on the new level too.
        Harness.hold('9', 1500);
        waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return partner.tileX != x || partner.tileY != y;
            }
        });
    }

    @Test
    public void f_shopSellsWhatTheGoldPays() throws Exception {
        CampaignScreen s = Harness.session();
        Harness.walkToExit();
        Harness.pressToLeave(Harness.LEFT_SOFT);
        // After the second level comes the shop (screen 11), whose title is strings[49].
        Harness.waitScreen(11, 20000);
        assertEquals("Shop", Main.strings[49]);
        Battler player = s.playerBattler;
        assertTrue(player.gold >= 325);
        int gold = player.gold;
        int charges = player.charges;
        // Row 1 sells one charge for 325 gold, so the player needs at least that much.
        Harness.pressUntil(Harness.UP, "cursorIndex", 1);
        Harness.press(Harness.FIRE);
        assertEquals(charges + 1, player.charges);
        assertEquals(gold - 325, player.gold);
        // Row 2 cannot be bought now: canBuy is false, and FIRE there leaves the gold as it was.
        Harness.press(Harness.DOWN);
        assertFalse(((Boolean) Harness.get(s, "canBuy")).booleanValue());
        Harness.press(Harness.FIRE);
        assertEquals(gold - 325, player.gold);
        // FIRE on row 3 first selects the partner as selectedBattler; the second FIRE on row 3
        // leaves the shop for the third level (index 2).
        Harness.pressUntil(Harness.DOWN, "cursorIndex", 3);
        Harness.press(Harness.FIRE);
        assertTrue(Harness.get(s, "selectedBattler") == s.partnerBattler);
        Harness.pressUntil(Harness.DOWN, "cursorIndex", 3);
        Harness.press(Harness.FIRE);
        Harness.waitPlay();
        assertEquals(2, s.levelIndex);
    }

    @Test
    public void g_tierUpThenThePartnerIsRevivedFor400Gold() throws Exception {
        CampaignScreen s = Harness.session();
        // Setting lives to -1 marks the partner as fallen, which brings up the revive offer after
        // the level.
        s.partnerBattler.lives = -1;
        Harness.walkToExit();
        Harness.pressToLeave(Harness.LEFT_SOFT);
        // This time screen 12 follows the level instead of the shop: the player's tier rises to 1
        // with 60 max hp, and the first message line opens strings[56].
        Harness.waitScreen(12, 20000);
        assertEquals(1, s.playerBattler.levelIdx);
        assertEquals(60, s.playerBattler.maxHp);
        assertTrue(Main.strings[56].startsWith(((String[]) Harness.get(s, "messageLines"))[0]));
        Harness.press(Harness.FIRE);
        assertTrue(((String[]) Harness.get(s, "messageLines"))[0].startsWith("Ada has fallen. Pay 400 gold"));
        // The two battlers' gold is added together, so the check is that 400 leaves the team's
        // gold as a whole.
        int gold = s.playerBattler.gold + s.partnerBattler.gold;
        Harness.press(Harness.FIRE);
        // Paying brings the partner's lives back from -1 to 0, and the message changes to the
        // return line.
        assertEquals(0, s.partnerBattler.lives);
        assertEquals(gold - 400, s.playerBattler.gold + s.partnerBattler.gold);
        assertTrue(((String[]) Harness.get(s, "messageLines"))[0].startsWith("Ada is back"));
        Harness.press(Harness.FIRE);
        Harness.waitPlay();
        // Index 3 is the fourth level, where the boss is.
        assertEquals(3, s.levelIndex);
    }

    @Test
    public void h_bossDeathBringsTheOutroThenNameEntry() throws Exception {
        final CampaignScreen s = Harness.session();
        assertEquals(1, s.playerBattler.levelIdx);
        final Battler player = s.playerBattler;
        // Up to 40 rounds: if the player is left of x 150, as at the start or after a respawn, it
        // walks down to y 156 and right to x 224 onto the boss's line, then fires for 2 s. Each
        // walk ends early on death, so the next round starts again from the respawn.
        for (int i = 0; i < 40 && !s.outroActive; i++) {
            if (player.tileX < 150) {
                // onto the boss's line, left of it
                Harness.waitPlay();
                Harness.holdUntil(Harness.DOWN, new Harness.Check() {
                    public boolean done() throws Exception {
                        return player.tileY >= 156 || player.dead;
                    }
                });
                Harness.holdUntil(Harness.RIGHT, new Harness.Check() {
                    public boolean done() throws Exception {
                        return player.tileX >= 224 || player.dead;
                    }
                });
            }
            Harness.hold(Harness.FIRE, 2000);
        }
        // The boss's death brings screen 7 with outroActive set; the outro lines are read only
        // once they exist and loading has ended.
        Harness.waitScreen(7, 20000);
        assertTrue(s.outroActive);
        waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return Harness.get(s, "outroLines") != null && !game.loading;
            }
        });
        // Only the first ten characters of the outro are compared with strings[42].
        assertEquals(Main.strings[42].substring(0, 10), ((String[]) Harness.get(s, "outroLines"))[0].substring(0, 10));
        // Each left soft press moves the outro on, up to 20 presses, until outroActive clears.
        for (int i = 0; i < 20 && s.outroActive; i++) {
            Harness.press(Harness.LEFT_SOFT);
        }
        assertFalse(s.outroActive);
        // More left soft presses lead on from the summary to state 7, the name entry.
        Harness.pressUntilState(Harness.LEFT_SOFT, 7);
        // Each poll presses UP and then reads nameChars, until they spell OILOT or 10 s run out.
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                Harness.press(Harness.UP);
                return "OILOT".equals(new String((char[]) Harness.get(game, "nameChars")));
            }
        }, 10000);
        // FIRE stores the name; the local score table then opens in state 3 with OILOT ranked
        // first and a default AAA entry scoring 0 second.
        Harness.press(Harness.FIRE);
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return game.state == 3 && "Local scores".equals(Harness.get(game, "titleText"))
                        && !((Boolean) Harness.get(game, "entering")).booleanValue();
            }
        }, 10000);
        String[] table = (String[]) Harness.get(game, "wrappedLines");
        assertTrue(table[0], table[0].startsWith("1. OILOT: "));
        assertEquals("2. AAA: 0", table[1]);
        // The right soft key goes from the table back to the main menu.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return "Main menu".equals(Harness.get(game, "titleText"));
            }
        }, 10000);
    }

    @Test
    public void i_inGameMenuHelpResumeAndLeave() throws Exception {
        // newGame picks the team, presses FIRE until screen 8 ends, and waits for play on level 1.
        CampaignScreen s = Harness.newGame();
        // In play the left soft key opens the in-game menu, state 3, with three rows.
        Harness.pressUntilState(Harness.LEFT_SOFT, 3);
        assertEquals(Arrays.asList("Help", "Options", "Leave game"), Arrays.asList((String[]) Harness.get(game, "currentMenu")));
        Harness.choose("Help");
        Harness.choose("Controls");
        // Three steps back: out of Controls, out of Help, and out of the in-game menu into play
        // (state 4), where the session must be the same object.
        Harness.back();
        Harness.back();
        Harness.back();
        Harness.waitState(4, 10000);
        assertTrue(s == Harness.session());
        // leaveGame confirms the quit and waits for the main menu with no session.
        Harness.leaveGame();
    }

    @Test
    public void j_deathCostsALifeAndRespawns() throws Exception {
        final CampaignScreen s = Harness.newGame();
        final Battler player = s.playerBattler;
        // With 1 hp, one hit kills the player; wanderUntil stays near the spawner's grunts until
        // lives reads 1.
        player.hp = 1;
        Harness.wanderUntil(new Harness.Check() {
            public boolean done() throws Exception {
                return player.lives == 1;
            }
        });
        Harness.waitPlay();
        // After the respawn the player has more than 1 hp and stands at tile 80, 80.
        assertTrue(player.hp > 1);
        assertEquals(80, player.tileX);
        assertEquals(80, player.tileY);
    }

    @Test
    public void k_gameOverShowsTheCaptionAndTheSummary() throws Exception {
        // Ends the game that test j left running.
        Harness.leaveGame();
        final CampaignScreen s = Harness.newGame();
        final Battler player = s.playerBattler;
        // With no lives left and 1 hp, the next death ends the game.
        player.lives = 0;
        player.hp = 1;
        final Object[] caption = {null};
        Harness.wanderUntil(new Harness.Check() {
            public boolean done() throws Exception {
                // The caption is taken while polling, because screen 10 passes on to the summary
                // by itself.
                caption[0] = s.screenId == 10 ? Harness.get(s, "message") : null;
                return caption[0] != null;
            }
        });
        assertEquals(Main.strings[47], caption[0]);
        Harness.waitScreen(7, 20000);
        // The game-over summary waits for input, unlike the level-complete summary in test e.
        assertTrue(((Boolean) Harness.get(s, "waitingForInput")).booleanValue());
        // a score of 0 does not rank, so the main menu follows
        Harness.pressUntilState(Harness.LEFT_SOFT, 3);
        // After the summary the session is gone.
        assertNull(Harness.session());
    }
}
