package unnamed;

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
}
