/*
 * Creates the app's two notification channels, builds the hidden ongoing notification for the
 * foreground service, and posts chat replies as message notifications. sendMessageNotification
 * acts only while the app process is not in the foreground. It splits a reply into lines, posts
 * the first at once and schedules the rest on a Handler, with delays that grow with each earlier
 * line's length. Message ids are 101 plus a static counter shared by all instances; the counter is
 * incremented per posted line, overwritten by updateBadgeCount and reset by
 * clearMessageNotification. Titles come from the "main_title" default preference, falling back to
 * "小零".
 */
package com.draterix.aixiaoling;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

public class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    public static final String CHANNEL_FOREGROUND_ID = "chat_foreground_channel";
    public static final String CHANNEL_MESSAGE_ID = "chat_message_channel";
    private static final String CHANNEL_FOREGROUND_NAME = "AI女友聊天服务";
    private static final String CHANNEL_MESSAGE_NAME = "AI女友消息通知";

    /**
     * Id for the service's ongoing notification; message ids start above it at
     * BASE_NOTIFICATION_MESSAGE_ID.
     */
    public static final int NOTIFICATION_FOREGROUND_ID = 100;
    private static final int BASE_NOTIFICATION_MESSAGE_ID = 101; // 基础通知ID
    /**
     * Static, so every NotificationHelper in the process shares one count and one id sequence; the
     * same value feeds setNumber for badges.
     */
    private static int notificationCounter = 0;

    private Context context;
    private NotificationManagerCompat notificationManager;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the helper must
     * be built on a thread with a Looper, and delayed segments run on that thread.
     */
    private Handler handler = new Handler();

    private ActivityManager activityManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Channels are registered before any notify call; from Android O a notification posted to
        // a channel that does not exist is not shown.
        createNotificationChannels();
    }
    private void incrementUnreadCount() {
        Log.d(TAG, "incrementUnreadCount: before = " + notificationCounter);
        notificationCounter++;
        Log.d(TAG, "incrementUnreadCount: after = " + notificationCounter);
    }
    /**
     * Scans the running-process list for this package's process and reports foreground only when
     * its importance is IMPORTANCE_FOREGROUND; if the process is not listed it returns false.
     */
    private boolean isAppInForeground() {
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    private void createNotificationChannels() {
        // Channels exist only from Android O; once created, their importance, sound and vibration
        // are kept by the system, so edits here do not change an already installed channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 前台服务通道（低优先级）
            NotificationChannel foregroundChannel = new NotificationChannel(
                    CHANNEL_FOREGROUND_ID,
                    CHANNEL_FOREGROUND_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            foregroundChannel.setDescription("AI女友聊天服务，保持后台运行");
            foregroundChannel.setSound(null, null);
            // A pattern with a single zero entry gives no vibration on the low-importance service
            // channel.
            foregroundChannel.setVibrationPattern(new long[]{0});

            // 消息通知通道（高优先级）
            NotificationChannel messageChannel = new NotificationChannel(
                    CHANNEL_MESSAGE_ID,
                    CHANNEL_MESSAGE_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            messageChannel.setDescription("AI女友发送消息时的通知");
            messageChannel.enableVibration(true);
            messageChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
            messageChannel.enableLights(true);
            messageChannel.setLightColor(Color.RED);
            // 设置通知声音
            messageChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
            // 启用通知角标
            messageChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(foregroundChannel);
            notificationManager.createNotificationChannel(messageChannel);
        }
    }

    /**
     * Empty title and text, minimum priority and VISIBILITY_SECRET keep the ongoing service
     * notification as unobtrusive as the platform allows; tapping it opens MainActivity in a fresh
     * task.
     */
    public Notification getForegroundNotification() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(context, CHANNEL_FOREGROUND_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("")
                .setContentText("")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Splits on each \n, \r or \r\n, trims each line, drops empty lines and strips one trailing
     * full-width comma or period from every line but the last. Example: "你好。\r\n\n今天呢，\n再见。"
     * becomes ["你好", "今天呢", "再见。"]. A null or empty input yields a one-element list holding that
     * same value, which sendMessageNotification then skips.
     */
    private List<String> splitAIMessage(String message) {
        List<String> segments = new ArrayList<>();
        if (message == null || message.isEmpty()) {
            segments.add(message);
            return segments;
        }
        StringBuilder currentSegment = new StringBuilder();
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (c == '\n' || c == '\r') {
                String segment = currentSegment.toString().trim();
                if (!segment.isEmpty()) {
                    // Removing the mark can leave an empty or space-ended string, hence the second
                    // trim and empty check.
                    if (segment.endsWith("，") || segment.endsWith("。")) {
                        segment = segment.substring(0, segment.length() - 1).trim();
                    }
                    if (!segment.isEmpty()) {
                        segments.add(segment);
                    }
                }
                currentSegment.setLength(0);
                // Skips the \n of a \r\n pair so the pair counts as one break.
                if (c == '\r' && i + 1 < message.length() && message.charAt(i + 1) == '\n') {
                    i++;
                }
            } else {
                currentSegment.append(c);
            }
        }
        String lastSegment = currentSegment.toString().trim();
        if (!lastSegment.isEmpty()) {
            segments.add(lastSegment);
        }
        return segments;
    }

    public void sendMessageNotification(String aiMessage) {
        Log.d(TAG, "sendMessageNotification called with message length: " + (aiMessage != null ? aiMessage.length() : 0));

        // 只在不在前台时发送通知
        if (!isAppInForeground()) {
            List<String> segments = splitAIMessage(aiMessage);
            Log.d(TAG, "split into " + segments.size() + " segments");

            // delay is the offset at which the next segment is scheduled; each segment adds
            // min(length*150+1000, 15000) ms for the one after it. For lines of 10, 100 and 5
            // characters, the first posts at once, the second at 2500 ms and the third at
            // 2500+15000=17500 ms.
            long delay = 0;
            for (int i = 0; i < segments.size(); i++) {
                String segment = segments.get(i);
                if (segment != null && !segment.isEmpty()) {
                    if (i == 0) {
                        // 第一条消息立即发送
                        sendSegmentNotification(segment);
                        delay = Math.min(segment.length() * 150 + 1000, 15000);
                        Log.d(TAG, "sending segment 1/" + segments.size() + " immediately, next delay: " + delay + "ms");
                    } else {
                        // 后续消息延迟发送
                        long currentDelay = Math.min(segment.length() * 150 + 1000, 15000);
                        Log.d(TAG, "scheduling segment " + (i + 1) + "/" + segments.size() + " with delay: " + delay + "ms");
                        final String segmentFinal = segment;
                        final int index = i;
                        // A segment whose time comes while the app is in front is not posted.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "sending segment " + (index + 1));
                                if (!isAppInForeground()) {
                                    sendSegmentNotification(segmentFinal);
                                }
                            }
                        }, delay);
                        // Added after scheduling, so each segment's own length sets the gap before
                        // the next one, not before itself.
                        delay += currentDelay;
                    }
                }
            }
        }
    }


    /**
     * Increments the shared counter before computing the id, so after a reset the first line posts
     * as 102 and id 101 stays with updateBadgeCount's summary. The same counter value is shown as
     * the notification number.
     */
    private void sendSegmentNotification(String aiMessage) {
        Log.d(TAG, "sendSegmentNotification called, current counter: " + notificationCounter);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // 首先增加计数器
        incrementUnreadCount();
        Log.d(TAG, "after increment, counter: " + notificationCounter);

        // 基础ID加上计数器作为通知ID
        int notificationId = BASE_NOTIFICATION_MESSAGE_ID + notificationCounter;
        Log.d(TAG, "using notificationId: " + notificationId);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same key as MainTitleSettingsActivity.KEY_MAIN_TITLE; the default "小零" applies only when
        // that key has never been saved.
        String title = prefs.getString("main_title", "小零");

        // PRIORITY_HIGH and DEFAULT_ALL set sound, vibration and heads-up behaviour below Android
        // O, where channels do not exist; from O the message channel's settings apply.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGE_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(aiMessage)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setNumber(notificationCounter)
                .setShowWhen(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(false);

        // Distinct ids keep each line as its own notification instead of replacing the previous
        // one.
        notificationManager.notify(notificationId, builder.build());
        Log.d(TAG, "notification sent with badge count: " + notificationCounter);
    }
    /**
     * Cancels ids 101 through 101+counter inclusive, covering the summary id and every per-line id
     * posted since the last reset; with a counter of 3 it cancels 101 to 104.
     */
    public void clearMessageNotification() {
        // 清除所有消息通知
        Log.d(TAG, "clearMessageNotification called, clearing " + notificationCounter + " notifications");
        for (int i = BASE_NOTIFICATION_MESSAGE_ID; i <= BASE_NOTIFICATION_MESSAGE_ID + notificationCounter; i++) {
            notificationManager.cancel(i);
        }
        notificationCounter = 0;
        Log.d(TAG, "clearMessageNotification: counter reset to 0");
    }

    /**
     * Overwrites the shared counter with count before anything else, so later lines continue
     * numbering from count+1. For a positive count it posts a low-priority summary at id 101, only
     * when notifications are enabled; otherwise it goes through clearMessageNotification, which
     * resets the counter to 0.
     */
    public void updateBadgeCount(int count) {
        Log.d(TAG, "updateBadgeCount called with count: " + count);
        notificationCounter = count;
        if (count > 0) {
            // 检查通知权限
            if (!notificationManager.areNotificationsEnabled()) {
                return;
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String title = prefs.getString("main_title", "小零");

            // 创建一个简单的通知来更新角标
            Notification notification = new NotificationCompat.Builder(context, CHANNEL_MESSAGE_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText("你有" + count + "条未读消息")
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setNumber(count)
                    .setShowWhen(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .build();

            // Reuses id 101, so repeated calls replace the same summary instead of adding new
            // ones.
            notificationManager.notify(BASE_NOTIFICATION_MESSAGE_ID, notification);
        } else {
            clearMessageNotification();
        }
    }


}
