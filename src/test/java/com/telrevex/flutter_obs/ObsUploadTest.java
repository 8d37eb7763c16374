/*
 * Tests the upload plugin against a local object store server that accepts only access key AK and
 * keeps objects in a temporary folder. Each test sends startUpload or cancelUpload through the
 * host, then reads the plugin's event-channel messages for one file path. From those it checks the
 * status sequence, the progress and the bytes the server stored. tearDown stops the server after
 * every test.
 */
package com.telrevex.flutter_obs;

import static example.ExampleHost.OBS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import example.ExampleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ObsUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ExampleHost host = new ExampleHost();

    @Before
    public void setUp() throws Exception {
        host.attach();
        // Uploads signed with any other key, such as OTHER below, are refused by this server.
        host.runLine("obs-server AK " + folder.newFolder("store"));
    }

    @After
    public void tearDown() {
        host.obsServer.stop();
    }

    @Test
    public void getPlatformVersionAnswersTheAndroidRelease() {
        host.call(OBS, "getPlatformVersion", null);
        assertEquals("Android " + Build.VERSION.RELEASE, host.results.get(0));
    }

    @Test
    public void startUploadStoresSmallFilesInOnePutAndLargeOnesInParts() throws Exception {
        File small = file("small.bin", 1024);
        // 12 << 20 is 12 MiB, which is uploaded in parts and leaves a checkpoint file beside the
        // source while it runs.
        File large = file("large.bin", 12 << 20);
        // A zero-byte file must still end in status 2 with an empty stored object.
        File empty = file("empty.bin", 0);
        host.call(OBS, "startUpload", evids(evid("AK", small), evid("AK", large), evid("AK", empty)));
        assertEquals(true, host.results.get(0));
        // Uploads finish off the main thread, so the test polls for up to 30 s.
        host.waitUntil(() -> statuses(small).contains(2) && statuses(large).contains(2) && statuses(empty).contains(2), 30000);
        for (File file : new File[]{small, large, empty}) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored(file).toPath()));
            List<Map<?, ?>> events = events(file);
            // On success the last two events are status 5 then 2 with the same requestId. The
            // first event is status 1, and some event reports progress 100 as a Float.
            Map<?, ?> started = events.get(events.size() - 2);
            Map<?, ?> done = events.get(events.size() - 1);
            assertEquals(1, events.get(0).get("status"));
            assertTrue(events.stream().anyMatch(event -> Float.valueOf(100).equals(event.get("progress"))));
            assertEquals(5, started.get("status"));
            assertEquals(2, done.get("status"));
            assertEquals(started.get("requestId"), done.get("requestId"));
        }
        // The checkpoint is removed once the multipart upload completes.
        assertFalse(new File(large.getPath() + ".uploadFile_record").exists());
    }

    @Test
    public void aMissingFileAndARefusedAccessKeyEndInStatus3() throws Exception {
        File missing = new File(folder.getRoot(), "missing.bin");
        File refused = file("refused.bin", 1024);
        host.call(OBS, "startUpload", evids(evid("AK", missing), evid("OTHER", refused)));
        host.waitUntil(() -> statuses(refused).contains(3), 30000);
        // A missing file fails at once with a single status-3 event, without retries.
        assertEquals(List.of(3), statuses(missing));
        assertEquals("11119", events(missing).get(0).get("errorCode"));
        // The first attempt and the code's six retries each send the whole file and are refused.
        assertEquals(List.of(1, 1, 1, 1, 1, 1, 1, 3), statuses(refused));
        // Index 7 is the eighth event, the final status 3, which carries the server's error code.
        assertEquals("InvalidAccessKeyId", events(refused).get(7).get("errorCode"));
        assertFalse(stored(refused).exists());
    }

    @Test
    public void aRunningUploadIsNotStartedAgainAndCancelAbortsIt() throws Exception {
        // An empty evids list and a missing evids key are both answered false, results 0 and 1.
        host.call(OBS, "startUpload", new JSONObject().put("evids", new JSONArray()));
        host.call(OBS, "startUpload", new JSONObject());
        File huge = new File(folder.getRoot(), "huge.bin");
        try (RandomAccessFile sparse = new RandomAccessFile(huge, "rw")) {
            // 400 << 20 is 400 MiB, sparse so it costs no disk, and big enough to still be running
            // when it is cancelled.
            sparse.setLength(400 << 20);
        }
        host.call(OBS, "startUpload", evids(evid("AK", huge)));
        // The upload id is polled from the checkpoint while the upload runs.
        host.waitUntil(() -> events(huge).stream().anyMatch(event -> event.get("uploadId") != null), 10000);
        // A second start for a file already uploading is answered true, yet no second upload
        // begins.
        host.call(OBS, "startUpload", evids(evid("AK", huge)));
        host.call(OBS, "cancelUpload", new JSONObject().put("filePath", huge.getPath()));
        // Cancelling aborts the multipart upload, so the server's list of open uploads empties.
        host.waitUntil(() -> host.obsServer.getOpenUploads().isEmpty(), 10000);
        // The extra 1.5 s lets any late event arrive before status 2 and the stored object are
        // ruled out. The second cancel finds nothing running and answers false.
        host.waitFor(1500);
        host.call(OBS, "cancelUpload", new JSONObject().put("filePath", huge.getPath()));
        // A cancel while a refused upload waits for its retry: no further attempt starts.
        File refused = file("refused.bin", 1024);
        host.call(OBS, "startUpload", evids(evid("OTHER", refused)));
        host.waitUntil(() -> statuses(refused).contains(1), 10000);
        // The 300 ms wait places the cancel inside the pause before the first retry.
        host.waitFor(300);
        host.call(OBS, "cancelUpload", new JSONObject().put("filePath", refused.getPath()));
        host.waitFor(2000);
        assertEquals(List.of(1), statuses(refused));
        // Answers in call order: two rejected starts, start, repeated start, cancel, cancel of a
        // finished upload, start, cancel.
        assertEquals(List.of(false, false, true, true, true, false, true, true), host.results);
        assertFalse(stored(huge).exists());
        assertFalse(statuses(huge).contains(2));
    }

    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // The size seeds the generator, so each size gets the same bytes on every run.
        new Random(size).nextBytes(data);
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File stored(File file) {
        // The server keeps objects by bucket and key, matching evid's bucketName and objectKey.
        return host.obsServer.getObject("evidence", "evidence/" + file.getName());
    }

    private JSONObject evid(String accessKey, File file) throws Exception {
        // The endpoint has the same form as the host's obs-server line. JSONObject.NULL reaches
        // the plugin as a Java null.
        return new JSONObject()
                .put("endpoint", "http://obs.localhost:" + host.obsServer.getPort())
                .put("accessKey", accessKey)
                .put("accessSecret", "secret")
                .put("securityToken", JSONObject.NULL)
                .put("bucketName", "evidence")
                .put("objectKey", "evidence/" + file.getName())
                .put("filePath", file.getPath());
    }

    private static JSONObject evids(JSONObject... evids) throws Exception {
        return new JSONObject().put("evids", new JSONArray(List.of(evids)));
    }

    private List<Map<?, ?>> events(File file) {
        List<Map<?, ?>> events = new ArrayList<>();
        // The loop runs over a copy because upload threads may add messages to toDart while it
        // scans.
        for (Object[] message : new ArrayList<>(host.toDart)) {
            // message[0] is the channel and message[2] the event map; its filePath ties the event
            // to one file.
            if (FlutterObsPlugin.eventChannel.equals(message[0]) && file.getPath().equals(((Map<?, ?>) message[2]).get("filePath"))) {
                events.add((Map<?, ?>) message[2]);
            }
        }
        return events;
    }

    private List<Object> statuses(File file) {
        List<Object> statuses = new ArrayList<>();
        for (Map<?, ?> event : events(file)) {
            statuses.add(event.get("status"));
        }
        return statuses;
    }
}
