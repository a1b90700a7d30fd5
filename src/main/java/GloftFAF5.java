/*
 * Serves as the MIDlet entry point. startApp gets the display, creates one GameCanvas on first
 * start and runs it on its own thread, and destroyApp shuts the canvas down before reporting
 * destruction. The static instance lets other code reach the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFAF5 extends MIDlet {

    static GloftFAF5 instance;
    static GameCanvas gameCanvas = null;
    private static Display display = null;
    
    public GloftFAF5() {
        instance = this;
    }
    
    public final void startApp() {
        if(display == null) {
            display = Display.getDisplay(this);
        }

        // The canvas and its thread are created only once. A later startApp, such as a resume
        // after the empty pauseApp, just shows the existing canvas again.
        if(gameCanvas == null) {
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            (new Thread(gameCanvas)).start();
        } else {
            display.setCurrent(gameCanvas);
        }
    }

    public final void pauseApp() { }

    public final void destroyApp(boolean unconditional) {
        if(gameCanvas != null) {
            GameCanvas.shutdown();
        }
        notifyDestroyed();
    }
}
