/*
 * Holds one drawable resource identifier, set once in a static initializer.
 */
package screenrecord;

public final class DrawableRes {
    public static final int drawableId;
    
    static {
        drawableId = 2131165269;
    }
}
