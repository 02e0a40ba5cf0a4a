import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator and drives it with keys, as a player would.
 * One MIDlet a JVM: surefire forks a new JVM for each test class.
 */
public class Harness {
    public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', ZERO = '0', POUND = '#';
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static GameCanvas2 start(String jad) throws Exception {
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "Main", "--propertiesjad", jad};
        new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        }).start();
        waitFor(new Check() {
            public boolean done() throws Exception {
                return Main.instance != null && game() != null && game().state == 0 && game().running;
            }
        }, 20000);
        return game();
    }

    public static GameCanvas2 game() throws Exception {
        return (GameCanvas2) get(Main.instance, "game");
    }

    public static CampaignScreen session() throws Exception {
        return (CampaignScreen) get(game(), "session");
    }

    public static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
    }

    /** Presses a key for two ticks of the game loop, then lets it go and waits a tick. */
    public static void press(int key) throws Exception {
        hold(key, 90);
    }

    public static void hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(60);
    }

    public interface Check {
        boolean done() throws Exception;
    }

    public static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the canvas state. */
    public static void waitState(final int state, long millis) throws Exception {
        waitFor(new Check() {
            public boolean done() throws Exception {
                return game().state == state;
            }
        }, millis);
    }

    /** Waits for the campaign screen, loaded. */
    public static void waitScreen(final int screen, long millis) throws Exception {
        waitFor(new Check() {
            public boolean done() throws Exception {
                return session() != null && session().screenId == screen && !game().loading;
            }
        }, millis);
    }

    /** Waits for a menu that holds the row, moves the cursor to it and selects it. */
    public static void choose(final String row) throws Exception {
        waitFor(new Check() {
            public boolean done() throws Exception {
                String[] rows = (String[]) get(game(), "currentMenu");
                return game().state == 3 && rows != null && java.util.Arrays.asList(rows).contains(row)
                        && !((Boolean) get(game(), "entering")).booleanValue();
            }
        }, 10000);
        int target = java.util.Arrays.asList((String[]) get(game(), "currentMenu")).indexOf(row);
        while (((Integer) get(game(), "menuIndex")).intValue() != target) {
            press(((Integer) get(game(), "menuIndex")).intValue() < target ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Waits for the end of the menu's fade, then goes back one step. */
    public static void back() throws Exception {
        waitFor(new Check() {
            public boolean done() throws Exception {
                return !((Boolean) get(game(), "entering")).booleanValue();
            }
        }, 10000);
        Thread.sleep(100);
        press(RIGHT_SOFT);
    }

    /** Presses the key again until the state is reached: a press while a screen starts is dropped. */
    public static void pressUntilState(int key, int state) throws Exception {
        for (int i = 0; game().state != state; i++) {
            if (i == 50) {
                throw new AssertionError("state " + game().state);
            }
            press(key);
            Thread.sleep(100);
        }
    }

    /** Runs from the logos to the main menu. */
    public static void toMainMenu() throws Exception {
        waitState(2, 20000);
        pressUntilState(FIRE, 5);
        pressUntilState(LEFT_SOFT, 3);
    }

    /** New game, the first slot (confirming the overwrite), the first two characters picked. */
    public static void pickTeam() throws Exception {
        choose("New game");
        choose("Start new game");
        waitFor(new Check() {
            public boolean done() throws Exception {
                return "Start new game".equals(get(game(), "titleText")) && !((Boolean) get(game(), "entering")).booleanValue();
            }
        }, 10000);
        choose(((String[]) get(game(), "currentMenu"))[0]);
        Thread.sleep(1000);
        if (game().state == 3 && ((String[]) get(game(), "currentMenu"))[0].startsWith("This slot")) {
            pressUntilState(FIRE, 4);
        }
        waitScreen(8, 20000);
        pressUntil(FIRE, "playerPick", 0);
        pressUntil(FIRE, "partnerPick", 1);
    }

    /** The team picked and confirmed, up to play on level 1. */
    public static CampaignScreen newGame() throws Exception {
        pickTeam();
        for (int i = 0; session().screenId == 8; i++) {
            if (i == 50) {
                throw new AssertionError("team not confirmed");
            }
            press(FIRE);
        }
        waitPlay();
        return session();
    }

    /** Presses the key until the session's int field holds the value. */
    public static void pressUntil(int key, String field, int value) throws Exception {
        for (int i = 0; ((Integer) get(session(), field)).intValue() != value; i++) {
            if (i == 50) {
                throw new AssertionError(field + " " + get(session(), field));
            }
            press(key);
            Thread.sleep(100);
        }
    }

    /** Presses the key again until the session leaves the screen it is on. */
    public static void pressToLeave(int key) throws Exception {
        int screen = session().screenId;
        for (int i = 0; session() != null && session().screenId == screen && game().state == 4; i++) {
            if (i == 50) {
                throw new AssertionError("still on screen " + screen);
            }
            press(key);
            Thread.sleep(100);
        }
    }

    /** Leaves the running game through the in-game menu, back to the main menu. */
    public static void leaveGame() throws Exception {
        pressUntilState(LEFT_SOFT, 3);
        choose("Leave game");
        choose("Do you really want to quit?");
        waitFor(new Check() {
            public boolean done() throws Exception {
                return session() == null && "Main menu".equals(get(game(), "titleText"));
            }
        }, 10000);
    }

    /** Waits for play with the player in control. */
    public static void waitPlay() throws Exception {
        waitFor(new Check() {
            public boolean done() throws Exception {
                return game().state == 4 && session().screenId == 5 && session().playerBattler.state == 0;
            }
        }, 30000);
    }

    /** Holds the key down until the check holds. */
    public static void holdUntil(int key, Check check) throws Exception {
        display().keyPressed(key);
        try {
            waitFor(check, 30000);
        } finally {
            display().keyReleased(key);
            Thread.sleep(60);
        }
    }

    /** Walks from the start point down-right to the bottom wall, then right onto the exit of levels 1 to 3, again after a death. */
    public static void walkToExit() throws Exception {
        final Battler player = session().playerBattler;
        for (int i = 0; session().screenId == 5; i++) {
            if (i == 3) {
                throw new AssertionError("the exit was not reached");
            }
            waitPlay();
            holdUntil('9', new Check() {
                public boolean done() throws Exception {
                    return player.tileY >= 320 || player.dead;
                }
            });
            holdUntil(RIGHT, new Check() {
                public boolean done() throws Exception {
                    return session().screenId != 5 || player.dead;
                }
            });
        }
        waitScreen(7, 20000);
    }

    /** Walks right to the spawner, then up and down by it, where the grunts fight back, until the check holds. */
    public static void wanderUntil(Check check) throws Exception {
        final boolean[] stop = {false};
        Thread walker = new Thread() {
            public void run() {
                try {
                    hold(RIGHT, 6000);
                    for (int i = 0; !stop[0]; i++) {
                        hold(i % 2 == 0 ? DOWN : UP, 2000);
                    }
                } catch (Exception e) {
                }
            }
        };
        walker.start();
        try {
            waitFor(check, 120000);
        } finally {
            stop[0] = true;
            walker.join();
        }
    }
}
