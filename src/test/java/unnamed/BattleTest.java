package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    @Test
    public void scriptedBattleWithSkillAndAttacksPaysRewards() throws Exception {
        Emulator.newGame();
        ScriptEngine.loadScript(GameState.mapPack, "/bandit.s");
        Emulator.toCommandMenu();
        int[] monsterHp = (int[]) Emulator.field("monsterHp");
        int before = monsterHp[0];
        // Up then 5 chooses a skill; state 23 comes before its target is confirmed.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(23);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // Hero 0 starts with 40 MP and the skill costs 5.
        assertEquals(40 - 5, GameState.curMana[0]);
        Emulator.toCommandMenu();
        assertTrue(monsterHp[0] < before);
        // hero 0 poisoned as a skill's status 1 does it: one last tick of 10 (within 5) after its attack
        final FrameCycler status = ((FrameCycler[]) Emulator.field("partyStates"))[0];
        status.ailment = 1;
        status.poisonTurns = 0;
        status.poisonDamage = 10;
        int hp = GameState.battleHp[0];
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return status.ailment == 0;
            }
        });
        // The poison tick takes at least 5, whatever the attack did.
        assertTrue(GameState.battleHp[0] <= hp - 5);
        // a battle script's 47 stops the music; the map's music is back after the fight
        UiAssets.music.release();
        UiAssets.music = null;

        // State 18 is the map.
        while (GameState.gameState != 18) {
            Emulator.press(Emulator.FIRE);
        }
        // The new game's money is 800 (EncounterTest expects it unchanged after an escape).
        assertTrue(GameState.money > 800);
        assertTrue(GameState.expProgress[0] > 0);
        // The reward leaves two of item 45.
        assertEquals(2, GameState.baseCounts[45]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // /win.s removes the bandit, then its /join.s adds hero 1 to the party
                return UiAssets.scriptEngine.getNpc(2) == null && GameState.party.size() == 2;
            }
        });
        assertNotNull(UiAssets.music);
    }
}
