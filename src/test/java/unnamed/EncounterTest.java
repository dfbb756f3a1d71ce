package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncounterTest {
    @Test
    public void escapeFromRandomEncounterReturnsToMap() throws Exception {
        Emulator.newGame();
        ScriptEngine.loadScript(GameState.gameMidlet, "/zone.s");
        while (GameState.gameState == 18) {
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.UP);
        }
        while (GameState.gameState != 18) {
            if (GameState.activeDialog != null) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(800, GameState.money);
    }
}
