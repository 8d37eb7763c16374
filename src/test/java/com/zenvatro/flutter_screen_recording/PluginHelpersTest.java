/*
 * Tests the recording plugin's calls that do not record: market link, moving the task back,
 * battery optimizations, installed packages and their permission, auto-start settings, signature
 * verification and the environment check. Each test sends calls through ExampleHost, then checks
 * host.results in call order and what the shadow activity saw started. Calls that show a dialog
 * are finished with host.tap, which clicks a button of the latest AlertDialog.
 */
package com.zenvatro.flutter_screen_recording;

import static example.ExampleHost.RECORDING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import example.ExampleHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginHelpersTest {
    private final ExampleHost host = new ExampleHost();
    private ShadowActivity activity;

    @Before
    public void setUp() {
        host.attach();
        // The shadow keeps started intents in a queue; getNextStartedActivity takes the oldest one
        // or gives null.
        activity = shadowOf(host.activity);
    }

    @Test
    public void openMarketAndMoveTaskToBack() throws Exception {
        host.call(RECORDING, "openMarket", null);
        // The market URI is built from this app's own package name.
        assertEquals("market://details?id=" + host.activity.getPackageName(), activity.getNextStartedActivity().getDataString());
        host.call(RECORDING, "moveTaskToBack", new JSONObject().put("nonRoot", true));
        // A call with nonRoot true and one with no arguments are both answered true.
        host.call(RECORDING, "moveTaskToBack", new JSONObject());
        assertEquals(List.of(true, true, true), host.results);
    }

    @Test
    public void batteryOptimizationsAreAskedForOnlyWhileTheyApply() {
        host.call(RECORDING, "isIgnoreBatteryOptimizations", null);
        host.call(RECORDING, "requestIgnoreBatteryOptimizations", null);
        // While optimizations still apply, the request opens the system's ignore-optimizations
        // screen.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, activity.getNextStartedActivity().getAction());
        shadowOf(host.activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(host.activity.getPackageName(), true);
        host.call(RECORDING, "isIgnoreBatteryOptimizations", null);
        host.call(RECORDING, "requestIgnoreBatteryOptimizations", null);
        // Once the app is exempt, the request still answers true but opens nothing; results run
        // false, true, true, true.
        assertNull(activity.getNextStartedActivity());
        assertEquals(List.of(false, true, true, true), host.results);
    }

    @Test
    public void installedPackagesNeedTheirPermissionAndAreSummedUpInTheBackground() throws Exception {
        host.install("com.trusted.app");
        host.install("com.other.app");
        host.call(RECORDING, "requestPackagesPermission", null);
        // Without QUERY_ALL_PACKAGES the request asks for it and answers false, and
        // hasPackagesPermission then answers false too.
        assertEquals(Manifest.permission.QUERY_ALL_PACKAGES, activity.getLastRequestedPermission().requestedPermissions[0]);
        host.call(RECORDING, "hasPackagesPermission", null);
        host.call(RECORDING, "getInstalledPackagesSummary", new JSONObject().put("limit", 2));
        host.call(RECORDING, "getInstalledPackagesSummary", null);
        // The summaries arrive from a background thread, so the test waits for all four answers.
        host.waitUntil(() -> host.results.size() == 4, 5000);
        assertEquals(List.of(false, false), host.results.subList(0, 2));
        Map<?, ?> two = (Map<?, ?>) host.results.get(2);
        // count is 3 even though limit is 2, and the summary without a limit lists three packages.
        assertEquals(3, two.get("count"));
        // install gives no label, so the label equals the package name; versionName 1.0 comes from
        // install.
        assertEquals(Map.of("packageName", "com.trusted.app", "label", "com.trusted.app", "versionName", "1.0"),
                ((List<?>) two.get("packages")).get(1));
        assertEquals(3, ((List<?>) ((Map<?, ?>) host.results.get(3)).get("packages")).size());
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES);
        host.call(RECORDING, "requestPackagesPermission", null);
        // Once the permission is granted, the request answers true.
        assertEquals(true, host.results.get(4));
    }

    @Test
    public void toBootManagerActivityOpensTheDevicesAutoStartSettingsElseTheAppDetails() throws Exception {
        // With no auto-start activity resolvable, the call falls back to the app details settings.
        host.call(RECORDING, "toBootManagerActivity", new JSONObject());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity.getNextStartedActivity().getAction());
        ComponentName autoStart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // This makes the device's auto-start settings activity resolvable, so noWayToSetting false
        // opens it.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent().setComponent(autoStart),
                ExampleHost.activityInfo(autoStart));
        host.call(RECORDING, "toBootManagerActivity", new JSONObject().put("noWayToSetting", false));
        assertEquals(autoStart, activity.getNextStartedActivity().getComponent());
        // noWayToSetting true skips the auto-start activity and opens the app details again.
        host.call(RECORDING, "toBootManagerActivity", new JSONObject().put("noWayToSetting", true));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity.getNextStartedActivity().getAction());
        assertEquals(List.of(true, true, true), host.results);
    }

    @Test
    public void verificateAppComparesTheSignatureLogsItAndOffersTheRightButton() throws Exception {
        // install returns the SHA-256 hex of the app's certificate, which is passed as the
        // expected signature.
        String signature = host.install("com.trusted.app");
        host.install("com.other.app");
        // Matching signature: the positive button launches the app by its package.
        verify("com.trusted.app", signature, "打开APP");
        assertEquals("com.trusted.app", activity.getNextStartedActivity().getPackage());
        // com.other.app is installed with a different certificate, so verification fails and its
        // button starts nothing.
        verify("com.other.app", signature, "结束取证");
        assertNull(activity.getNextStartedActivity());
        // An app that is not installed gets a button that opens its market page.
        verify("com.none.app", signature, "前往应用市场下载");
        assertEquals("market://details?id=com.none.app", activity.getNextStartedActivity().getDataString());
        // Every verification is written to the service's log file: package and signature lines
        // ending in CRLF, then one result line per outcome.
        String log = new String(Files.readAllBytes(new File(ScreenRecordService.getLogFilePath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("包名:com.trusted.app\r\n应用签名:" + signature + "\r\n")
                && log.contains("验真结果:验真通过") && log.contains("验真结果:验真失败") && log.contains("验真结果:应用未安装"));
    }

    /**
     * Checks the positive button's text, then taps it; any intent it starts is left for the caller
     * to check.
     */
    private void verify(String packageName, String signature, String button) throws Exception {
        host.call(RECORDING, "verificateApp", new JSONObject().put("packageName", packageName)
                .put("signature", signature).put("appName", packageName));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        host.tap(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void checkEnvironmentLetsThisDevicePassAndAsksOnWeakerOnes() throws Exception {
        // At Robolectric's default SDK the check passes at once with 0.
        host.call(RECORDING, "checkEnvironment", null);
        // At Android P a dialog is shown; its negative button answers 1 and its positive button
        // answers 0.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        host.call(RECORDING, "checkEnvironment", null);
        host.tap(AlertDialog.BUTTON_NEGATIVE);
        host.call(RECORDING, "checkEnvironment", null);
        host.tap(AlertDialog.BUTTON_POSITIVE);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        // At O_MR1 the dialog offers only an acknowledgement button, which answers 1.
        host.call(RECORDING, "checkEnvironment", null);
        assertEquals("我知道了", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        host.tap(AlertDialog.BUTTON_POSITIVE);
        ShadowBuild.setFingerprint("generic/sdk_gphone/emulator");
        // An emulator fingerprint answers 2 without a dialog; results are 0, 1, 0, 1, 2.
        host.call(RECORDING, "checkEnvironment", null);
        assertEquals(List.of(0, 1, 0, 1, 2), host.results);
    }
}
