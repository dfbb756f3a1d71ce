/*
 * Checks that hideNotify puts the game in state 105 both on the map and at the command menu
 * reached after loading the bandit script, and that the left soft key returns to the earlier state
 * (18, then 15) with input working again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.fenroto.client.CondorHeroMidlet;
import org.junit.Test;

public class PauseTest {
    @Test
    public void hiddenGameResumesOnTheMapAndInBattle() throws Exception {
        Emulator.newGame();
        CondorHeroMidlet.gameData.hideNotify();
        assertEquals(105, GameState.gameState);
        Emulator.press(Emulator.LSK);
        Emulator.waitForState(18);
        Emulator.press(Emulator.DOWN);
        // The DOWN press moving the player past mapY 32 shows map input is live again after
        // resuming.
        assertEquals(true, UiAssets.player.mapY > 32);

        ScriptEngine.loadScript(GameState.mapPack, "/bandit.s");
        Emulator.toCommandMenu();
        CondorHeroMidlet.gameData.hideNotify();
        assertEquals(105, GameState.gameState);
        Emulator.press(Emulator.LSK);
        Emulator.waitForState(15);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // aniState 25 after two FIRE presses shows commands reach the battle again.
        assertEquals(25, ((Integer) Emulator.field("aniState")).intValue());
    }
}
