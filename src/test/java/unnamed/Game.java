package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's Headless, stops its loop and lets a test drive the frames. */
final class Game {
    static EvilHunterCanvas canvas;

    /**
     * The MIDlet starts only once per JVM; later calls return the same canvas. Headless runs on a
     * daemon thread so it cannot keep the JVM alive. The wait is at most 500 × 20 ms = 10 s for
     * the canvas, whose own loop is then stopped so only frames() advances the game.
     */
    static EvilHunterCanvas start() throws InterruptedException {
        if (canvas == null) {
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml",
                        "unnamed.EvilHunterMIDlet" });
                }
            });
            emulator.setDaemon(true);
            emulator.start();
            for (int i = 0; i < 500 && !(current() instanceof EvilHunterCanvas); i++) {
                Thread.sleep(20);
            }
            canvas = (EvilHunterCanvas) current();
            canvas.stop();
            // Gives the stopped loop time to end before the tests tick the game themselves.
            Thread.sleep(200);
        }
        return canvas;
    }

    private static Object current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts stage n afresh: the hero with new counters, as at a new game. */
    static PlayerActor stage(int n) throws InterruptedException {
        start();
        // Counters are reset before the stage loads. Two frames after showing scene 1 let the
        // stage settle before the test reads it.
        EvilHunterCanvas.actorHolder.resetCounters();
        EvilHunterCanvas.loadStage(n);
        EvilHunterCanvas.setPaused(false);
        EvilHunterCanvas.setScene(1);
        frames(2);
        return EvilHunterCanvas.actorHolder;
    }

    /** Stage 0 afresh with the hero's feet put at (x, feet). */
    static PlayerActor heroAt(int x, int feet) throws InterruptedException {
        PlayerActor hero = stage(0);
        // Pixels go in the upper bits: x 560 becomes 143360.
        hero.posX = x << 8;
        hero.posY = feet << 8;
        frames(2);
        return hero;
    }

    /** The actor of the stage with the id. */
    static BaseObject actor(int id) {
        return EvilHunterCanvas.actorSlots[EvilHunterCanvas.slotOfActor[id]];
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            EvilHunterCanvas.tick();
        }
    }

    /** Holds the phone key for n frames, then lets it go. */
    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        // One frame after the release lets the game see the key up before the next step.
        frames(1);
    }

    static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static Image screen() {
        // 240 × 320, the canvas size StartTest checks.
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        return screen;
    }
}
