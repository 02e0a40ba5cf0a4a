/*
 * Drives each job of the main menu on one MIDlet: options, help, about, high scores, pause and
 * exit. Tests run in name order, and each one ends with New game as the first row, since the next
 * test chooses its entry from there. Exit runs last because it ends the MIDlet. The helpers read
 * private canvas fields by reflection and wait for the fade to end (entering false) before
 * trusting a menu or text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, one MIDlet for all; each test ends back on the main menu, exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Set once in start and shared by every test in the class.
     */
    static GameCanvas2 game;

    @BeforeClass
    public static void start() throws Exception {
        game = Harness.start("midlet.jad");
        Harness.toMainMenu();
    }

    /**
     * The rows of the menu on screen, read from the canvas's currentMenu field.
     */
    static String[] rows() throws Exception {
        return (String[]) Harness.get(game, "currentMenu");
    }

    /**
     * The text as wrapped for display, one array element for each screen line.
     */
    static String[] text() throws Exception {
        return (String[]) Harness.get(game, "wrappedLines");
    }

    /**
     * A menu is known here by its first row; the wait also needs the fade to have ended, or a key
     * would be dropped.
     */
    static void waitRows(final String first) throws Exception {
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return rows() != null && rows().length > 0 && rows()[0].equals(first)
                        && !((Boolean) Harness.get(game, "entering")).booleanValue();
            }
        }, 10000);
    }

    /**
     * Waits for a text page rather than a menu: the title matches, showingText is set and the fade
     * is over.
     */
    static void waitText(final String title) throws Exception {
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return title.equals(Harness.get(game, "titleText")) && ((Boolean) Harness.get(game, "showingText")).booleanValue()
                        && !((Boolean) Harness.get(game, "entering")).booleanValue();
            }
        }, 10000);
    }

    @Test
    public void a_optionsToggleAndAreSaved() throws Exception {
        Harness.choose("Options");
        // Choosing a toggle flips it and relabels its row; after both toggles the rows are Music:
        // Off and Sound: Off, in that order.
        Harness.choose("Music: On");
        waitRows("Music: Off");
        Harness.choose("Sound: On");
        waitRows("Music: Off");
        assertEquals(Arrays.asList("Music: Off", "Sound: Off"), Arrays.asList(rows()));
        assertFalse(GameCanvas.musicEnabled);
        // what the next start reads back from record 1
        GameCanvas.musicEnabled = true;
        GameCanvas.sfxEnabled = true;
        // loadRecords reads the named record store back into the static flags. Setting both flags
        // to true first shows that the false values come from the store, and the call returns true
        // here.
        Method load = GameCanvas2.class.getDeclaredMethod("loadRecords", String.class);
        load.setAccessible(true);
        assertTrue(((Boolean) load.invoke(game, "MS_CHAOSENGINE")).booleanValue());
        assertFalse(GameCanvas.musicEnabled);
        assertFalse(GameCanvas.sfxEnabled);
        // Music is turned back on and sound stays off before going back to the main menu.
        Harness.choose("Music: Off");
        waitRows("Music: On");
        Harness.back();
        waitRows("New game");
    }

    @Test
    public void b_helpTopicsOpenScrollAndClose() throws Exception {
        Harness.choose("Help");
        // Topic i opens text that begins like strings[43 + i], so these three topics use entries
        // 43 to 45.
        String[] topics = {"Controls", "Pickups", "Team"};
        for (int i = 0; i < topics.length; i++) {
            Harness.choose(topics[i]);
            waitText(topics[i]);
            assertEquals(Main.strings[43 + i].substring(0, 10), text()[0].substring(0, 10));
            if (i == 0) {
                assertTrue(Arrays.asList(text()).contains("Left soft key: menu"));
                // DOWN scrolls the text by one line and UP scrolls it back to 0.
                Harness.press(Harness.DOWN);
                assertEquals(1, Harness.get(game, "lineScroll"));
                Harness.press(Harness.UP);
                assertEquals(0, Harness.get(game, "lineScroll"));
            }
            // One step back leads from the text to the Help menu, with Controls on top.
            Harness.back();
            waitRows("Controls");
        }
        Harness.back();
        waitRows("New game");
    }

    @Test
    public void c_aboutShowsTheVersion() throws Exception {
        Harness.choose("About");
        waitText("About");
        assertTrue(text()[0].startsWith("Version 1.0.0."));
        Harness.back();
        waitRows("New game");
    }

    @Test
    public void d_highscoresShowTenDefaultEntries() throws Exception {
        // The default table has ten entries, numbered 1 to 10 with no dot after the number, each
        // AAA with 0 points.
        Harness.choose("High scores");
        waitText("High scores");
        assertEquals(10, text().length);
        assertEquals("1 AAA: 0", text()[0]);
        assertEquals("10 AAA: 0", text()[9]);
        Harness.back();
        waitRows("New game");
    }

    @Test
    public void e_pauseShowsThePromptAndAnyKeyResumes() throws Exception {
        // pauseApp is called by reflection, as the platform would call it; the canvas then sets
        // exitPending, and any key, UP here, clears it and leaves the main menu as it was.
        Method pause = Main.class.getDeclaredMethod("pauseApp");
        pause.setAccessible(true);
        pause.invoke(Main.instance);
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return ((Boolean) Harness.get(game, "exitPending")).booleanValue();
            }
        }, 5000);
        Harness.press(Harness.UP);
        assertFalse(((Boolean) Harness.get(game, "exitPending")).booleanValue());
        assertEquals(3, game.state);
        assertEquals("New game", rows()[0]);
    }

    @Test
    public void f_exitAsksThenEndsTheMidlet() throws Exception {
        Harness.choose("Exit");
        waitRows("Do you really want to quit?");
        // Going back from the prompt keeps the MIDlet running; FIRE on the prompt's row ends it,
        // and running becomes false.
        Harness.back();
        waitRows("New game");
        Harness.choose("Exit");
        waitRows("Do you really want to quit?");
        Harness.press(Harness.FIRE);
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return !game.running;
            }
        }, 10000);
    }
}
