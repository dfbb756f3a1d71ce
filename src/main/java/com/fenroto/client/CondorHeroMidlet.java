package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameData;

/**
 * MIDlet entry point. The constructor builds the shared GameData and the canvas and makes the
 * canvas current, so both exist before startApp runs.
 */
public class CondorHeroMidlet extends MIDlet {

    public static CondorHeroMidlet instance;
    public static GameData gameData;
    private static Display display;
    private GameCanvas gameCanvas;

    /**
     * Runs on first start and again on every resume, so showNotify is called each time.
     */
    public void startApp() {
        gameData.showNotify();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    //=======================================================
//=================== CONSTRUCTOR METHOD =========================
//=======================================================

    public CondorHeroMidlet() {
        instance = this;
        gameData = new GameData();
        gameCanvas = new GameCanvas(this, gameData);
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    public final void openWebsite() {

        // A failed platform request is swallowed and the game keeps running.
        try {
            platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (Exception ex) {
        }
    }
}
