package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.ResolveInfo;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import com.telrevex.flutter_obs.FlutterObsPlugin;
import com.zenvatro.flutter_screen_recording.FlutterScreenRecordingPlugin;
import com.zenvatro.flutter_screen_recording.ScreenRecordService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import obs.server.ObsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import screenrecord.ScreenRecordPlugin;

/**
 * The example: does the Flutter engine's part for both plugins under Robolectric (the Android
 * host), then runs the calls file named by -Dcalls, one line a call, and prints every result,
 * event and method invoked on the Dart side. Its host lines do what the system, the device or the
 * person would:
 * <pre>
 *   channel method {json arguments}    a call, delivered on the main thread
 *   wait N                             N ms pass for the main looper and the other threads
 *   consent yes|no                     answers the screen-capture prompt
 *   tap positive|negative              taps a button of the dialog on screen
 *   trim LEVEL                         the system trims the recording service's memory
 *   install PACKAGE                    the device has this app (its signature is printed)
 *   obs-server ACCESS_KEY [FOLDER]     starts the OBS server replacement; ${endpoint} in later
 *                                      lines is its address
 *   old-plugin                         registers screenrecord.ScreenRecordPlugin instead of the
 *                                      current recording plugin
 * </pre>
 * The tests use the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public static final String OBS = "com.obs.navigator";
    public static final String RECORDING = "com.example/flutter_screen_recording";

    /** What the plugins answered and sent, in order: results and Dart-side messages. */
    public final List<Object> results = new ArrayList<>();
    /**
     * Each entry is {channel, method, arguments}, in the order the plugins sent them.
     */
    public final List<Object[]> toDart = new ArrayList<>();
    public Activity activity;
    public ActivityPluginBinding activityBinding;
    public ScreenRecordService service;
    public ObsServer obsServer;
    private BinaryMessenger messenger;
    private FlutterPlugin.FlutterPluginBinding pluginBinding;
    private FlutterPlugin recordingPlugin;
    /**
     * Put into later call lines as ${endpoint}; empty until an obs-server line has run.
     */
    private String endpoint = "";
    /**
     * How many toasts have already been printed.
     */
    private int toasts;
    /**
     * Notifications already printed, so each is printed once.
     */
    private final Set<Notification> notifications = new HashSet<>();
    private Dialog lastDialog;

    @Test
    public void run() throws Exception {
        attach();
        try {
            for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath(), StandardCharsets.UTF_8)) {
                // The # check runs on the untrimmed line, so an indented # line is still run as a
                // call.
                if (!line.isBlank() && !line.startsWith("#")) {
                    print("> " + line);
                    runLine(line.trim().replace("${endpoint}", endpoint));
                }
            }
        } finally {
            // The server is stopped even when a line throws.
            if (obsServer != null) {
                obsServer.stop();
            }
        }
    }

    /** Attaches both plugins as the engine does, and sets up what the system gives them. */
    public void attach() {
        // A fresh process: no plugin is bound yet.
        FlutterScreenRecordingPlugin.instance = null;
        ScreenRecordPlugin.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application application = RuntimeEnvironment.getApplication();
        messenger = new BinaryMessenger((channel, method, arguments) -> {
            toDart.add(new Object[]{channel, method, arguments});
            print((FlutterObsPlugin.eventChannel.equals(channel) ? "event " : "dart ") + channel + " "
                    + method + ": " + arguments);
        });
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(application, messenger);
        activityBinding = new ActivityPluginBinding(activity);
        new FlutterObsPlugin().onAttachedToEngine(pluginBinding);
        // Events reach toDart only once the event channel has a listener.
        messenger.listen(FlutterObsPlugin.eventChannel, null);
        register(new FlutterScreenRecordingPlugin());

        // The system: it runs the recording service when it is bound ...
        service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ScreenRecordService.class), service.onBind(null));
        // ... has an activity that asks for the screen-capture consent ...
        Intent capture = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        // The capture prompt can only start while this activity resolves; without it, the start
        // fails with 17.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(capture, activityInfo(capture.getComponent()));
        // ... and the device has a hardware and a software AVC encoder, and an AAC encoder.
        addEncoder("c2.device.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, false);
        addEncoder("c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addEncoder("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true);
        // Its microphone and playback give sound in real time (silence here: 16-bit mono at 44.1 kHz) ...
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps as long as the bytes would take to play: 16-bit mono at 44.1 kHz is
                    // 88200 bytes a second, so 8820 bytes take 100 ms.
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        // ... and its audio service registers the policy that captures the playback of a projection.
        IAudioService audioService = ReflectionHelpers.callStaticMethod(AudioManager.class, "getService");
        // registerAudioPolicy answers a made-up id from its second argument; every other call is
        // passed on to the real service.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(
                IAudioService.class.getClassLoader(), new Class<?>[]{IAudioService.class}, (proxy, method, args) ->
                        "registerAudioPolicy".equals(method.getName()) ? "capture-" + args[1].hashCode()
                                : method.invoke(audioService, args)));
    }

    public static ResolveInfo activityInfo(ComponentName component) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = component.getPackageName();
        resolveInfo.activityInfo.name = component.getClassName();
        return resolveInfo;
    }

    /** The device has this app: launchable, and signed with a certificate of its own. */
    public String install(String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package name's bytes serve as the certificate, so each app has its own signature and
        // it is the same on every run.
        byte[] certificate = packageName.getBytes(StandardCharsets.UTF_8);
        info.signatures = new Signature[]{new Signature(certificate)};
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.installPackage(info);
        // A launcher activity, so that opening the app finds something to start.
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName), activityInfo(new ComponentName(packageName, packageName + ".Main")));
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            // %02x keeps leading zeros, so the signature is always 64 hex characters.
            sha256.append(String.format("%02x", b));
        }
        print("installed " + packageName + ", signature " + sha256);
        return sha256.toString();
    }

    /** Registers a recording plugin in place of the one attached before. */
    public void register(FlutterPlugin plugin) {
        // The old plugin is detached from the activity first, then from the engine, the reverse of
        // attaching.
        if (recordingPlugin != null) {
            ((ActivityAware) recordingPlugin).onDetachedFromActivity();
            recordingPlugin.onDetachedFromEngine(pluginBinding);
        }
        recordingPlugin = plugin;
        plugin.onAttachedToEngine(pluginBinding);
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }

    private static void addEncoder(String name, String type, boolean softwareOnly) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, type);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(true);
        if (type.startsWith("video/")) {
            // Video encoders take surface input, as screen capture feeds them.
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setIsSoftwareOnly(softwareOnly).setCapabilities(capabilities.build()).build());
        // A pass-through codec: each output buffer is a copy of its input, up to 4096 bytes.
        ShadowMediaCodec.addEncoder(type, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    public void runLine(String line) throws Exception {
        // At most three words, so JSON arguments that contain spaces stay whole.
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "wait":
                waitFor(Long.parseLong(words[1]));
                break;
            case "consent":
                consent("yes".equals(words[1]));
                break;
            case "tap":
                // Any word but "positive" taps the negative button.
                tap("positive".equals(words[1]) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
                break;
            case "trim":
                service.onTrimMemory(Integer.parseInt(words[1]));
                break;
            case "obs-server":
                File folder = words.length > 2 ? new File(words[2]) : Files.createTempDirectory("obs").toFile();
                obsServer = new ObsServer(folder, words[1]);
                endpoint = "http://obs.localhost:" + obsServer.getPort();
                print("obs-server at " + endpoint + ", objects in " + folder);
                break;
            case "install":
                install(words[1]);
                break;
            case "old-plugin":
                register(new ScreenRecordPlugin());
                break;
            default:
                call(words[0], words[1], words.length > 2 ? new JSONObject(words[2]) : null);
        }
        // Runs what the line posted to the main thread, then prints what appeared.
        idle();
        showScreen();
    }

    /** Prints the activities, toasts, notifications and dialog that appeared since the last look. */
    private void showScreen() {
        // Drains the started activities, so a later getNextStartedActivity sees only newer ones.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            print("opened: " + started.toUri(0));
        }
        // When several toasts appeared, only the latest is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification notification : shadowOf((NotificationManager) activity.getSystemService(
                NotificationManager.class)).getAllNotifications()) {
            if (notifications.add(notification)) {
                print("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // Each dialog is printed once, and only while it is showing.
        if (dialog != lastDialog && dialog != null && dialog.isShowing()) {
            lastDialog = dialog;
            print("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }

    /** Delivers a call as the engine does; the result is printed and kept when it comes. */
    public void call(String channel, String method, JSONObject arguments) {
        messenger.deliver(channel, new MethodCall(method, arguments == null ? null : toJava(arguments)),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer(method + " -> " + result, result);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        answer(method + " -> error " + errorCode + ": " + errorMessage, "error " + errorCode);
                    }

                    @Override
                    public void notImplemented() {
                        answer(method + " -> not implemented", "not implemented");
                    }
                });
        // Runs main-thread work due now; answers from other threads come later, so callers wait
        // for them with waitUntil.
        idle();
    }

    private void answer(String line, Object result) {
        results.add(result);
        print("result " + line);
    }

    /** The person answers the screen-capture prompt that the plugin opened. */
    public void consent(boolean yes) {
        // Takes the activity the plugin started for a result; with none started, this throws.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        if (yes) {
            // Only a consent carries the projection; a refusal sends RESULT_CANCELED with empty
            // data.
            data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new CaptureToken().asBinder());
        }
        print("consent " + (yes ? "given" : "refused") + " to " + request.getComponent().getClassName());
        activityBinding.deliverActivityResult(1132, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    /** The person taps a button of the dialog on screen. */
    public void tap(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        print("tap " + dialog.getButton(which).getText());
        dialog.getButton(which).performClick();
        idle();
    }

    /** Lets the time pass for the main looper and the other threads together. */
    public void waitFor(long millis) throws InterruptedException {
        // Real threads and the main looper's clock advance in 50 ms steps; a time that is not a
        // multiple rounds up, e.g. 1120 becomes 23 steps, or 1150 ms.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets time pass until the condition holds; fails after the timeout. */
    public void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Checked before every step; with 30000 it fails once 30050 ms have passed without the
        // condition holding.
        for (long waited = 0; !condition.getAsBoolean(); waited += 50) {
            if (waited > timeoutMillis) {
                throw new AssertionError("Not reached in " + timeoutMillis + " ms");
            }
            waitFor(50);
        }
    }

    public static void idle() {
        // Runs only tasks that are already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /** JSON as the engine's codec decodes it: maps, lists, and ints that fit as Integer. */
    private static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** The system's token for a consented capture; it lets the projection capture audio too. */
    private static class CaptureToken extends IMediaProjection.Stub {
        @Override public void start(IMediaProjectionCallback callback) { }
        @Override public void stop() { }
        /**
         * Audio projection is allowed, so playback sound can be captured; secure video is not.
         */
        @Override public boolean canProjectAudio() { return true; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int taskId) { }
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
