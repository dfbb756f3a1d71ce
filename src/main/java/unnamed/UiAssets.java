/*
 * Holds static game-wide state and shared UI objects, built once in the static block when the
 * class is first used: a Random, a ScriptEngine, the MessageBox instance, the ChoiceDialog and a
 * WindowBorder. music and map start as null, the map offsets at 0, and trail as a 16 by 4 array of
 * zeros.
 */
package unnamed;

import java.util.Random;

public final class UiAssets {
   public static boolean musicEnabled;
   public static int mapOffsetX;
   public static int mapOffsetY;
   public static int[][] trail;
   public static boolean playerWalking;
   public static Random random;
   public static SoundPlayer music;
   public static TileMap map;
   public static Actor player;
   public static ScriptEngine scriptEngine;
   public static MessageBox messageBox;
   public static ChoiceDialog choiceDialog;
   public static WindowBorder windowBorder;

   static {
      musicEnabled = true;
      mapOffsetX = 0;
      mapOffsetY = 0;
      trail = new int[16][4];
      playerWalking = false;
      random = new Random();
      music = null;
      map = null;
      scriptEngine = new ScriptEngine();
      messageBox = MessageBox.getInstance();
      // Reuses any ChoiceDialog already created, so choiceDialog and ChoiceDialog.instance are the
      // same object.
      if (ChoiceDialog.instance == null) {
         ChoiceDialog.instance = new ChoiceDialog();
      }

      choiceDialog = ChoiceDialog.instance;
      windowBorder = new WindowBorder();
   }
}
