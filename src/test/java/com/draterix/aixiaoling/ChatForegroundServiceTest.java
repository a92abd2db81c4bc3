/*
 * Robolectric tests for the chat foreground service and the daemon service that watch each other.
 * They check that the chat service enters the foreground with an ongoing notification and replaces
 * it on request. They check that it loads and cleans the last 100 history entries into messages on
 * a background thread. They also check when each service starts the other, reading service starts
 * one at a time from the application's queue through nextStartedService.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ChatForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call removes one recorded start from the queue and returns its class name, or null when
     * the queue is empty.
     */
    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void staysInForegroundAndUpdatesItsNotification() throws Exception {
        ServiceController<ChatForegroundService> controller = Robolectric.buildService(ChatForegroundService.class).create();
        ChatForegroundService service = controller.get();
        ShadowService shadow = shadowOf(service);
        // A plain start asks to be restarted if killed, and it puts the service in the foreground
        // under the shared notification id and channel.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(app, ChatForegroundService.class), 0, 1));
        assertEquals(NotificationHelper.NOTIFICATION_FOREGROUND_ID, shadow.getLastForegroundNotificationId());
        android.app.Notification first = shadow.getLastForegroundNotification();
        assertEquals(NotificationHelper.CHANNEL_FOREGROUND_ID, first.getChannelId());
        assertTrue((first.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);

        // The title screen asks for a fresh notification; it replaces the same one.
        Intent update = new Intent(app, ChatForegroundService.class).setAction("com.draterix.aixiaoling.UPDATE_NOTIFICATION");
        // The update action returns START_NOT_STICKY and posts a new notification object under the
        // same id, so only one notification exists.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(update, 0, 2));
        assertEquals(NotificationHelper.NOTIFICATION_FOREGROUND_ID, shadow.getLastForegroundNotificationId());
        assertNotSame(first, shadow.getLastForegroundNotification());
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
    }

    @Test
    public void preloadsTheLast100EntriesAsMessages() throws Exception {
        List<String> entries = new ArrayList<>();
        // 95 plain entries plus the seven below make 102, two more than the 100 that are loaded.
        for (int i = 0; i < 95; i++) {
            entries.add("u:旧" + i);
        }
        entries.addAll(Arrays.asList(
                "u:<b>你好</b> ",
                "a:[记忆] 早上好。\r\n\r\n<i>今天</i>去公园吧，\n",
                "a:" + app.getString(R.string.the_other_side_sent_image) + "：一只猫",
                "u:[IMAGE_PATH]/p/1.png||[CAPTION]<b>小猫</b>",
                "a:[IMAGE_PATH]/p/2.png||[CAPTION]<br>",
                "u:[IMAGE_PATH]/p/3.png",
                "u:最后"));
        ChatHistoryTest.writeHistory(app, entries.toArray(new String[0]));
        ChatForegroundService service = Robolectric.buildService(ChatForegroundService.class).create().get();
        // History loads off the main thread, so the test polls for up to about 10 s.
        for (int i = 0; i < 100 && !service.isHistoryLoaded(); i++) {
            Thread.sleep(100);
        }
        assertTrue(service.isHistoryLoaded());

        List<Message> messages = service.getCachedMessages();
        List<String> seen = new ArrayList<>();
        for (Message m : messages) {
            seen.add(m.getType() + ":" + m.getContent() + (m.getImagePath() == null ? "" : "@" + m.getImagePath()));
        }
        // 102 entries: the first two are beyond the last 100 and the "sent an image" one is dropped.
        List<String> expected = new ArrayList<>();
        // The expected list strips tags and the [记忆] prefix, and splits the two-paragraph reply
        // into two messages without trailing punctuation. It keeps captions with their image
        // paths, gives empty text for an empty caption, and uses type 1 for user entries and 2 for
        // assistant entries.
        for (int i = 2; i < 95; i++) {
            expected.add("1:旧" + i);
        }
        expected.addAll(Arrays.asList("1:你好", "2:早上好", "2:今天去公园吧", "1:小猫@/p/1.png", "2:@/p/2.png",
                "1:@/p/3.png", "1:最后"));
        assertEquals(expected, seen);
        // Every message must carry this one time.
        long time = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7).getTimeInMillis();
        for (Message m : messages) {
            assertEquals(time, m.getTime());
        }

        // While a refresh runs, a reader sees the whole earlier list until the new one is complete.
        service.refreshHistory();
        long end = System.currentTimeMillis() + 2000;
        while (service.getCachedMessages() == messages && System.currentTimeMillis() < end) {
            assertEquals(expected.size(), new ArrayList<>(service.getCachedMessages()).size());
        }
        assertEquals(expected.size(), service.getCachedMessages().size());
    }

    @Test
    public void destroyedServicesStopTheirChecks() {
        ServiceController<ChatForegroundService> chat = Robolectric.buildService(ChatForegroundService.class).create();
        ServiceController<DaemonService> daemon = Robolectric.buildService(DaemonService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        chat.destroy();
        daemon.destroy();
        // The chat service asks for itself and the daemon again when destroyed.
        while (nextStartedService() != null) {
        }
        // The starts made on destruction were drained above. Five minutes of looper time would
        // then run any check still scheduled, and none starts a service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(nextStartedService());
    }

    @Test
    public void daemonStartsChatServiceWhenItIsNotRunning() {
        // The chat service starts the daemon, and its first check starts it again while it is not listed.
        Robolectric.buildService(ChatForegroundService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // One daemon start comes from create and one from the first check.
        assertEquals(DaemonService.class.getName(), nextStartedService());
        assertEquals(DaemonService.class.getName(), nextStartedService());
        assertNull(nextStartedService());

        // With no chat service listed as running, the daemon starts it once.
        Robolectric.buildService(DaemonService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChatForegroundService.class.getName(), nextStartedService());
        assertNull(nextStartedService());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ChatForegroundService.class);
        // Listing the chat service as running in the activity manager keeps the daemon from
        // starting it.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Robolectric.buildService(DaemonService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStartedService());
    }
}
