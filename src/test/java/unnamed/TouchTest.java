/*
 * Touches at 20,300 and 220,300 act like the left and right soft keys, and a touch at 120,160 acts
 * like fire. The test checks this by the states reached from the title's settings entry.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;
import org.junit.Test;

public class TouchTest {
    /**
     * The pauses separate press, release and the next action, because the game loop runs on its
     * own thread.
     */
    static void touch(int x, int y) throws Exception {
        CondorHeroMidlet.gameData.pointerPressed(x, y);
        Thread.sleep(250);
        CondorHeroMidlet.gameData.pointerReleased(x, y);
        Thread.sleep(100);
    }

    @Test
    public void touchRegionsActAsSoftKeysAndFire() throws Exception {
        Emulator.title();
        // Moves to entry 3, so the touch at 20,300 opens settings (state 33).
        while (((Integer) Emulator.field("menuCursor")).intValue() != 3) {
            Emulator.press(Emulator.RIGHT);
        }
        touch(20, 300);
        Emulator.waitForState(33);
        touch(220, 300);
        Emulator.waitForState(110);
        // Moves from entry 3 to 4, so the centre touch opens the text screen (state 36).
        Emulator.press(Emulator.RIGHT);
        touch(120, 160);
        Emulator.waitForState(36);
    }
}
