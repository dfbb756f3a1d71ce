/*
 * Accepting the music prompt with the left soft key passes through state 100 to the title state
 * 110 and stores volume 50 in memory and in record 1 of weixiaobao_music.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void musicPromptAndLogoLeadToTitleMenu() throws Exception {
        Emulator.start();
        Emulator.waitForState(118);
        Emulator.press(Emulator.LSK);
        Emulator.waitForState(100);
        Emulator.waitForState(110);
        assertEquals(50, GameState.musicSetting[0]);
        assertEquals(50, RecordStorage.readRecord("weixiaobao_music", 1)[0]);

        // LEFT giving 6 and two RIGHTs giving 1 check that the menu cursor wraps at both ends.
        Emulator.press(Emulator.LEFT);
        assertEquals(6, ((Integer) Emulator.field("menuCursor")).intValue());
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, ((Integer) Emulator.field("menuCursor")).intValue());
    }
}
