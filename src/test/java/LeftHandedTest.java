/*
 * Starts the MIDlet in its own JVM with a JAD of its own and checks that the canvas reads it as
 * left-handed. The soft keys then swap roles. On the press-key screen (state 5) the left soft key
 * no longer opens the menu and the right one does. In Help the left soft key goes back, which is
 * the right soft key's job in Harness.back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeftHandedTest {
    /** With ms-skPos: 1 the right soft key does what the left one does, and the other way round. */
    @Test
    public void softKeysSwapSides() throws Exception {
        GameCanvas2 game = Harness.start("src/test/resources/lefthanded.jad");
        assertTrue(game.leftHanded);
        Harness.waitState(2, 20000);
        Harness.pressUntilState(Harness.FIRE, 5);
        // With the default keys this press would lead on to the menu (see toMainMenu), but here
        // the state stays at 5.
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(5, game.state);
        Harness.pressUntilState(Harness.RIGHT_SOFT, 3);
        Harness.choose("Help");
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return "Help".equals(Harness.get(Harness.game(), "titleText"))
                        && !((Boolean) Harness.get(Harness.game(), "entering")).booleanValue();
            }
        }, 10000);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return "Main menu".equals(Harness.get(Harness.game(), "titleText"));
            }
        }, 10000);
    }
}
