/*
 * Both tests drive a battle to a loss through the emulator: a new game, the bandit script's fight,
 * hero HP forced down, then 5 pressed until game state 10 and a wait for the title state 110.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import com.fenroto.client.CondorHeroMidlet;
import org.junit.Test;

public class BattleLossTest {
    @Test
    public void lostBattleRunsTheGameOverScript() throws Exception {
        Emulator.newGame();
        ScriptEngine.loadScript(GameState.mapPack, "/bandit.s");
        Emulator.toCommandMenu();
        GameState.battleHp[0] = 1;
        while (GameState.gameState != 10) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForState(110);
    }

    @Test
    public void aSweepHurtsEachHeroOfAPartyOutOfKindOrder() throws Exception {
        Emulator.newGame();
        // hero 2 joined without hero 1
        GameState.party.addElement(new Actor(2, GameState.npcCounter));
        ScriptEngine.loadScript(GameState.mapPack, "/bandit.s");
        Emulator.toCommandMenu();
        // a battle line whose foe always sweeps (skill 3, all targets)
        CondorHeroMidlet.gameData.readBattleArgs((char) 20 + "5,45,,,/win.s,0,0,3,0,100,0,0,0,0", 2);
        // Hero 2's HP is read at index 2, its kind number, though it is the party's second member.
        int hp = GameState.battleHp[2];
        GameState.battleHp[0] = 1;
        while (GameState.battleHp[0] > 0) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(GameState.battleHp[2] < hp);
        // With hero 0 already down, one HP left on hero 2 lets the foe finish the party.
        GameState.battleHp[2] = 1;
        while (GameState.gameState != 10) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForState(110);
    }
}
