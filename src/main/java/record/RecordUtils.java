package record;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import logging.Logger;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device helpers of the screen-recording plugins.
 */
public class RecordUtils {
    private static final String TIPS_CHANNEL = "record_tips";
    private static final int TIPS_NOTIFICATION_ID = 1131;
    private static final int PACKAGES_PERMISSION_REQUEST = 1133;

    /**
     * The devices' own auto-start settings, tried in this order.
     */
    private static final ComponentName[] BOOT_MANAGERS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            new ComponentName("com.meizu.safe", "com.meizu.safe.security.SHOW_APPSEC"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
    };

    /**
     * Shows the text in a notification on the tips channel; a newer tip replaces the older one.
     */
    public static void showNotification(Context context, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(TIPS_NOTIFICATION_ID, buildNotification(context, TIPS_CHANNEL, "录屏提示", text));
    }

    /**
     * A notification with the app's name and the text, on the given channel (made if missing).
     */
    public static Notification buildNotification(Context context, String channelId, String channelName, String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setAutoCancel(true)
                .build();
    }

    public static boolean hasPackagesPermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.QUERY_ALL_PACKAGES) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Answers true when the permission is already granted; otherwise asks for it and answers false.
     */
    public static boolean requestPackagesPermission(Activity activity) {
        if (hasPackagesPermission(activity)) {
            return true;
        }
        activity.requestPermissions(new String[]{Manifest.permission.QUERY_ALL_PACKAGES}, PACKAGES_PERMISSION_REQUEST);
        return false;
    }

    /**
     * How many packages are installed, and the first {@code limit} of them with their package
     * name, label and version.
     */
    public static Map<String, Object> getInstalledPackagesSummary(Activity activity, int limit) {
        PackageManager packageManager = activity.getPackageManager();
        List<PackageInfo> installed = packageManager.getInstalledPackages(0);
        List<Map<String, Object>> packages = new ArrayList<>();
        for (PackageInfo info : installed.subList(0, Math.max(0, Math.min(limit, installed.size())))) {
            Map<String, Object> item = new HashMap<>();
            item.put("packageName", info.packageName);
            item.put("label", info.applicationInfo == null ? info.packageName
                    : String.valueOf(info.applicationInfo.loadLabel(packageManager)));
            item.put("versionName", info.versionName);
            packages.add(item);
        }
        Map<String, Object> summary = new HashMap<>();
        summary.put("count", installed.size());
        summary.put("packages", packages);
        return summary;
    }

    public static String formatTime(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Opens this app's page in the app store.
     */
    public static void openMarket(Activity activity) {
        openMarket(activity, activity.getPackageName());
    }

    private static void openMarket(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Answers true when the app is already exempt or the system's request was opened.
     */
    public static boolean requestIgnoreBatteryOptimizations(Activity activity) {
        if (isIgnoreBatteryOptimizations(activity)) {
            return true;
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
            return true;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    public static boolean isIgnoreBatteryOptimizations(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    /**
     * Opens the device's auto-start settings where one answers, else this app's details page.
     * With noWayToSetting true the details page is opened directly. Answers whether a page opened.
     */
    public static boolean toBootManagerActivity(Activity activity, Boolean noWayToSetting) {
        if (noWayToSetting == null || !noWayToSetting) {
            for (ComponentName component : BOOT_MANAGERS) {
                Intent intent = new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    activity.startActivity(intent);
                    return true;
                }
            }
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * The hex SHA-256 of the package's first signing certificate, or null without one.
     */
    @SuppressWarnings("deprecation")
    public static String getSignature(PackageInfo packageInfo) {
        if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(packageInfo.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Launches the package, or opens its store page when it has no launcher.
     */
    public static void openApp(Activity activity, PackageManager packageManager, String packageName) {
        Intent launch = packageManager.getLaunchIntentForPackage(packageName);
        if (launch == null) {
            openMarket(activity, packageName);
        } else {
            activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
