package unnamed;

/** Reports a broken expectation on the console. */
public final class Debug {
    public static void check(boolean condition, String message) {
        if (!condition) {
            System.out.println("check failed: " + message);
        }
    }
}
