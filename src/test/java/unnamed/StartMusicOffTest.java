/*
 * Declining the music prompt (state 118) with the right soft key reaches the title state 110 with
 * volume 0, both in memory and in record 1 of weixiaobao_music.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartMusicOffTest {
    @Test
    public void declinedMusicStoresZero() throws Exception {
        Emulator.start();
        Emulator.waitForState(118);
        Emulator.press(Emulator.RSK);
        Emulator.waitForState(110);
        assertEquals(0, GameState.musicSetting[0]);
        assertEquals(0, RecordStorage.readRecord("weixiaobao_music", 1)[0]);
    }
}
