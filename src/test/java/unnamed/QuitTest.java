/*
 * Picks title entry 6, goes on through states 99 and 89, and expects the right soft key there to
 * end the game thread.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QuitTest {
    @Test
    public void exitThroughThePromoEndsTheLoop() throws Exception {
        Emulator.title();
        // Read before exiting, so the wait and the assertion follow this thread object rather than
        // whatever the field holds later.
        final Thread loop = (Thread) Emulator.field("gameThread");
        Emulator.choose(6);
        Emulator.waitForState(99);
        Emulator.press(Emulator.LSK);
        Emulator.waitForState(89);
        Emulator.press(Emulator.RSK);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        });
        assertFalse(loop.isAlive());
    }
}
