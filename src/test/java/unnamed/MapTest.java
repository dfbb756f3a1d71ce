/*
 * Puts the game on a new game's map, then drives the script engine and the tile map directly
 * through their static and reflected fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Script lines and map cells on a new game's map that the game's own data do not use. */
public class MapTest {
    /**
     * Reuses the running game and starts a new one only from the title state 110, so each test
     * works whichever runs first.
     */
    static void onTheMap() throws Exception {
        Emulator.title();
        if (GameState.gameState == 110) {
            Emulator.newGame();
        }
    }

    @Test
    public void scriptRunsOnPastAnUnseenLabelAModuloByZeroAndAHideBeforeAShow() throws Exception {
        onTheMap();
        ScriptEngine.setVar("s", 7);
        ScriptEngine.setVar("mini", 0);
        // Each line is an opcode char and its arguments; s is set to 1 and then to 5 % mini with
        // mini 0, so s ending at 0 shows the script ran on past the modulo by zero, and the later
        // 77 line still adds one effect.
        String[] script = {(char) 89 + "a", (char) 8 + "s=1", "Q", (char) 8 + "s=5%mini", (char) 77 + "false",
            (char) 77 + "true,/fx.png,3,3,0,0,false"};
        ScriptEngine.lines.removeAllElements();
        for (int i = 0; i < script.length; i++) {
            ScriptEngine.lines.addElement(script[i]);
        }
        ScriptEngine.lineIndex = 0;
        ScriptEngine.runState = 1;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ScriptEngine.runState == 0;
            }
        });
        assertEquals(0, ScriptEngine.getVar("s"));
        assertEquals(1, GameState.effectCount);
    }

    @Test
    public void drawsALowerTileFromASecondTileSet() throws Exception {
        onTheMap();
        TileMap map = UiAssets.map;
        // Two copies of set 0's image make set index 1 valid.
        map.tileImages = new Image[] {map.tileImages[0], map.tileImages[0]};
        java.lang.reflect.Field f = TileMap.class.getDeclaredField("tileSetIndex");
        f.setAccessible(true);
        // cell 3,3: upper tiles from set 0, lower tiles from set 1
        ((short[][]) f.get(map))[3][3] = 0x10;
        map.setTile(1, 3, 3, 1, 0);
        // a wrong set index throws here
        map.draw(Image.createImage(240, 320).getGraphics(), 0, 0);
    }
}
