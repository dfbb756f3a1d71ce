package unnamed;

import com.fenroto.client.CondorHeroMidlet;

/**
 * Test helper: starts the MIDlet once per JVM in MicroEmulator, headless, with the system class
 * loader and an in-memory record store, and presses keys as the phone's keypad does.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private Emulator() {
    }

    public static GameState start() throws Exception {
        // gameData stays set, so the MIDlet starts once per JVM and every test carries on from the
        // state the last one left.
        if (CondorHeroMidlet.gameData == null) {
            new Thread() {
                public void run() {
                    // The tests read and write the MIDlet's statics directly, which relies on one
                    // class loader for both.
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                            "com.fenroto.client.CondorHeroMidlet"});
                }
            }.start();
            waitFor(new Condition() {
                public boolean holds() {
                    return CondorHeroMidlet.gameData != null;
                }
            });
        }
        return CondorHeroMidlet.gameData;
    }

    /** Presses and releases a key, then lets the game loop take it. */
    public static void press(int keyCode) throws Exception {
        CondorHeroMidlet.gameData.keyPressed(keyCode);
        // Holding for 250 ms lets the game loop see the key down. Each press takes about 350 ms,
        // so loops of presses are slow.
        Thread.sleep(250);
        CondorHeroMidlet.gameData.keyReleased(keyCode);
        Thread.sleep(100);
    }

    public static void waitForState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.gameState == state;
            }
        });
    }

    /** Reads a field of the game canvas, private ones included. */
    public static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(CondorHeroMidlet.gameData);
    }

    /** Starts the game and answers the music prompt with the left soft key, up to the title. */
    public static GameState title() throws Exception {
        // Returns at once on a running game, in any state, so callers check gameState 110
        // themselves.
        if (CondorHeroMidlet.gameData != null) {
            return CondorHeroMidlet.gameData;
        }
        start();
        // 118 is the music prompt.
        waitForState(118);
        press(LSK);
        waitForState(110);
        return CondorHeroMidlet.gameData;
    }

    /** Starts a new game from the title and waits on the first map until its script is done. */
    public static void newGame() throws Exception {
        title();
        choose(0);
        waitForState(18);
        waitFor(new Condition() {
            public boolean holds() {
                return ScriptEngine.runState == 0;
            }
        });
    }

    /** Presses 5 until the battle's command menu is up. */
    public static void toCommandMenu() throws Exception {
        // No timeout: this loops for ever if the command menu never shows.
        while (GameState.battleMenu == null) {
            press(FIRE);
        }
    }

    /** Moves the title menu's cursor to the entry and confirms it with 5; fails after 15 s. */
    public static void choose(int entry) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (((Integer) field("menuCursor")).intValue() != entry) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("title cursor not at " + entry + "; gameState = " + GameState.gameState);
            }
            press(RIGHT);
        }
        press(FIRE);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition c) throws Exception {
        // Fails after 15 s, polling every 50 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; gameState = " + GameState.gameState);
            }
            Thread.sleep(50);
        }
    }
}
