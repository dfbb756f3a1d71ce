/*
 * Each test opens the menu with the right soft key from the map, walks its pages with keys, checks
 * the result through static fields, and closes back to state 18, because all tests share one
 * running game and the next setup expects the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenroto.client.CondorHeroMidlet;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** The in-game menu (state 7), driven by keys from a new game's map, after the bandit's fight adds hero 1. */
public class MenuTest {
    /**
     * Brings the game to state 18 with a party of two: from the title it starts a new game, and
     * with one hero it reruns the bandit's fight, pressing 5 through it and waiting for hero 1 to
     * join and the script to go idle.
     */
    @Before
    public void onTheMap() throws Exception {
        Emulator.title();
        if (GameState.gameState == 110) {
            Emulator.choose(0);
        }
        Emulator.waitForState(18);
        Emulator.Condition idle = new Emulator.Condition() {
            public boolean holds() {
                return ScriptEngine.runState == 0;
            }
        };
        Emulator.waitFor(idle);
        if (GameState.party.size() == 1) {
            ScriptEngine.loadScript(GameState.mapPack, "/bandit.s");
            Emulator.waitForState(8);
            while (GameState.gameState != 18) {
                Emulator.press(Emulator.FIRE);
            }
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return GameState.party.size() == 2 && ScriptEngine.runState == 0;
                }
            });
        }
    }

    /** Presses the keys, then paints the game once so a fault in the page's paint fails the test. */
    static void keys(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
        CondorHeroMidlet.gameData.paint(Image.createImage(240, 320).getGraphics());
    }

    /**
     * Reads a private field of the GameMenuScreen object that GameState holds in its menuScreen
     * field.
     */
    static Object menuField(String name) throws Exception {
        java.lang.reflect.Field f = GameMenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Emulator.field("menuScreen"));
    }

    @Test
    public void opensVisitsTabsAndClosesToTheMap() throws Exception {
        keys(new int[] {Emulator.RSK});
        assertEquals(7, GameState.gameState);
        // Each pass opens tab i + 1 with 5, leaves it with the right soft key and moves right, so
        // after five passes the menu is back at screenState 0.
        for (int i = 0; i < 5; i++) {
            keys(new int[] {Emulator.FIRE});
            assertEquals(i + 1, GameMenuScreen.screenState);
            keys(new int[] {Emulator.RSK, Emulator.RIGHT});
        }
        assertEquals(0, GameMenuScreen.screenState);
        keys(new int[] {Emulator.RSK});
        assertEquals(18, GameState.gameState);
        // A left press after closing moves the player, so the map takes keys again.
        int x = UiAssets.player.mapX;
        Emulator.press(Emulator.LEFT);
        assertTrue(UiAssets.player.mapX < x);
    }

    @Test
    public void fieldSkillsHealReviveOrAreBattleOnly() throws Exception {
        // Hero 1 at 10 HP, so the 40 HP heal gives exactly 50.
        GameState.curLife[1] = 10;
        int mp = GameState.curMana[0];
        // 人物, skill 1 (疗伤, 40 HP for 8 MP) on the second hero
        keys(new int[] {Emulator.RSK, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE});
        assertEquals(50, GameState.curLife[1]);
        assertEquals(mp - 8, GameState.curMana[0]);
        // skill 0 (拳法) is battle only: a message, no MP paid
        keys(new int[] {Emulator.FIRE, Emulator.UP, Emulator.FIRE});
        assertTrue(UiAssets.messageBox.isVisible());
        assertEquals(mp - 8, GameState.curMana[0]);
        // hero 1's 回春 revives hero 0 at 15% of max HP for 20 MP
        Actor hero = (Actor) GameState.party.elementAt(0);
        // Marked dying with 0 HP, hero 0 needs a revive; 15% of max HP uses integer division, so a
        // max of 250 gives 37.
        hero.dying = true;
        GameState.curLife[0] = 0;
        mp = GameState.curMana[1];
        keys(new int[] {Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE});
        assertFalse(hero.dying);
        assertEquals(GameState.heroMaxHp[0] * 15 / 100, GameState.curLife[0]);
        assertEquals(mp - 20, GameState.curMana[1]);
        // Two right soft key presses leave the page and the menu, back on the map.
        keys(new int[] {Emulator.RSK, Emulator.RSK});
        assertEquals(18, GameState.gameState);
    }

    @Test
    public void equipsFailsOnLevelAndUnequips() throws Exception {
        // Attack before equipping: sword 0 must add 50, and unequipping must bring it back to this
        // value.
        int attack = GameState.attack[1];
        // 装备, down to hero 1 (level 1; the bandit's fight raised hero 0 to 2), its weapon slot: the
        // picker offers 剑1 (item 0) and 剑2 (item 5, level 2)
        keys(new int[] {Emulator.RSK, Emulator.RIGHT, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE});
        assertEquals(0, GameState.equipmentSlots[1][0]);
        assertEquals(attack + 50, GameState.attack[1]);
        // The second sword needs level 2, so the message shows and the weapon slot keeps item 0.
        keys(new int[] {Emulator.FIRE, Emulator.FIRE});
        assertTrue(UiAssets.messageBox.isVisible());
        assertEquals(0, GameState.equipmentSlots[1][0]);
        // an empty cell unequips
        keys(new int[] {Emulator.FIRE, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE});
        assertEquals(-1, GameState.equipmentSlots[1][0]);
        assertEquals(attack, GameState.attack[1]);
        keys(new int[] {Emulator.RSK, Emulator.RSK});
    }

    @Test
    public void aHeroWithoutSkillsIgnoresTheSkillKeys() throws Exception {
        // Saved and restored in finally, as every later test sees the same static state.
        byte last = GameState.lastSkillIndex[1];
        int mp = GameState.curMana[1];
        GameState.lastSkillIndex[1] = -1;
        try {
            // 人物, hero 1 with no skill learned: up, down and 5 do nothing
            keys(new int[] {Emulator.RSK, Emulator.FIRE, Emulator.RIGHT, Emulator.DOWN, Emulator.UP, Emulator.FIRE});
            assertEquals(mp, GameState.curMana[1]);
        } finally {
            GameState.lastSkillIndex[1] = last;
        }
        keys(new int[] {Emulator.RSK, Emulator.RSK});
        assertEquals(18, GameState.gameState);
    }

    @Test
    public void equipsTheHeroInTheSlotAndShowsSixOfManySwords() throws Exception {
        // hero 2 in the second slot, as after hero 1 leaves and hero 2 joins; swords 10 to 30 owned too
        Actor second = (Actor) GameState.party.elementAt(1);
        // equipmentSlots is indexed by hero kind, so the item lands in row 2 and row 1 stays
        // empty.
        GameState.party.setElementAt(new Actor(2, GameState.npcCounter), 1);
        // Items 10, 15, 20, 25 and 30: with swords 0 and 5 that is seven swords for the picker.
        for (int item = 10; item <= 30; item += 5) {
            GameState.baseCounts[item] = 1;
        }
        try {
            keys(new int[] {Emulator.RSK, Emulator.RIGHT, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE});
            assertEquals(0, GameState.equipmentSlots[2][0]);
            assertEquals(-1, GameState.equipmentSlots[1][0]);
        } finally {
            // Undoes the swords, unequips hero 2 and puts the first actor back, even if an
            // assertion failed.
            for (int item = 10; item <= 30; item += 5) {
                GameState.baseCounts[item] = 0;
            }
            // an empty cell unequips
            keys(new int[] {Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE, Emulator.RSK, Emulator.RSK});
            GameState.party.setElementAt(second, 1);
        }
        assertEquals(-1, GameState.equipmentSlots[2][0]);
    }

    @Test
    public void usesAnItemOnAHurtHeroAndRefusesGear() throws Exception {
        // Choosing the third tab's first cell shows a message instead of using it, the refusal of
        // gear the test name refers to.
        keys(new int[] {Emulator.RSK, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE});
        assertTrue(UiAssets.messageBox.isVisible());
        keys(new int[] {Emulator.FIRE});
        // Moves the cursor to item 45, which a new game gives one of.
        while (GameMenuScreen.inventory[GameMenuScreen.inventoryCursor] != 45) {
            keys(new int[] {Emulator.RIGHT});
        }
        GameState.curLife[1] = 10;
        int count = GameState.baseCounts[45];
        keys(new int[] {Emulator.FIRE, Emulator.DOWN, Emulator.FIRE});
        // 10 HP plus the item's 50 makes 60, and one item 45 is used up.
        assertEquals(60, GameState.curLife[1]);
        assertEquals(count - 1, GameState.baseCounts[45]);
        keys(new int[] {Emulator.RSK, Emulator.RSK});
    }

    @Test
    public void questLogShowsTheLineOpcode66Set() throws Exception {
        // Two left presses from the first tab reach the quest log.
        keys(new int[] {Emulator.RSK, Emulator.LEFT, Emulator.LEFT, Emulator.FIRE});
        String[] lines = (String[]) menuField("questLines");
        assertEquals(TextStyle.dialogueTexts[1], lines[0]);
        keys(new int[] {Emulator.RSK, Emulator.RSK});
    }

    @Test
    public void systemSetsVolumeShowsHelpAndReturnsToTheTitle() throws Exception {
        // Right raises the volume by 25 and wraps past 100 to 0: 50 gives 75, 100 gives 0.
        int volume = GameState.musicSetting[0] + 25 > 100 ? 0 : GameState.musicSetting[0] + 25;
        // 系统, 游戏设置: right raises the volume, 5 saves it
        keys(new int[] {Emulator.RSK, Emulator.LEFT, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
            Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE});
        // The saved volume is the first byte of record 1 in the weixiaobao_music store.
        assertEquals(volume, RecordStorage.readRecord("weixiaobao_music", 1)[0]);
        keys(new int[] {Emulator.DOWN, Emulator.FIRE});
        ScrollingLabel help = (ScrollingLabel) menuField("helpBox");
        // The help box's first line is the first intro text split at width 180.
        assertEquals(ImageLoader.splitText(TextStyle.introTexts[0], 180)[0], help.lines[0]);
        // 返回主菜单 with the left soft key; a new game starts again from the title
        keys(new int[] {Emulator.RSK, Emulator.DOWN, Emulator.FIRE, Emulator.LSK});
        Emulator.waitForState(110);
        // A fresh game has one hero again, so the next test's setup reruns the bandit's fight.
        Emulator.choose(0);
        Emulator.waitForState(18);
    }
}
