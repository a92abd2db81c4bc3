/*
 * Drives MainActivity the way a user does: typing, sending and reading the bubbles, against the
 * chat service it binds to and StandInServer, started before each test. openChat binds a
 * ChatForegroundService that has already loaded history, through ChatHistoryScreenTest, and only
 * then builds the screen, so the binding resolves to that instance. bubbles reads each row's text
 * views and uses row gravity for the side, and history reads the saved file. The two tests compare
 * what is shown with what is stored. They also cover reopening the screen on the same running
 * service, and choosing the other provider in ApiSettingsActivity. Finally they cover a refusal
 * with no API key, and the reply notification shown only while the app is in the background.
 */
package com.draterix.aixiaoling;

import static com.draterix.aixiaoling.AccountJobsTest.await;
import static com.draterix.aixiaoling.AccountJobsTest.logIn;
import static com.draterix.aixiaoling.AccountJobsTest.text;
import static com.draterix.aixiaoling.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draterix.aixiaoling.standin.StandInServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Chatting on the chat screen through the service it binds, with either provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A shadow over the app's NotificationManager, used to count the notifications the service
     * posts.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Before
    public void startServer() {
        StandInServer.start();
    }

    /** Starts the chat screen; Robolectric binds it to the chat service it is handed. */
    private ActivityController<MainActivity> openChat() throws Exception {
        // The binding has to be registered before buildActivity, because the screen binds while it
        // is being set up.
        ChatHistoryScreenTest.bindChatService();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void send(MainActivity main, String message) {
        type(main, R.id.et_message, message);
        main.findViewById(R.id.btn_send).performClick();
    }

    /** The bubbles on screen as "u:text" (right side) or "a:text". */
    private static List<String> bubbles(MainActivity main) {
        LinearLayout container = main.findViewById(R.id.chat_container);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) container.getChildAt(i);
            // Gravity can combine several flags, so the END bits are masked; rows without them
            // count as the AI side.
            String side = (row.getGravity() & Gravity.END) == Gravity.END ? "u:" : "a:";
            for (int j = 0; j < row.getChildCount(); j++) {
                View child = row.getChildAt(j);
                // Only TextViews are collected, so a row with several text views adds several
                // entries and image views add none.
                if (child instanceof TextView) {
                    out.add(side + ((TextView) child).getText());
                }
            }
        }
        return out;
    }

    /** The history file as "role:content" entries. */
    private List<String> history() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "aixiaoling_chat/chat_history.json");
        List<String> out = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            // Full role names, unlike the one-letter sides that bubbles uses.
            out.add(item.get("role").getAsString() + ":" + item.get("content").getAsString());
        }
        return out;
    }

    @Test
    public void chatWithDefaultProvider() throws Exception {
        logIn("chat-wt");
        // Kept so the test can later wait on this instance's cached messages.
        ChatForegroundService service = ChatHistoryScreenTest.bindChatService();
        ActivityController<MainActivity> chat = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = chat.get();
        // The spaces around the text are trimmed, as both the bubble and the stored entry below
        // show.
        send(main, " 你好呀 ");
        // The input field is cleared as soon as the message is sent.
        assertEquals("", text(main, R.id.et_message));
        // Three bubbles: the user's, plus the reply split at its line break.
        await("reply", () -> bubbles(main).size() == 3);
        send(main, "周六去爬山吗");
        await("reply", () -> bubbles(main).size() == 6);

        // "这句话共有3个字" counts the three characters of the trimmed "你好呀", and the bubble drops the
        // reply's final "。".
        List<String> shown = Arrays.asList("u:你好呀", "a:收到：你好呀", "a:这句话共有3个字",
                "u:周六去爬山吗", "a:收到：周六去爬山吗", "a:这句话共有6个字");
        assertEquals(shown, bubbles(main));
        // The file keeps each reply as one entry, with its "\n" and "。".
        assertEquals(Arrays.asList("user:你好呀", "assistant:收到：你好呀\n这句话共有3个字。",
                "user:周六去爬山吗", "assistant:收到：周六去爬山吗\n这句话共有6个字。"), history());
        // The app is in front: no notification.
        assertEquals(0, notifications.size());

        // Opened again on the same running service, the chat shows the earlier turns.
        chat.pause().stop().destroy();
        // The cache counts display bubbles, six, against four stored entries.
        await("history reloaded", () -> service.getCachedMessages().size() == 6);
        // The new screen binds to the same registered service, so it shows the earlier turns
        // without a new request.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("history", () -> bubbles(reopened).size() == 6);
        assertEquals(shown, bubbles(reopened));
    }

    /** Chooses DeepSeek on the API settings screen, with this key, and leaves it. */
    private static void chooseDeepSeek(String key) {
        ActivityController<ApiSettingsActivity> controller = Robolectric.buildActivity(ApiSettingsActivity.class).setup();
        ApiSettingsActivity settings = controller.get();
        // Clicking the provider row selects it.
        settings.findViewById(R.id.providerDeepseekLayout).performClick();
        // An empty string leaves the key field blank, which is the no-key case.
        type(settings, R.id.et_deepseek_api_key, key);
        // Leaving through the back button saves the choice, which the chat screen reads on resume.
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
        // The settings screen is destroyed so it no longer stays in the foreground.
        controller.pause().stop().destroy();
    }

    @Test
    public void chatWithDeepSeekChosenInSettings() throws Exception {
        logIn("chat-ds");
        ActivityController<MainActivity> chat = openChat();
        MainActivity main = chat.get();

        // Without a key nothing is sent or stored.
        chat.pause();
        // The chat is paused first, so that resuming it picks up the newly saved provider.
        chooseDeepSeek("");
        chat.resume();
        send(main, "在吗");
        // The send is refused with a toast once no key is found.
        await("refusal", () -> "请先在API设置中配置深度求索的API密钥".equals(ShadowToast.getTextOfLatestToast()));
        // The user's bubble still shows, but the history below proves nothing was stored for it.
        assertEquals(Collections.singletonList("u:在吗"), bubbles(main));

        chat.pause();
        chooseDeepSeek("sk-standin");
        chat.resume();
        send(main, "晚安");
        // The user leaves the app before the reply arrives.
        chat.pause();
        // A process list that marks this app as cached makes it look backgrounded when the reply
        // arrives.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        // Four bubbles: the refused message, "晚安" and its two-line reply.
        await("reply", () -> bubbles(main).size() == 4);

        assertEquals(Arrays.asList("u:在吗", "u:晚安", "a:收到：晚安", "a:这句话共有2个字"), bubbles(main));
        assertEquals(Arrays.asList("user:晚安", "assistant:收到：晚安\n这句话共有2个字。"), history());
        // Exactly one notification, whose text is the reply's first line.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("收到：晚安", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Back in the app, the message notifications go.
        chat.resume();
        // Resuming the chat clears the message notifications.
        assertEquals(0, notifications.size());
    }
}
