/*
 * Robolectric tests for the message and badge notifications posted by NotificationHelper. A reply
 * is split into segments that are posted one after another on the main looper, so the tests
 * advance the looper clock to the exact millisecond each next segment is due. The helper posts
 * only while the app process is not in front, and toBackground marks it as cached. Message
 * notification ids are 101 plus a running count that is also the notification number, and id 101
 * carries the badge.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.draterix.aixiaoling.standin.StandInServer;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records posted notifications and can switch notifications off for the whole app.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private NotificationHelper helper;

    @Before
    public void setUp() {
        helper = new NotificationHelper(app);
        // The counter is static and outlives a test.
        helper.clearMessageNotification();
    }

    private void toBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // Without this process entry the helper treats the app as in front and posts nothing, as
        // the second test checks first.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private void assertShown(int id, String text, int number) {
        Notification n = notifications.getNotification(id);
        assertNotNull("notification " + id, n);
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(number, n.number);
        assertEquals(NotificationHelper.CHANNEL_MESSAGE_ID, n.getChannelId());
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void replyInTheBackgroundIsNotifiedLineByLine() throws Exception {
        StandInServer.start();
        new LoginPreferences(app).saveLoginInfo("u1", "uuid");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("main_title", "阿零").commit();
        toBackground();
        // The first notification echoes the sent text, and the reply follows as its own segment.
        ChatHistoryTest.send(new WTApiService(app), "早");

        assertEquals(1, notifications.size());
        assertShown(102, "收到：早", 1);
        assertEquals("阿零", notifications.getNotification(102).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The timings in these tests fit a delay of 1000 ms plus 150 ms per character of the
        // segment just shown: the 4 characters here give 1600 ms, so nothing new appears at 1599
        // ms.
        idleFor(1599);
        assertEquals(1, notifications.size());
        idleFor(1);
        assertShown(103, "这句话共有1个字。", 2);
    }

    @Test
    public void segmentsFollowOneAnotherAfterTheirReadingTime() {
        helper.sendMessageNotification("在吗");
        assertEquals("nothing while the app is in front", 0, notifications.size());

        toBackground();
        String longLine = String.join("", Collections.nCopies(100, "哈"));
        // The blank line from the double CRLF is skipped. Earlier segments lose their trailing
        // punctuation, so 好的。 shows as 好的 and is followed 1300 ms later, while the last segment
        // keeps its own.
        helper.sendMessageNotification("好的。\r\n\r\n" + longLine + "，\n再见。");
        assertShown(102, "好的", 1);
        idleFor(1299);
        assertEquals(1, notifications.size());
        idleFor(1);
        assertShown(103, longLine, 2);
        // The long line waits the 15 s cap, not 16 s.
        idleFor(14999);
        assertEquals(2, notifications.size());
        idleFor(1);
        assertShown(104, "再见。", 3);
    }

    @Test
    public void badgeCountAndClear() {
        toBackground();
        helper.updateBadgeCount(3);
        // The badge is posted under id 101 with the count as its number. The next message
        // continues that count at 4, so its id is 105.
        assertShown(101, "你有3条未读消息", 3);
        helper.sendMessageNotification("嗯");
        assertShown(105, "嗯", 4);

        helper.clearMessageNotification();
        assertEquals(0, notifications.size());

        notifications.setNotificationsEnabled(false);
        // With notifications off the helper posts nothing, not even the badge.
        helper.updateBadgeCount(2);
        assertEquals(0, notifications.size());
        notifications.setNotificationsEnabled(true);
        // Zero clears and restarts the count.
        helper.updateBadgeCount(0);
        assertNull(notifications.getNotification(101));
        helper.sendMessageNotification("嗯");
        assertShown(102, "嗯", 1);
    }
}
