package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts on the application context that the plugins hand on when they attach.
 */
public class ToastUtils {
    /**
     * Must be set before show is called; a null context fails in Toast.makeText.
     */
    public static Context appContext;

    /**
     * Shows the text; from 3 seconds on the toast is long.
     */
    public static void show(String text, int seconds) {
        // For example, 2 seconds gives a short toast and 3 gives a long one.
        Toast.makeText(appContext, text, seconds >= 3 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
