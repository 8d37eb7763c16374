/*
 * Bridges a Flutter method channel to Android screen recording, device checks, app signature
 * checks and installed-package queries. Calls reach onMethodCall on the platform main thread.
 * bindScreenRecord creates the ScreenRecordController, and startScreenRecord and stopScreenRecord
 * then drive it; without a controller, startScreenRecord only logs. Screen capture consent runs
 * from requestScreenCapture to onActivityResult, which share projectionManager and the software
 * flag set by startScreenRecord. Package queries go to a single worker thread and are answered
 * back on the main looper. Activity attach, detach and config-change callbacks keep the result
 * listener and lifecycle observer on the current activity, and that observer keeps the static
 * paused flag in step.
 */
package com.zenvatro.flutter_screen_recording;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dialog.AlertDialogBuilder;

import record.RecordUtils;
import record.ScreenRecordController;

import shell.ShellUtils;

import logging.Logger;
import toast.ToastUtils;

/**
 * Acts as the plugin entry point, the method call handler, the activity result listener and the
 * activity lifecycle observer, so one object sees every channel call and every activity event.
 */
public class FlutterScreenRecordingPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
        PluginRegistry.ActivityResultListener, DefaultLifecycleObserver {
    /**
     * Set by bindScreenRecord and cleared by unbindScreenRecord, so it holds this plugin only
     * while a controller is bound.
     */
    public static FlutterScreenRecordingPlugin instance;
    /**
     * Static, so it reflects the last onPause or onResume of whichever activity this plugin is
     * observing.
     */
    public static boolean paused = false;
    public ActivityPluginBinding activityBinding = null;
    public MethodChannel channel = null;
    /**
     * Set in requestScreenCapture and reset to null after every request-1132 result, so each
     * consent result uses the manager from its own request.
     */
    public MediaProjectionManager projectionManager;
    /**
     * Null until bindScreenRecord and again after unbindScreenRecord, and each call that uses it
     * checks for null first.
     */
    public ScreenRecordController screenRecordController;
    /**
     * Its one thread runs the package queries in order, one at a time, so a slow query delays the
     * next.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main looper, because Flutter method channel replies have to be
     * sent on the platform main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by startScreenRecord and read when the capture consent result arrives, so it carries
     * the caller's choice across the consent screen.
     */
    public boolean software = false;

    /**
     * Logs the error unless stopStatus is 20, 5, 10 or 15. It notifies the user only while
     * ScreenRecordService reports it is running.
     */
    public static void reportError(Context context, int stopStatus, String errMsg) {
        if (stopStatus == 20
                || stopStatus == 5
                || stopStatus == 10
                || stopStatus == 15) {
            return;
        }
        Logger.e(errMsg);
        if (ScreenRecordService.isRunning()) {
            // Status 40 selects the first notification text, and every other status that got past
            // the filter selects the second.
            RecordUtils.showNotification(context, stopStatus == 40
                    ? "内存紧张，请移除其他后台应用或结束屏幕录制"
                    : "应用内存不足，请尽快结束屏幕录制");
            // A failure while building or showing the toast is printed and swallowed, so reporting
            // never throws to its caller.
            try {
                ToastUtils.show(errMsg + ScreenRecordService.getRecordInfo(), 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes status 0, which is not in the filter, so the error is always logged and a running
     * service gets the second notification text.
     */
    public static void reportError(Context context, String errMsg) {
        reportError(context, 0, errMsg);
    }

    public final void log(String message) {
        Logger.e(message);
    }

    public final Object hasPackagesPermission() throws Exception {
        return RecordUtils.hasPackagesPermission(activityBinding.getActivity());
    }

    /**
     * A null limit, as when the Dart side omits it, becomes 5 before the query runs.
     */
    public final Object getInstalledPackagesSummary(Integer limit) throws Exception {
        return RecordUtils.getInstalledPackagesSummary(
                activityBinding.getActivity(),
                limit == null ? 5 : limit
        );
    }

    /**
     * Runs on the executor thread. The task runs right here, and only the reply is posted to the
     * main looper, in the same way for success and failure.
     */
    public final void runAsync(Callable<Object> task, MethodChannel.Result result) {
        try {
            Object value = task.call();
            handler.post(() -> result.success(value));
        } catch (Throwable error) {
            // Some throwables carry no message, so toString() at least gives the class name.
            String message = error.getMessage() == null ? error.toString() : error.getMessage();
            // Every failure is reported under this one error code, whichever query threw.
            handler.post(() -> result.error("PACKAGE_QUERY_FAILED", message, null));
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1132 is the request code that requestScreenCapture passes to startActivityForResult, so
        // returning true here claims only our own consent result.
        if (requestCode == 1132) {
            try {
                // A refusal, or a manager cleared by an earlier result, reports start error 1 and
                // starts nothing.
                if (projectionManager == null || resultCode != Activity.RESULT_OK) {
                    ScreenRecordService.notifyStartError(1);
                } else {
                    ScreenRecordService.prepareProjection();
                    MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                    if (mediaProjection == null) {
                        ScreenRecordService.notifyStartError(1);
                    } else {
                        ScreenRecordService.start(mediaProjection, software);
                    }
                }
            } catch (Exception e) {
                // Any exception while obtaining or starting the projection is reported through the
                // controller and then signalled as start error 6.
                ScreenRecordController.reportError(screenRecordController, e);
                ScreenRecordService.notifyStartError(6);
            }
            // Cleared on every path, including errors, so a later result cannot reuse this
            // manager.
            projectionManager = null;
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Stores the binding so later calls can reach the activity, and registers this plugin for
        // activity results and lifecycle events.
        activityBinding = binding;
        activityBinding.addActivityResultListener(this);
        FlutterLifecycleAdapter.getActivityLifecycle(binding).addObserver(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Gives ToastUtils the application context, which outlives any one activity.
        ToastUtils.appContext = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.example/flutter_screen_recording");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onDetachedFromActivity() {
        // The activity is going away for good, so recording is stopped before the binding is
        // dropped.
        stopRecording();
        activityBinding.removeActivityResultListener(this);
        FlutterLifecycleAdapter.getActivityLifecycle(activityBinding).removeObserver(this);
        // After this, channel calls that read activityBinding have no activity until the plugin is
        // attached again.
        activityBinding = null;
    }

    /**
     * On a configuration change the result listener and the lifecycle observer leave the old
     * activity, and onReattachedToActivityForConfigChanges adds both to the new one.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activityBinding.removeActivityResultListener(this);
        FlutterLifecycleAdapter.getActivityLifecycle(activityBinding).removeObserver(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // shutdownNow stops the worker and discards any queued package queries, so none of them
        // reply.
        executor.shutdownNow();
        channel = null;
    }

    /**
     * Each case replies to result exactly once. Most reply at once, but checkEnvironment may reply
     * later from a dialog button, and the background queries reply from the main looper.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        log("onMethodCall:Name= " + call.method);
        if (call.arguments != null) {
            log("onMethodCall:Arguments==" + call.arguments);
        }
        switch (call.method) {
            case "startScreenRecord":
                // Every early exit below still answers true. The actual error code travels through
                // sendStartError on the controller instead.
                if (this.screenRecordController != null) {
                    String mp4Dir = call.argument("mp4Dir");
                    // These primitives are unboxed from the arguments, so the caller has to send
                    // maxRecordSecond, serverTime, checkSim and macState.
                    int maxRecordSecond = call.argument("maxRecordSecond");
                    long serverTime = call.argument("serverTime");
                    boolean checkSim = call.argument("checkSim");
                    int macState = call.argument("macState");
                    String digest = call.argument("digest");
                    String evidId = call.argument("evidId");
                    // On devices below Android 10, macState 2 is refused with start error 16.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                            && macState == 2) {
                        this.screenRecordController.sendStartError(16);
                        result.success(true);
                        return;
                    }
                    // The emulator check runs only when checkSim is true, and a positive result
                    // sends start error 14.
                    if (checkSim && DeviceCheckUtils.isEmulator(this.activityBinding.getActivity())) {
                        this.screenRecordController.sendStartError(14);
                        result.success(true);
                        return;
                    }
                    // A device flagged as faulty is refused with start error 15, whatever the
                    // other arguments say.
                    if (DeviceCheckUtils.isFaultyDevice()) {
                        this.screenRecordController.sendStartError(15);
                        result.success(true);
                        return;
                    }
                    // The software flag is optional and defaults to false. It is kept for the
                    // later ScreenRecordService.start call.
                    software = call.hasArgument("software") ? call.<Boolean>argument("software") : false;
                    screenRecordController.evidId = evidId;
                    // The server time in milliseconds is turned into a readable timestamp for the
                    // controller, while the raw value also goes to startRecord.
                    screenRecordController.serverTime = RecordUtils.formatTime("yyyy-MM-dd HH:mm:ss", serverTime);
                    // The checkSim flag is passed inverted.
                    this.screenRecordController.startRecord(mp4Dir, maxRecordSecond, serverTime, false, !checkSim, macState, digest);
                } else {
                    log("screen service no connect.");
                }
                result.success(true);
                break;
            case "stopScreenRecord":
                stopRecording();
                result.success(true);
                break;
            case "bindScreenRecord":
                // Publishes this plugin through the static field even when a controller already
                // exists.
                instance = this;
                // Binding is done once, so repeated bind calls keep the existing controller and
                // its service connection.
                if (this.screenRecordController == null) {
                    // self must be present, since it is unboxed. True binds ScreenRecordService
                    // directly; false uses the controller's default binding.
                    boolean self = call.argument("self");
                    this.screenRecordController = new ScreenRecordController(channel);
                    if (self) {
                        this.screenRecordController.bindService(this.activityBinding.getActivity(), ScreenRecordService.class);
                    } else {
                        this.screenRecordController.bindDefaultService(this.activityBinding.getActivity());
                    }
                }
                result.success(true);
                break;
            case "unbindScreenRecord":
                // The controller is released before it is dropped, and unbinding without a bind
                // still clears both fields and answers true.
                if (this.screenRecordController != null) {
                    this.screenRecordController.release();
                }
                this.screenRecordController = null;
                instance = null;
                result.success(true);
                break;
            case "isScreenRecording":
                // Reports false while no controller is bound, without asking any service.
                result.success(this.screenRecordController != null && this.screenRecordController.isRecording());
                break;
            case "openMarket":
                RecordUtils.openMarket(this.activityBinding.getActivity());
                result.success(true);
                break;
            case "moveTaskToBack":
                // A missing nonRoot counts as false, and a missing activity answers false without
                // moving anything.
                Boolean nonRoot = call.argument("nonRoot");
                Activity activity = activityBinding.getActivity();
                result.success(
                        activity != null && activity.moveTaskToBack(nonRoot != null && nonRoot)
                );
                break;
            case "requestIgnoreBatteryOptimizations":
                result.success(RecordUtils.requestIgnoreBatteryOptimizations(this.activityBinding.getActivity()));
                break;
            case "isIgnoreBatteryOptimizations":
                result.success(RecordUtils.isIgnoreBatteryOptimizations(this.activityBinding.getActivity()));
                break;
            case "requestPackagesPermission":
                result.success(RecordUtils.requestPackagesPermission(this.activityBinding.getActivity()));
                break;
            case "hasPackagesPermission":
                // Package queries can be slow, so they run on the worker thread instead of
                // blocking the main thread.
                runInBackground(result, this::hasPackagesPermission);
                break;
            case "getInstalledPackagesSummary":
                Integer limit = call.argument("limit");
                runInBackground(result, () -> getInstalledPackagesSummary(limit));
                break;
            case "toBootManagerActivity":
                Boolean noWayToSetting = call.argument("noWayToSetting");
                result.success(RecordUtils.toBootManagerActivity(this.activityBinding.getActivity(), noWayToSetting));
                break;
            case "verificateApp":
                verifyApp(call.argument("packageName"), call.argument("signature"), call.argument("appName"));
                result.success(true);
                break;
            case "checkEnvironment":
                // An emulator answers 2 straight away and shows no dialog.
                if (DeviceCheckUtils.isEmulator(this.activityBinding.getActivity())) {
                    result.success(2);
                    break;
                }
                // Kilobytes become gigabytes, rounded up unless the fraction is under 0.1. For
                // example, 7,823,456 kB is 7.46 GB, plus 0.9 is 8.36, which truncates to 8. The
                // 8,000,001 kB fallback gives 8 the same way.
                int totalMemory = (int) (getTotalMemoryKb() / 1024f / 1024 + 0.9f);
                AlertDialogBuilder dialog = new AlertDialogBuilder();
                dialog.setTitle("温馨提示");
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                StringBuffer message = new StringBuffer();
                message.append("经检测，您当前设备为安卓系统").append(Build.VERSION.RELEASE)
                        .append("，运行内存").append(totalMemory);
                // Three outcomes. Below Android 9, or under 6 GB, the user gets a one-button
                // dialog that answers 1. Android 12 or later with 8 GB or more answers 0 with no
                // dialog. Anything in between, such as Android 11 with 8 GB or Android 13 with 6
                // GB, gets a two-button dialog that answers 1 or 0.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || totalMemory < 6) {
                    // 告警：安卓版本<9 或 运行内存<6G
                    dialog.setMessage(message.append("G，无法支撑屏幕录制功能运行。该功能建议使用安卓系统≥12且运行内存≥8G，请更换设备进行取证！").toString());
                    // 单按钮（我知道了）
                    dialog.setSingleButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.success(1);
                        }
                    });
                } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && totalMemory >= 8)) {
                    // 放行：安卓版本≥12且运行内存≥8G
                    result.success(0);
                    // Leaves the switch early so no dialog is shown on this path.
                    break;
                } else {
                    // 录屏过程中，可能存在系统中断的情况。因此提示，并允许继续
                    dialog.setMessage(message.append("G，在录屏过程中，存在被系统中断的可能。若出现此情况，建议更换成安卓系统≥12且运行内存≥8G。").toString());
                    // 双按钮（暂不取证、继续取证）
                    dialog.setNegativeButton("暂不取证", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.success(1);
                        }
                    });
                    dialog.setPositiveButton("继续取证", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.success(0);
                        }
                    });
                }
                // 展示窗口
                dialog.show(this.activityBinding.getActivity());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Sets the static flag that marks the observed activity as paused until onResume clears it.
     */
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        paused = true;
    }

    /**
     * Mirrors onAttachedToActivity for the new activity created by the configuration change.
     * Recording is not stopped across the change.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activityBinding = binding;
        activityBinding.addActivityResultListener(this);
        FlutterLifecycleAdapter.getActivityLifecycle(binding).addObserver(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        paused = false;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
    }

    /**
     * Keeps the manager in projectionManager for onActivityResult, then starts the system consent
     * screen under request code 1132.
     */
    public void requestScreenCapture() {
        Activity currentActivity = activityBinding.getActivity();
        projectionManager = (MediaProjectionManager)
                currentActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            Intent intent = projectionManager.createScreenCaptureIntent();
            List<ResolveInfo> list = currentActivity.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // If no activity can handle the capture intent, the error is reported and start error
            // 17 is sent instead of launching it.
            if (list.isEmpty()) {
                String errMsg = "Unable to find explicit activity." + intent.getComponent();
                ScreenRecordController.reportMessage(screenRecordController, errMsg);
                ScreenRecordService.notifyStartError(17);
                return;
            }
            currentActivity.startActivityForResult(intent, 1132);
        } catch (Exception e) {
            // A failure while creating or launching the intent also sends start error 17 and drops
            // the manager, because no result will arrive.
            ScreenRecordController.reportError(screenRecordController, e);
            ScreenRecordService.notifyStartError(17);
            projectionManager = null;
        }
    }

    /**
     * Queues the task so its work runs off the main thread, while runAsync still sends the reply
     * on the main looper.
     */
    public final void runInBackground(MethodChannel.Result result, Callable<Object> task) {
        executor.execute(() -> runAsync(task, result));
    }

    /**
     * Does nothing while no controller is bound.
     */
    public final void stopRecording() {
        if (this.screenRecordController != null) {
            this.screenRecordController.stopRecord();
        }
    }

    /**
     * Returns kilobytes read from the first line of /proc/meminfo. On any failure it shows a toast
     * and returns 8,000,001 kB.
     */
    public final long getTotalMemoryKb() {
        try {
            String memInfo = ShellUtils.exec("cat /proc/meminfo");
            // The first line pads its fields with runs of spaces, so splitting on one space gives
            // empty pieces. The unit ends the line, so the number is the second-to-last piece, for
            // example 7823456 in "MemTotal:        7823456 kB".
            String[] values = memInfo.split("\n")[0].split(" ");
            return Long.parseLong(values[values.length - 2]);
        } catch (Exception e) {
            Logger.logException(e);
            ToastUtils.show("get totalMemory fail." + e.getMessage(), 1);
            return 8000001;
        }
    }

    /**
     * Compares the installed package's signature with the expected one, appends a report to the
     * recording log file, then shows the result in a dialog. The channel call has already been
     * answered before the user sees it.
     */
    public final void verifyApp(String packageName, String signature, String appName) {
        PackageManager packageManager = this.activityBinding.getActivity().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // A package that is not installed leaves packageInfo null. That exception is only
            // printed, and the signature lookup below receives null.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String installedSignature = RecordUtils.getSignature(packageInfo);
        // A null signature counts as not installed, and access is still true then, so the dialog
        // offers a way to get the app instead of the failure button.
        boolean access = installedSignature == null || installedSignature.equals(signature);
        String state = installedSignature == null ? "应用未安装" : (access ? "验真通过" : "验真失败");
        StringBuffer sb = new StringBuffer();
        sb.append("软件名称:").append(appName).append("\n")
                .append("验真时间:").append(RecordUtils.formatTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())).append("\n")
                .append("验真结果:").append(state);
        FileOutputStream fileOutputStream = null;
        try {
            File reportFile = new File(ScreenRecordService.getLogFilePath());
            // Opened in append mode, so each check adds a block to the existing log file instead
            // of replacing it.
            fileOutputStream = new FileOutputStream(reportFile, true);
            writeLine(fileOutputStream, "\r\n----------------------APP验真-------------------------");
            writeLine(fileOutputStream, "软件名称:" + appName);
            writeLine(fileOutputStream, "软件版本:" + (packageInfo == null ? "" : packageInfo.versionName));
            writeLine(fileOutputStream, "包名:" + packageName);
            writeLine(fileOutputStream, "应用签名:" + installedSignature);
            writeLine(fileOutputStream, "验真时间:" + RecordUtils.formatTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
            writeLine(fileOutputStream, "验真结果:" + state);
            writeLine(fileOutputStream, "");
        } catch (Exception e) {
            Logger.logException(e);
            ToastUtils.show(RecordUtils.getStackTrace(e), 3);
        } finally {
            RecordUtils.closeQuietly(fileOutputStream);
        }
        AlertDialogBuilder dialog = new AlertDialogBuilder();
        dialog.setTitle("APP应用验真");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(sb.toString());
        // Both button texts run the same openApp call. Only the label depends on whether a
        // signature was found.
        if (access) {
//            已安装：按钮【打开APP】；未安装：按钮【前往应用市场下载】
            dialog.setSingleButton((installedSignature == null) ? "前往应用市场下载" : "打开APP",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RecordUtils.openApp(activityBinding.getActivity(), packageManager, packageName);
                        }
                    });
        } else {
//            验真失败：按钮【结束取证】，不支持跳转
            dialog.setSingleButton("结束取证", null);
        }
        dialog.show(this.activityBinding.getActivity());
    }

    /**
     * Writes one UTF-8 line ended by CR LF. A null stream makes it a no-op.
     */
    public final void writeLine(FileOutputStream output, String line) {
        if (output == null) {
            return;
        }
        try {
            output.write(line.getBytes(StandardCharsets.UTF_8));
            output.write('\r');
            output.write('\n');
        } catch (IOException e) {
            Logger.logException(e);
        }
    }
}
