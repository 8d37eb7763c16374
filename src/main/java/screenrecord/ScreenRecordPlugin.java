/*
 * Connects Dart to the screen-recording service through the method channel it opens when it joins
 * the engine. bindScreenRecord creates one ScreenRecordCallback on that channel and binds it to a
 * service. startScreenRecord, stopScreenRecord and isScreenRecording then act through that
 * callback, and unbindScreenRecord releases it. The activity binding stored on attach supplies the
 * activity for permission, battery and task calls. It also routes activity results back here,
 * where a granted screen capture starts the recording service. The static instance points at this
 * plugin between bind and unbind.
 */
package screenrecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.zenvatro.flutter_screen_recording.ScreenRecordService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import logging.Logger;
import record.RecordUtils;
import toast.ToastUtils;

public class ScreenRecordPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    public static ScreenRecordPlugin instance;
    public ActivityPluginBinding activityBinding = null;
    public ScreenRecordCallback recordCallback;
    public MethodChannel channel = null;
    
    /**
     * Holds a value only between requestScreenCapture and the matching activity result, which
     * reads it and then clears it.
     */
    public MediaProjectionManager projectionManager;
    
    /*
     * Logs the message and, while recording, warns the user that memory is low.
     * Levels 5, 10, 15 and 20 are ignored.
     * */
    public static void handleRecordError(Context context, int what, String message) {
        // Any other code, including 0 from handleError, is logged. The warning picks a separate
        // tip for code 40, about memory pressure from other background apps; every other code gets
        // the general low-memory tip.
        if (what != 20 && 
            what != 5 &&
            what != 10 &&
            what != 15) {
            Logger.e(message);
            // 如果录屏正常录制中才弹起提示
            if (ScreenRecordService.isRunning()) {
                String tips = (what == 40) ? "内存紧张，请移除其他后台应用或结束屏幕录制" : "应用内存不足，请尽快结束屏幕录制";
                RecordUtils.showNotification(context, tips);
                // A toast failure is printed and swallowed so it does not reach the caller.
                try {
                    ToastUtils.show(message + ScreenRecordService.getRecordInfo(), 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    /**
     * Uses code 0, so the message is always logged and, during a recording, answered with the
     * general low-memory tip.
     */
    public static void handleError(Context context, String message) {
        handleRecordError(context, 0, message);
    }
    
    
    public final void logMessage(String str) {
        Logger.e(str);
    }
    
    
    /**
     * Asks the user for screen-capture permission with request code 1132, and the answer comes
     * back through onActivityResult. An activity must be attached.
     */
    public void requestScreenCapture() {
        Activity activity = activityBinding.getActivity();
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent mediaProjectionIntent = projectionManager.createScreenCaptureIntent();
        activity.startActivityForResult(mediaProjectionIntent, 1132);
    }
    
    
    public final void stopRecording() {
        if (recordCallback != null)
            recordCallback.stopRecord();
    }
    
    
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        // Handles only request code 1132. A null projection reports start error 1, and an
        // exception is reported through the callback and as start error 6.
        if (requestCode == 1132) {
            try {
                MediaProjection mediaProjection = (projectionManager == null ? null : projectionManager.getMediaProjection(resultCode, data));
                if (mediaProjection == null) {
                    ScreenRecordService.notifyStartError(1);
                } else {
                    ScreenRecordService.start(mediaProjection, false);
                }
            } catch (Exception e) {
                ScreenRecordCallback.reportError(recordCallback, e);
                ScreenRecordService.notifyStartError(6);
            }
            // Cleared on every outcome, so a later result with this code finds no manager and
            // reports error 1.
            projectionManager = null;
            result = true;
        }
        return result;
    }
    
    
    @Override // FlutterPlugin
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Also gives ToastUtils the application context it shows toasts with.
        ToastUtils.appContext = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.example/flutter_screen_recording");
        channel.setMethodCallHandler(this);
    }
    
    
    @Override // ActivityAware
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
        binding.addActivityResultListener(this);
    }
    
    
    @Override // ActivityAware
    public void onDetachedFromActivity() {
        // Stops any running recording before the activity binding is dropped.
        stopRecording();
        activityBinding.removeActivityResultListener(this);
        activityBinding = null;
    }
    
    
    @Override // FlutterPlugin
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }
    
    
    @Override // ActivityAware
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activityBinding = binding;
        binding.addActivityResultListener(this);
    }
    
    
    @Override // ActivityAware
    public void onDetachedFromActivityForConfigChanges() {
        // Keeps activityBinding through the configuration change; the reattach callback replaces
        // it and registers again.
        this.activityBinding.removeActivityResultListener(this);
    }
    
    
    @Override // MethodChannel.MethodCallHandler
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        logMessage("onMethodCall:Name= " + method);
        if (call.arguments != null) {
            logMessage("onMethodCall:Arguments==" + call.arguments);
        }
        switch (method) {
            case "bindScreenRecord":
                instance = this;
                // A second bind returns true without creating another callback.
                if (recordCallback != null) {
                    result.success(true);
                    return;
                }
                // Must be sent, since it is unboxed to a primitive. It picks ScreenRecordService
                // or the connection's default service.
                boolean self = call.argument("self");
                recordCallback = new ScreenRecordCallback(channel);
                if (self) {
                    recordCallback.bindService(activityBinding.getActivity(), ScreenRecordService.class);
                } else {
                    recordCallback.bindDefaultService(activityBinding.getActivity());
                }
                result.success(true);
                break;
            case "unbindScreenRecord":
                if (recordCallback != null)
                    recordCallback.release();
                recordCallback = null;
                instance = null;
                result.success(true);
                break;
            case "startScreenRecord":
                // With no bound callback the call only logs, but it still reports success.
                if (recordCallback != null) {
                    // Each argument must be present, since the numbers and flags are unboxed to
                    // primitives. The key macState carries the microphone setting, and checkSim is
                    // passed on negated.
                    String mp4Dir = call.argument("mp4Dir");
                    int maxRecordSecond = call.argument("maxRecordSecond");
                    long serverTime = call.argument("serverTime");
                    boolean checkSim = call.argument("checkSim");
                    int micAudio = call.argument("macState");
                    String digest = call.argument("digest");
                    this.recordCallback.evidId = call.argument("evidId");
                    this.recordCallback.startRecord(mp4Dir, maxRecordSecond, serverTime, false, !checkSim, micAudio, digest);
                } else {
                    logMessage("screen service no connect.");
                }
                result.success(true);
                break;
            case "stopScreenRecord":
                stopRecording();
                result.success(true);
                break;
            case "hasPackagesPermission":
                result.success(RecordUtils.hasPackagesPermission(activityBinding.getActivity()));
                break;
            case "isScreenRecording":
                // False whenever no callback is bound.
                result.success(recordCallback != null && recordCallback.isRecording());
                break;
            case "moveTaskToBack":
                // A missing nonRoot counts as false, and a null activity gives false.
                Boolean nonRoot = call.argument("nonRoot");
                Activity activity = activityBinding.getActivity();
                result.success(activity != null && activity.moveTaskToBack(nonRoot != null && nonRoot));
                break;
            case "requestPackagesPermission":
                result.success(RecordUtils.requestPackagesPermission(activityBinding.getActivity()));
                break;
            case "requestIgnoreBatteryOptimizations":
                result.success(RecordUtils.requestIgnoreBatteryOptimizations(activityBinding.getActivity()));
                break;
            case "isIgnoreBatteryOptimizations":
                result.success(RecordUtils.isIgnoreBatteryOptimizations(activityBinding.getActivity()));
                break;
            case "toBootManagerActivity":
                Boolean noWayToSetting = call.argument("noWayToSetting");
                result.success(RecordUtils.toBootManagerActivity(activityBinding.getActivity(), noWayToSetting));
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
