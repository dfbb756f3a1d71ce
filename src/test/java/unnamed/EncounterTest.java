package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenroto.client.CondorHeroMidlet;
import org.junit.Test;

public class EncounterTest {
    @Test
    public void escapeFromRandomEncounterReturnsToMap() throws Exception {
        Emulator.newGame();
        // a script's battle line in mode 1 came first: a weak foe uses skill 3, after the battle's script if any
        CondorHeroMidlet.gameData.readBattleArgs((char) 20 + "5,45,,,,0,0,3,0,0,1,5,1,0", 2);
        ScriptEngine.loadScript(GameState.mapPack, "/zone.s");
        // Stepping down and up on the map until an encounter leaves state 18.
        while (GameState.gameState == 18) {
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.UP);
        }
        while (GameState.gameState != 18) {
            // Down then 5 in the command menu escapes; money staying 800 shows an escape pays
            // nothing.
            if (GameState.battleMenu != null) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(800, GameState.money);
        // the next encounter is fought to the end, at full health
        GameState.curLife[0] = GameState.heroMaxHp[0];
        while (GameState.gameState == 18) {
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.UP);
        }
        // Bounded at 400 presses (about 140 s).
        for (int i = 0; i < 400 && GameState.gameState != 18; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(GameState.money > 800);
    }
}
