package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buyRefuseAndSell() throws Exception {
        Emulator.newGame();
        // The keeper stands at tile 2,4: one step down from the start, then talk.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(109);

        Emulator.press(Emulator.FIRE); // 购买物品: 金创药 30, 还神丹 40, 剑1 100, 续命丹 1500
        Emulator.waitForState(112);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(111);
        Emulator.press(Emulator.FIRE); // 购买
        // 800 minus the 40 for 还神丹, the second entry, gives 760.
        assertEquals(760, GameState.money);
        assertEquals(1, GameState.baseCounts[46]);
        closeMessage(112);

        // Two DOWNs reach 续命丹 at 1500, more than 760, so money and baseCounts[49] must not change.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE); // 续命丹 costs more than 760
        assertEquals(760, GameState.money);
        assertEquals(0, GameState.baseCounts[49]);
        closeMessage(112);

        Emulator.press(Emulator.RSK);
        Emulator.waitForState(109);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // 出售物品: the unequipped 剑1 comes first, at 50
        Emulator.waitForState(112);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE); // 卖出
        // 760 plus the 50 for 剑1 gives 810.
        assertEquals(810, GameState.money);
        assertEquals(0, GameState.baseCounts[0]);
        // After resetCounts, counts must show the bought 还神丹 and no 剑1.
        GameState.resetCounts();
        assertEquals(1, GameState.counts[46]);
        assertEquals(0, GameState.counts[0]);
        closeMessage(112); // the sell list is built again

        // Two RSK presses leave the sell list and then the shop, back to map state 18.
        Emulator.press(Emulator.RSK);
        Emulator.press(Emulator.RSK);
        Emulator.waitForState(18);
    }

    /**
     * Waits for message state 10, closes it with FIRE, then waits for the given state.
     */
    private static void closeMessage(int back) throws Exception {
        Emulator.waitForState(10);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(back);
    }
}
