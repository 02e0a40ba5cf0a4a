/*
 * Starts the game from its descriptor and steps it through the startup sequence with key presses,
 * checking the numeric state after each step and reading the menu fields through the harness to
 * confirm which menu is finally shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartupTest {
    /** Logos, splash, the intro scroll (the left soft key skips it), then the main menu. */
    @Test
    public void startsThroughLogosAndIntroToTheMainMenu() throws Exception {
        GameCanvas2 game = Harness.start("midlet.jad");
        assertEquals(0, game.state);
        Harness.waitState(2, 20000);
        Harness.pressUntilState(Harness.FIRE, 5);
        assertTrue(((String[]) Harness.get(game, "menuItems")).length > 1);
        Harness.pressUntilState(Harness.LEFT_SOFT, 3);
        assertEquals(Arrays.asList("New game", "High scores", "Options", "Help", "About", "Exit"),
                Arrays.asList((String[]) Harness.get(game, "currentMenu")));
        assertEquals("Main menu", Harness.get(game, "titleText"));
    }
}
