/*
 * Saves money, item count 46 and equipment slot [0][0] to slot 0, changes them, and loads them
 * back twice: once from the in-game load list and once from the title. assertAsSaved is the check
 * shared by both loads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 系统 → 保存游戏 / 读取游戏 in the in-game menu, and 重返江湖 from the title. */
public class SaveLoadTest {
    static void keys(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
    }

    /**
     * Key path into the 系统 submenu, used by the save, load and return-to-title sequences.
     */
    static final int[] SYSTEM = {Emulator.RSK, Emulator.LEFT, Emulator.FIRE};

    /**
     * Also waits for runState 0, so values are not compared while a script is still running after
     * the load.
     */
    static void assertAsSaved(int x, int y) throws Exception {
        Emulator.waitForState(18);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ScriptEngine.runState == 0;
            }
        });
        assertEquals(x, UiAssets.player.mapX);
        assertEquals(y, UiAssets.player.mapY);
        assertEquals(1234, GameState.money);
        assertEquals(3, GameState.baseCounts[46]);
        // The slot is set to 0 before saving and to -1 afterwards, so 0 here shows it was
        // restored.
        assertEquals(0, GameState.equipmentSlots[0][0]);
    }

    @Test
    public void saveOverwriteAndLoadFromMenuAndTitle() throws Exception {
        Emulator.newGame();
        Emulator.press(Emulator.RIGHT);
        int x = UiAssets.player.mapX, y = UiAssets.player.mapY;
        GameState.money = 1234;
        GameState.baseCounts[46] = 3;
        GameState.equipmentSlots[0][0] = 0;
        // A new game has no slot-0 save, so hasSave turning true shows this menu path wrote it.
        assertFalse(GameState.hasSave(0));
        keys(SYSTEM);
        keys(new int[] {Emulator.DOWN, Emulator.FIRE, Emulator.FIRE});
        assertTrue(GameState.hasSave(0));
        keys(new int[] {Emulator.FIRE, Emulator.FIRE});
        assertEquals(50, GameMenuScreen.screenState);
        keys(new int[] {Emulator.RSK});
        assertEquals(51, GameMenuScreen.screenState);
        keys(new int[] {Emulator.RSK, Emulator.RSK, Emulator.RSK});
        Emulator.waitForState(18);

        // Changed after saving so that each load must bring back 1234, 3 and 0.
        GameState.money = 5;
        GameState.baseCounts[46] = 0;
        GameState.equipmentSlots[0][0] = -1;
        Emulator.press(Emulator.RIGHT);
        // 读取游戏 lists slot 1 as empty, and loading it does nothing
        keys(SYSTEM);
        keys(new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.FIRE});
        assertTrue(GameState.archiveNames[1].endsWith("没有存档"));
        keys(new int[] {Emulator.DOWN, Emulator.FIRE});
        // Choosing the empty slot keeps state 7, so UP then FIRE can still pick slot 0 from the
        // same list.
        assertEquals(7, GameState.gameState);
        keys(new int[] {Emulator.UP, Emulator.FIRE});
        assertAsSaved(x, y);

        // Changed again so the load from the title is checked against fresh differences.
        GameState.money = 5;
        // 返回主菜单 (up from the first entry), confirmed with the left soft key
        keys(SYSTEM);
        keys(new int[] {Emulator.UP, Emulator.FIRE, Emulator.LSK});
        Emulator.waitForState(110);
        Emulator.choose(1);
        Emulator.waitForState(35);
        Emulator.press(Emulator.FIRE);
        assertAsSaved(x, y);
    }
}
