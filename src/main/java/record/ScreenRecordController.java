package record;

import io.flutter.plugin.common.MethodChannel;
import screenrecord.ScreenRecordCallback;

/**
 * The current plugin's connection to the recording service: the older callback with the server
 * time of the recording and its start errors.
 */
public class ScreenRecordController extends ScreenRecordCallback {
    /**
     * Public and never set in this class, so it is null until its owner stores a value.
     */
    public String serverTime;

    public ScreenRecordController(MethodChannel channel) {
        super(channel);
    }

    /**
     * A start error reaches Dart as the service's do: through onCallbackUI.
     */
    public void sendStartError(int code) {
        // Sent through the inherited callback, so Dart gets start errors the same way as the
        // service's own errors.
        onCallbackUI(code);
    }
}
