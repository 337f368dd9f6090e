package unnamed;

/** Starts the current stage again: its map, its actors and the hero at the start. */
public final class StageReset {
    public static void reset() {
        EvilHunterCanvas.loadStage(EvilHunterCanvas.stageIndex);
    }
}
