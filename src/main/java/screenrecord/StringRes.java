package screenrecord;

/**
 * Holds one string resource identifier, set once in a static initializer.
 */
public final class StringRes {
    public static final int stringId;
    static {
        stringId = 2131755170;
    }
}
