package unnamed;

/** The effect (an Anim look) that each shot type leaves along its reach. */
public final class ShotData {
    public static final short[] effectIds = { 7, 8 };
}
