package unnamed;

/** The debug views. */
public final class Settings {
    /** drawMap draws the tile attributes' grid in place of the map. */
    public static boolean showCollisionGrid;
    /** drawTiles marks the tile attributes on the map. */
    public static boolean showTileTags;
}
