/*
 * Receives recording events from the connection it extends and forwards each one to Dart over a
 * Flutter MethodChannel, as a single value or a map of named fields. The plugin sets evidId before
 * a recording starts, and the start and stop events carry it back. After release the channel is
 * null, so later events are only logged. The static helpers let other code report errors through a
 * bound instance when it has one.
 */
package screenrecord;

import android.content.DialogInterface;

import dialog.AlertDialogBuilder;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import logging.Logger;
import recording.RecordConnection;
import recording.RecordListener;

public class ScreenRecordCallback extends RecordConnection {
    public MethodChannel methodChannel = null;
    public String evidId;
    
    
    public ScreenRecordCallback(MethodChannel methodChannel) {
        this.methodChannel = methodChannel;
    }
    
    
    /**
     * Runs when the auto-complete dialog is dismissed and reports the recording as stopped, with
     * its file path.
     */
    private void onStopDialogConfirm(String mp4Path, DialogInterface dialog) {
        onStopRecordUI(mp4Path);
    }
    
    
    /**
     * Prints the stack trace, then passes the exception's message on to reportMessage.
     */
    public static void reportError(RecordListener callback, Exception e) {
        e.printStackTrace();
        reportMessage(callback, e.getMessage());
    }
    
    
    /**
     * Sends the message to Dart as a sendLog event when callback is this class, and only logs it
     * otherwise, including when callback is null.
     */
    public static void reportMessage(RecordListener callback, String message) {
        if (callback instanceof ScreenRecordCallback) {
            ((ScreenRecordCallback)callback).sendEvent("sendLog", message);
        } else {
            Logger.e(message);
        }
    }
    
    
    @Override
    public void onCallbackUI(int code) {
        sendEvent("onCallbackUI", code);
    }
    
    
    @Override
    public void onDurationUI(int duration, String text) {
        Map<String, Object> map = new HashMap<>();
        map.put("duration", duration);
        map.put("formatText", text);
        sendEvent("onDurationUI", map);
    }
    
    
    @Override
    public void onStartRecordingUI(String filepath) {
        Map<String, Object> map = new HashMap<>();
        map.put("text", filepath);
        map.put("evidId", evidId);
        sendEvent("onStartRecordingUI", map);
    }
    
    
    @Override
    public void onStopRecordUI(String filepath) {
        Map<String, Object> map = new HashMap<>();
        map.put("text", filepath);
        map.put("evidId", evidId);
        sendEvent("onStopRecordUI", map);
    }
    
    
    @Override
    public void onTakeShotOkUI(int shotSize) {
        sendEvent("onTakeShotOkUI", shotSize);
    }
    
    
    @Override
    public void onRebindService(int allShotSize, int duration, String text) {
        Map<String, Object> map = new HashMap<>();
        map.put("allShotSize", allShotSize);
        map.put("duration", duration);
        map.put("formatText", text);
        sendEvent("rebindService", map);
    }
    
    
    /**
     * Shows a non-cancelable dialog naming the file. Once it is dismissed, onStopRecordUI is sent
     * with mp4Path, so Dart gets a stop event for the automatically completed recording.
     */
    @Override
    public void onAutoComplete(String mp4Name, String mp4Path, int duration) {
        new AlertDialogBuilder()
            .setMessage(mp4Name)
            .setTitle("自动完成")
            .setCancelable(false)
            .setOnDismissListener(d->onStopDialogConfirm(mp4Path, d))
            .setPositiveButton("我知道了", null)
            .show(context);
    }
    
    
    /**
     * Unbinds the service before dropping the channel. From then on sendEvent logs a failure
     * instead of calling into Dart.
     */
    public void release() {
        this.unbindService();
        this.methodChannel = null;
    }
    
    
    /**
     * Every event to Dart goes out through here. A null channel means release has run or no
     * channel was given.
     */
    public final void sendEvent(String method, Object msg) {
        if (methodChannel == null) {
            Logger.e("JavaEventChannel send failure...");
        } else {
            methodChannel.invokeMethod(method, msg);
        }
    }
}
