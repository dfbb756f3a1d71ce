package unnamed;

import static org.junit.Assert.assertTrue;

import com.fenroto.client.CondorHeroMidlet;
import org.junit.Test;

public class BattleLossTest {
    @Test
    public void lostBattleRunsTheGameOverScript() throws Exception {
        Emulator.newGame();
        ScriptEngine.loadScript(GameState.gameMidlet, "/bandit.s");
        Emulator.toCommandMenu();
        GameState.currentHp[0] = 1;
        while (GameState.gameState != 10) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForState(110);
    }

    @Test
    public void aSweepHurtsEachHeroOfAPartyOutOfKindOrder() throws Exception {
        Emulator.newGame();
        // hero 2 joined without hero 1
        GameState.items.addElement(new Actor(2, GameState.npcCounter));
        ScriptEngine.loadScript(GameState.gameMidlet, "/bandit.s");
        Emulator.toCommandMenu();
        // a battle line whose foe always sweeps (skill 3, all targets)
        CondorHeroMidlet.gameData.readBattleArgs((char) 20 + "5,45,,,/win.s,0,0,3,0,100,0,0,0,0", 2);
        int hp = GameState.currentHp[2];
        GameState.currentHp[0] = 1;
        while (GameState.currentHp[0] > 0) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(GameState.currentHp[2] < hp);
        GameState.currentHp[2] = 1;
        while (GameState.gameState != 10) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForState(110);
    }
}
