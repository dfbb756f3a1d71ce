/*
 * Starts a new game, checks its starting money, item, skill and player position, walks the player,
 * then talks to an NPC and steps through states 8, 10, 106 and 8 back to the map, after which NPC
 * 1 must be below y 32.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameWalksAndTalks() throws Exception {
        Emulator.newGame();
        assertEquals(800, GameState.money);
        assertEquals(1, GameState.baseCounts[45]);
        assertEquals(0, GameState.skillIds[0][0]);
        Actor player = UiAssets.player;
        assertEquals(32, player.mapX);

        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.LEFT);
        }
        // Four presses moved the player 16 from x 32, 4 per press.
        assertEquals(16, player.mapX);

        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8);
        while (GameState.gameState == 8) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForState(10);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(106);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8);
        while (GameState.gameState == 8) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForState(18);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ScriptEngine.runState == 0;
            }
        });
        Actor npc = UiAssets.scriptEngine.getNpc(1);
        // The message shows the NPC's y when it has not moved below 32.
        assertTrue("npc moved: " + npc.mapY, npc.mapY > 32);
    }
}
