package unnamed;

/** The muzzle effect (an Anim look) of each shot type. */
public final class ShotData {
    public static final short[] effectIds = { 7, 8 };
}
