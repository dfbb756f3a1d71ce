package unnamed;

import java.util.Random;

/**
 * Shared UI singletons, set up once when the class is first used.
 */
public final class UiAssets {
   public static boolean musicEnabled;
   public static int currentScene;
   public static int currentStage;
   public static int[][] stageTable;
   public static boolean paused;
   public static Random random;
   public static SoundPlayer sceneRef;
   public static TileMap effectRef;
   public static Actor sceneBase;
   public static ScriptEngine timer;
   public static MessageBox settings;
   public static ChoiceDialog instance;
   public static WindowBorder player;

   static {
      musicEnabled = true;
      currentScene = 0;
      currentStage = 0;
      // 16 rows of 4 ints, all zero.
      stageTable = new int[16][4];
      paused = false;
      random = new Random();
      sceneRef = null;
      effectRef = null;
      timer = new ScriptEngine();
      settings = MessageBox.getInstance();
      // Reuses any ChoiceDialog already created, so instance and ChoiceDialog.instance are the
      // same object.
      if (ChoiceDialog.instance == null) {
         ChoiceDialog.instance = new ChoiceDialog();
      }

      instance = ChoiceDialog.instance;
      player = new WindowBorder();
   }
}
