/*
 * Holds the difficulty level as one shared number, starting at 1.
 */
package unnamed;

/** The difficulty setting. */
public final class Difficulty {
    public static int setting = 1;

    public static int level() {
        return setting;
    }
}
