/*
 * Runs the MIDlet lifecycle around one shared GameWorld screen. startApp creates it and starts its
 * thread on the first call and resumes it later; pauseApp and destroyApp forward to pause and
 * shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMidlet extends MIDlet
{

    static GameWorld screen = null;
    static Display display = null;

    static cMidlet instance;

   public cMidlet() {
        instance = this;
    }



    public final void startApp() {
        if (display ==  null) {
            display = Display.getDisplay(this);
        }
        // A later startApp after a pause reuses the screen rather than starting a second thread.
        if (screen == null) {
            screen = new GameWorld(instance);

            display.setCurrent(screen);
            new Thread (screen).start();
        } else {
            display.setCurrent(screen);
            screen.resume();
        }
    }
    public final void pauseApp() {
       this.notifyPaused();
       screen.pause();
    }
    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            GameWorld.shutdown(true);
        }

        this.notifyDestroyed();
    }

}
