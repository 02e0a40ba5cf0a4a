/*
 * Checks the save slots on one MIDlet. Test a plays into the second level and keeps the two
 * battlers' saved stats. It then reloads the record store and checks that the slot's level and
 * stats come back, along with the slot's time label and its overwrite prompt. Test b loads that
 * slot and compares the stats again. The static arrays carry the stats from a to b, so the name
 * order matters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save slots: saved at the team pick and at each new level, loaded back into play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static GameCanvas2 game;
    static int[] player;
    static int[] partner;

    @BeforeClass
    public static void start() throws Exception {
        game = Harness.start("midlet.jad");
        Harness.toMainMenu();
    }

    /**
     * Battler.save writes to a stream that is thrown away; only its int array is kept for
     * comparison.
     */
    static int[] saved(Battler battler) throws Exception {
        return battler.save(new DataOutputStream(new ByteArrayOutputStream()));
    }

    @Test
    public void a_levelStartSavesTheSlot() throws Exception {
        CampaignScreen s = Harness.newGame();
        // Picking the team already stores a time for slot 0.
        assertTrue(game.slotTimes[0] > 0);
        Harness.walkToExit();
        Harness.pressToLeave(Harness.LEFT_SOFT);
        Harness.waitPlay();
        assertEquals(1, s.levelIndex);
        // These stats are taken once the second level has started, when slot 0 records level 1.
        player = saved(s.playerBattler);
        partner = saved(s.partnerBattler);
        assertEquals(1, game.slotLevels[0]);
        Harness.leaveGame();
        // what the next start reads back from the record store
        game.slotLevels[0] = 0;
        game.slotTimes[0] = -1;
        Method load = GameCanvas2.class.getDeclaredMethod("loadRecords", String.class);
        load.setAccessible(true);
        // The slot fields are reset to values the store does not hold, so matching values
        // afterwards can only come from loadRecords.
        load.invoke(game, "MS_CHAOSENGINE");
        assertEquals(1, game.slotLevels[0]);
        assertArrayEquals(player, ((int[][]) Harness.get(game, "slotPlayerStats"))[0]);
        assertArrayEquals(partner, ((int[][]) Harness.get(game, "slotPartnerStats"))[0]);
        Harness.choose("New game");
        Harness.choose("Start new game");
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return "Start new game".equals(Harness.get(game, "titleText"));
            }
        }, 10000);
        String[] rows = (String[]) Harness.get(game, "currentMenu");
        // A used slot's row is a time label in the form dd/dd dd:dd:dd, and the second slot is
        // still empty.
        assertTrue(rows[0], rows[0].matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Empty slot", rows[1]);
        // a used slot asks before it is overwritten
        Harness.choose(rows[0]);
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return ((String[]) Harness.get(game, "currentMenu"))[0].startsWith("This slot holds a saved game.");
            }
        }, 10000);
        // Three steps back lead from the prompt through the slot list and New game to the main
        // menu.
        Harness.back();
        Harness.back();
        Harness.back();
    }

    @Test
    public void b_loadContinuesTheSavedLevel() throws Exception {
        Harness.choose("New game");
        Harness.choose("Load game");
        // Loading an empty slot opens a text page instead of starting a game.
        Harness.choose("Empty slot");
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                String[] text = (String[]) Harness.get(game, "wrappedLines");
                return ((Boolean) Harness.get(game, "showingText")).booleanValue() && "This slot is empty.".equals(text[0]);
            }
        }, 10000);
        Harness.back();
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return "Load game".equals(Harness.get(game, "titleText"));
            }
        }, 10000);
        // The first row is the saved slot: loading it goes straight to play on levelIndex 1, with
        // the same stats that test a kept.
        Harness.choose(((String[]) Harness.get(game, "currentMenu"))[0]);
        Harness.waitPlay();
        CampaignScreen s = Harness.session();
        assertEquals(1, s.levelIndex);
        assertArrayEquals(player, saved(s.playerBattler));
        assertArrayEquals(partner, saved(s.partnerBattler));
    }
}
