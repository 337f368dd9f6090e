package unnamed;

/**
 * The keys as bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32/64 turn left/right and walk,
 * 256/512 the same on the other pair of keys, 128 jump from a stand, 16384 jump and close attack.
 * Key events gather between frames; update() makes them this frame's.
 */
public final class Input {
    private static int down;
    private static int gatheredPressed;
    private static int gatheredReleased;
    private static int framePressed;
    private static int frameReleased;

    public static synchronized void keyDown(int bits) {
        down |= bits;
        gatheredPressed |= bits;
    }

    public static synchronized void keyUp(int bits) {
        down &= ~bits;
        gatheredReleased |= bits;
    }

    public static synchronized void update() {
        framePressed = gatheredPressed;
        frameReleased = gatheredReleased;
        gatheredPressed = 0;
        gatheredReleased = 0;
    }

    public static boolean pressed(int bits) {
        return (framePressed & bits) != 0;
    }

    public static boolean held(int bits) {
        return (down & bits) != 0;
    }

    public static boolean released(int bits) {
        return (frameReleased & bits) != 0;
    }

    public static boolean anyReleased() {
        return frameReleased != 0;
    }

    /** This frame's presses and releases are used up. */
    public static void consume() {
        framePressed = 0;
        frameReleased = 0;
    }
}
