package unnamed;

/** What each actor type is: by type id, its kind, its first flag bits; by object index, its Anim look. */
public final class StageData {
    /**
     * Kinds: 0 hero, 1 section (Checkpoint), 2 enemy, 3 shell, 34 door, 26 box, 21 platform, 40 bar, 41 pole,
     * 42 swing, 50 a form a door turns the hero into (never in the stage's play itself).
     */
    public static final short[] typeTable = { 1, 0, 2, 3, 34, 26, 21, 40, 41, 42, 50 };
    public static final int[] typeFlags = { 0, 0, 0x1000001, 0x1000000, 1, 0x1000010, 0x20, 0, 0, 0, 0 };
    public static final short[] objectIds = { 6, 0, 1, 2, 3, 4, 5, 9, 10, 11, 12 };
}
