/*
 * Each test starts at the title through the @Before hook and opens entries by number: 3 for
 * settings (state 33), 4 and 5 for the two introTexts (state 36), and 2 and 6 (states 48 and 99).
 * Every screen is left with the right soft key back to state 110.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

public class TitleMenuTest {
    @Before
    public void atTitle() throws Exception {
        Emulator.title();
    }

    @Test
    public void settingsStepTheVolumeWrapAndSave() throws Exception {
        Emulator.choose(3);
        Emulator.waitForState(33);
        // The asserted values show the volume wrapping: after reaching 100 the next step gives 0,
        // and DOWN then LEFT leaves it at 75.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        assertEquals(100, GameState.musicSetting[0]);
        Emulator.press(Emulator.UP);
        assertEquals(0, GameState.musicSetting[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        assertEquals(75, GameState.musicSetting[0]);
        // The change is already written to the record store before the screen is left.
        assertEquals(75, RecordStorage.readRecord("weixiaobao_music", 1)[0]);
        Emulator.press(Emulator.RSK);
        Emulator.waitForState(110);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        Emulator.choose(4);
        Emulator.waitForState(36);
        ScrollingLabel label = (ScrollingLabel) Emulator.field("currentPanel");
        // The panel's first line must equal the first line of the intro text split at width 180.
        assertEquals(ImageLoader.splitText(TextStyle.introTexts[0], 180)[0], label.lines[0]);
        Emulator.press(Emulator.RSK);
        Emulator.waitForState(110);
        Emulator.choose(5);
        Emulator.waitForState(36);
        label = (ScrollingLabel) Emulator.field("currentPanel");
        assertEquals(ImageLoader.splitText(TextStyle.introTexts[1], 180)[0], label.lines[0]);
        Emulator.press(Emulator.RSK);
        Emulator.waitForState(110);
    }

    @Test
    public void moreGamesAndExitGoBackWithTheRightSoftKey() throws Exception {
        Emulator.choose(2);
        Emulator.waitForState(48);
        Emulator.press(Emulator.RSK);
        Emulator.waitForState(110);
        Emulator.choose(6);
        Emulator.waitForState(99);
        Emulator.press(Emulator.RSK);
        Emulator.waitForState(110);
        // After backing out of the exit screen, start() must still return a GameState.
        assertSame(GameState.class, Emulator.start().getClass());
    }
}
