/*
 * Tests recording through the service that ExampleHost creates and registers for binding. Each
 * test binds, starts with the arguments built by start(), answers the consent prompt with
 * host.consent and reads the newest Dart-side message per method with last(). Besides screen
 * recording to a stop, the tests cover stopping at the longest duration, start errors, low-memory
 * reports, rebinding during a recording and the older plugin. The service's static running state
 * and its log path are checked directly.
 */
package com.zenvatro.flutter_screen_recording;

import static example.ExampleHost.RECORDING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import example.ExampleHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import record.RecordUtils;
import screenrecord.ScreenRecordPlugin;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {
    /**
     * A fixed millisecond timestamp; the log holds it formatted.
     */
    private static final long SERVER_TIME = 1765500000000L;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ExampleHost host = new ExampleHost();

    @Before
    public void setUp() {
        host.attach();
    }

    @Test
    public void recordsTheScreenFromStartToStop() throws Exception {
        host.call(RECORDING, "bindScreenRecord", new JSONObject().put("self", true));
        host.call(RECORDING, "startScreenRecord", start(1, 60, true));
        host.consent(true);
        // The text of onStartRecordingUI is the mp4 path, which lies directly in mp4Dir.
        String path = (String) last("onStartRecordingUI").get("text");
        assertEquals(new File(folder.getRoot(), "mp4"), new File(path).getParentFile());
        assertEquals("E1", last("onStartRecordingUI").get("evidId"));
        // 1100 ms lets exactly one one-second tick pass, so duration is 1 and the text is
        // 00:00:01.
        host.waitFor(1100);
        assertEquals(Map.of("duration", 1, "formatText", "00:00:01"), last("onDurationUI"));
        host.call(RECORDING, "isScreenRecording", null);
        host.call(RECORDING, "stopScreenRecord", null);
        assertEquals(path, last("onStopRecordUI").get("text"));
        host.call(RECORDING, "isScreenRecording", null);
        // bind, start and the first isScreenRecording answer true, stop answers true, and the
        // check after stop answers false.
        assertEquals(List.of(true, true, true, true, false), host.results);
        assertTrue(new File(path).exists());
        // The log shares the mp4's path with a .log extension.
        assertEquals(path.replace(".mp4", ".log"), ScreenRecordService.getLogFilePath());
        String log = new String(Files.readAllBytes(new File(ScreenRecordService.getLogFilePath()).toPath()), StandardCharsets.UTF_8);
        // Log lines end in CRLF: evidId, formatted serverTime and digest from start(), then the
        // recorded duration.
        assertTrue(log, log.contains("evidId:E1\r\nserverTime:" + RecordUtils.formatTime("yyyy-MM-dd HH:mm:ss", SERVER_TIME)
                + "\r\ndigest:D1\r\n") && log.contains("duration:00:00:01\r\n"));
        host.call(RECORDING, "unbindScreenRecord", null);
        host.call(RECORDING, "isScreenRecording", null);
        // After unbinding, isScreenRecording answers false.
        assertEquals(false, host.results.get(host.results.size() - 1));
    }

    @Test
    public void recordsThePlaybackAndStopsByItselfAtTheLongestDuration() throws Exception {
        host.call(RECORDING, "bindScreenRecord", new JSONObject().put("self", false));
        // A longest duration of 2 s; macState 2 is the playback case, which needs Android 10 or
        // later.
        host.call(RECORDING, "startScreenRecord", start(2, 2, false));
        host.consent(true);
        String path = (String) last("onStartRecordingUI").get("text");
        // At 2100 ms the 2 s limit has passed; the service stops by itself and sends no
        // onStopRecordUI yet.
        host.waitFor(2100);
        assertFalse(ScreenRecordService.isRunning());
        assertNull(last("onStopRecordUI"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the finished file; only tapping its positive button sends
        // onStopRecordUI with the same path.
        assertEquals(new File(path).getName(), shadowOf(dialog).getMessage());
        host.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(path, last("onStopRecordUI").get("text"));
    }

    @Test
    public void aStartThatCannotRecordSendsItsError() throws Exception {
        host.call(RECORDING, "bindScreenRecord", new JSONObject().put("self", true));
        host.call(RECORDING, "startScreenRecord", start(0, 60, false));
        host.consent(false);
        // A plain file given as mp4Dir cannot hold the recording.
        File notAFolder = folder.newFile();
        host.call(RECORDING, "startScreenRecord", start(0, 60, false).put("mp4Dir", notAFolder.getPath()));
        host.consent(true);
        Intent capture = host.activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        // With the prompt activity removed, the capture intent resolves to nothing.
        shadowOf(host.activity.getPackageManager()).removeResolveInfosForIntent(capture, "com.android.systemui");
        host.call(RECORDING, "startScreenRecord", start(0, 60, false));
        // This clears the encoders that attach added, so no AVC encoder is left.
        ShadowMediaCodecList.reset();
        host.call(RECORDING, "startScreenRecord", start(0, 60, false));
        // The emulator fingerprint is paired with checkSim true.
        ShadowBuild.setFingerprint("generic/sdk_gphone/emulator");
        host.call(RECORDING, "startScreenRecord", start(0, 60, true));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        host.call(RECORDING, "startScreenRecord", start(2, 60, false));
        List<Object> codes = new ArrayList<>();
        for (Object[] message : host.toDart) {
            if ("onCallbackUI".equals(message[1])) {
                codes.add(message[2]);
            }
        }
        // Refused consent; an mp4Dir that can't be written; no consent prompt; no AVC encoder; an emulator;
        // playback sound before Android 10.
        assertEquals(List.of(1, 6, 17, 15, 14, 16), codes);
        // The six starts, plus the bind, are all answered true; failures reach Dart only through
        // onCallbackUI.
        assertEquals(Collections.nCopies(7, true), host.results);
        assertFalse(ScreenRecordService.isRunning());
    }

    @Test
    public void lowMemoryWhileRecordingIsShown() throws Exception {
        // A trim before any recording shows nothing.
        host.service.onTrimMemory(60);
        host.call(RECORDING, "bindScreenRecord", new JSONObject().put("self", true));
        host.call(RECORDING, "startScreenRecord", start(0, 60, false).put("software", true));
        host.consent(true);
        host.service.onTrimMemory(20);
        // During the recording, level 20 shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        host.service.onTrimMemory(60);
        // Level 60 shows a toast with the level and a bracketed name beginning REC_; level 40
        // shows a second one.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("onTrimMemory level=60 [REC_"));
        host.service.onTrimMemory(40);
        assertEquals(2, ShadowToast.shownToastCount());
        NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
        // The low-memory warning is also posted as a notification; the filter finds it among the
        // service's other notifications.
        assertEquals("内存紧张，请移除其他后台应用或结束屏幕录制", shadowOf(notifications).getAllNotifications().stream()
                .map(notification -> String.valueOf(notification.extras.getCharSequence("android.text")))
                .filter(text -> text.startsWith("内存")).findFirst().orElse(null));
        host.call(RECORDING, "stopScreenRecord", null);
    }

    @Test
    public void aConnectionThatBindsWhileRecordingHearsHowLongItRan() throws Exception {
        host.call(RECORDING, "bindScreenRecord", new JSONObject().put("self", true));
        host.call(RECORDING, "startScreenRecord", start(0, 60, false));
        host.consent(true);
        host.waitFor(1100);
        // Unbinding does not stop the recording.
        host.call(RECORDING, "unbindScreenRecord", null);
        host.call(RECORDING, "bindScreenRecord", new JSONObject().put("self", true));
        // The new connection hears that no shots were taken and that one second was recorded.
        assertEquals(Map.of("allShotSize", 0, "duration", 1, "formatText", "00:00:01"), last("rebindService"));
        host.call(RECORDING, "stopScreenRecord", null);
        // The stop goes through the new connection and ends the service.
        assertFalse(ScreenRecordService.isRunning());
    }

    @Test
    public void theOlderPluginRecordsThroughTheSameService() throws Exception {
        // The older plugin replaces the current one on the same channel, and binding twice is
        // answered true both times.
        host.register(new ScreenRecordPlugin());
        host.call(RECORDING, "bindScreenRecord", new JSONObject().put("self", true));
        host.call(RECORDING, "bindScreenRecord", new JSONObject().put("self", true));
        host.call(RECORDING, "startScreenRecord", start(1, 60, true));
        host.consent(true);
        String path = (String) last("onStartRecordingUI").get("text");
        host.call(RECORDING, "isScreenRecording", null);
        host.call(RECORDING, "stopScreenRecord", null);
        host.call(RECORDING, "isScreenRecording", null);
        host.call(RECORDING, "unbindScreenRecord", null);
        // Every call is answered, bind, start, stop and unbind with true.
        assertEquals(List.of(true, true, true, true, true, false, true), host.results);
        assertEquals(path, last("onStopRecordUI").get("text"));
    }

    /**
     * checkSim is the third parameter; evidId and digest come back in the log and in
     * onStartRecordingUI.
     */
    private JSONObject start(int macState, int maxRecordSecond, boolean checkSim) throws Exception {
        return new JSONObject()
                .put("mp4Dir", new File(folder.getRoot(), "mp4").getPath())
                .put("maxRecordSecond", maxRecordSecond)
                .put("serverTime", SERVER_TIME)
                .put("checkSim", checkSim)
                .put("macState", macState)
                .put("digest", "D1")
                .put("evidId", "E1");
    }

    private Map<?, ?> last(String method) {
        Map<?, ?> last = null;
        for (Object[] message : host.toDart) {
            if (method.equals(message[1])) {
                last = (Map<?, ?>) message[2];
            }
        }
        return last;
    }
}
