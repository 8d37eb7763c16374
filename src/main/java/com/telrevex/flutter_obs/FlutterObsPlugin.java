/*
 * Exposes native OBS file uploads to Flutter. Calls on the method channel are forwarded to one
 * ObsJavaEventChannel, which starts and cancels per-file uploads and also serves as the stream
 * handler for the event channel. Upload status maps are produced on executor threads, so each one
 * is posted to the main looper before it is pushed to the Dart event stream.
 */
package com.telrevex.flutter_obs;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.List;

public class FlutterObsPlugin implements FlutterPlugin, MethodCallHandler {
    private static final String methodChannel = "com.obs.navigator";
    public static final String eventChannel = "com.obs/eventChannel";

    private MethodChannel mChannel;
    private EventChannel mEventChannel;

    private ObsJavaEventChannel mEventHandler;
    /**
     * Bound to the main looper, so every event sink write happens on the platform thread whichever
     * upload thread produced it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private void runOnUiThread(Runnable fn){
        mHandler.post(fn);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), methodChannel);
        mChannel.setMethodCallHandler(this);

        // getInstance builds a new handler on each call, so each engine attachment gets its own
        // manager map and executor.
        mEventHandler = ObsJavaEventChannel.getInstance();
        mEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), eventChannel);
        mEventChannel.setStreamHandler(mEventHandler);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if(this.mChannel != null){
            this.mChannel.setMethodCallHandler(null);
        }

        if(this.mEventChannel != null){
            this.mEventChannel.setStreamHandler(null);
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        String method = call.method;
        boolean success = false;
        if ("getPlatformVersion".equals(method)) {
            result.success("Android " + Build.VERSION.RELEASE);

        } else if ("startUpload".equals(method)) {
            // Each map in evids holds one file's upload parameters under the keys OBSManager
            // reads, such as filePath and bucketName. The reply is true for any non-empty list,
            // even when every file is already uploading.
            List<HashMap<String, Object>> evids = call.argument("evids");
            success = mEventHandler != null && mEventHandler.startUpload(evids, data -> runOnUiThread(()->{
                if(mEventHandler != null)
                    mEventHandler.eventSink(data);
            }));
            result.success(success);

        } else if("cancelUpload".equals(method)){
            String filePath = call.argument("filePath");
            // True only when a manager is registered under exactly this path.
            success = mEventHandler != null && mEventHandler.cancelUpload(filePath);
            result.success(success);

        } else {
            result.notImplemented();
        }
    }
}
