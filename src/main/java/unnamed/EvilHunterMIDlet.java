package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: the records, then the canvas full screen with its loop going. */
public final class EvilHunterMIDlet extends MIDlet {
    private EvilHunterCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            Records.loadRecords();
            canvas = new EvilHunterCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
