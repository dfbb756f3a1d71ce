package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;

/**
 * MIDlet entry point. The constructor builds the game canvas, makes it current and starts its
 * loop once, so all of it exists before startApp runs.
 */
public class CondorHeroMidlet extends MIDlet {

    public static CondorHeroMidlet instance;
    public static GameState gameData;
    private static Display display;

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
        gameData = new GameState();
        display = Display.getDisplay(this);
        display.setCurrent(gameData);
        gameData.startGame();
    }

    public final void openWebsite() {

        // A failed platform request is swallowed and the game keeps running.
        try {
            platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (Exception ex) {
        }
    }
}
