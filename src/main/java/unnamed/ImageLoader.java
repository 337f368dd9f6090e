package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/** Images from the jar, and the small sums the actors share. */
public final class ImageLoader {
    private static final Random random = new Random();

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            throw new RuntimeException("no image " + name);
        }
    }

    /** A whole number from low to high, both included. */
    public static int random(int low, int high) {
        return low + Math.abs(random.nextInt() % (high - low + 1));
    }

    /** The x of radius at angle, 0..128 being half a circle from the right through down to the left. */
    public static int polarX(int radius, int angle) {
        return (int) (radius * Math.cos(angle * Math.PI / 128));
    }

    public static int polarY(int radius, int angle) {
        return (int) (radius * Math.sin(angle * Math.PI / 128));
    }

    /** Whether two rects {left, top, right, bottom}, edges included, overlap. */
    public static boolean overlaps(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }
}
