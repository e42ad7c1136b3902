/*
 * MIDlet entry point: shows the game canvas and starts its thread, then on destroy commits
 * settings and saves the record through TournamentCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Euro2008S40 extends MIDlet {
    private GameCanvas mainScreen; 
    public Euro2008S40() {
    	System.gc();
        mainScreen = new GameCanvas(this);
    }
    public void startApp() {
        if (mainScreen != null) {
            Display.getDisplay(this).setCurrent(mainScreen);
            // The MIDP lifecycle can call startApp again after pauseApp, and each call runs
            // startThread again.
            mainScreen.startThread();
        }
    }
    public void pauseApp() {}
    public void destroyApp(boolean u) {
        TournamentCanvas.commitSettings();
        TournamentCanvas.saveRecord();
    }
}
