/*
 * Exercises the history operations of WTApiService and DeepSeekApiService, which both read and
 * write the same chat_history.json. writeHistory builds that file from compact "u:"/"a:" entries,
 * and open(kind) constructs a service that loads it. check runs one operation on each kind in
 * turn, each time starting from a freshly written file. It then compares the service's in-memory
 * list and the list of a newly built service, so every assertion covers both memory and what was
 * saved. Later tests cover ranges, size and replacement, millisecond-era files, unreadable files,
 * a backup copy made on every fifth user message, and twenty overlapping sends against
 * StandInServer.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.draterix.aixiaoling.standin.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The history calls of both ApiService implementations, on the history file they share.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
    /**
     * Every entry that writeHistory writes carries this string time; rangeSizeAndReplace checks
     * that it survives a replacement.
     */
    static final String TIME = "2024-03-05-14:07";

    private final Context app = RuntimeEnvironment.getApplication();

    static File historyFile(Context context) {
        // Same location that ChatHistoryScreenTest.writeHistory and ChatJobsTest read.
        return new File(context.getExternalFilesDir(null), "aixiaoling_chat/chat_history.json");
    }

    /** Writes a history file of "u:text" / "a:text" entries at TIME, as the app stores it. */
    static void writeHistory(Context context, String... entries) throws Exception {
        JsonArray array = new JsonArray();
        for (String entry : entries) {
            JsonObject item = new JsonObject();
            // Only the "u:" prefix means user; any other two-character prefix is stored as
            // assistant, and substring(2) drops it, so "a:早呀" stores "早呀".
            item.addProperty("role", entry.startsWith("u:") ? "user" : "assistant");
            item.addProperty("content", entry.substring(2));
            item.addProperty("time", TIME);
            array.add(item);
        }
        File file = historyFile(context);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Kind 0 is WTApiService, 1 DeepSeekApiService; both read the history file when built. */
    private ApiService open(int kind) {
        // Any kind other than 0 gives DeepSeekApiService.
        return kind == 0 ? new WTApiService(app) : new DeepSeekApiService(app);
    }

    private static List<String> dump(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            ApiService.MessageItem item = (ApiService.MessageItem) o;
            // The first letter of the role rebuilds the "u:"/"a:" form, so results compare
            // directly with the arrays given to writeHistory; a non-MessageItem element would fail
            // the cast.
            out.add(item.getRole().charAt(0) + ":" + item.getContent());
        }
        return out;
    }

    /** Runs op on each service over the history before, and checks memory and file after it. */
    private void check(String[] before, Consumer<ApiService> op, String... after) throws Exception {
        for (int kind = 0; kind < 2; kind++) {
            // Rewriting before each kind keeps the first service's changes from reaching the
            // second.
            writeHistory(app, before);
            ApiService service = open(kind);
            op.accept(service);
            assertEquals("kind " + kind, Arrays.asList(after), dump(service.getAllChatHistory()));
            // A newly built service only sees what reached the file, so this assert fails if a
            // change stayed in memory.
            assertEquals("kind " + kind + " reloaded", Arrays.asList(after), dump(open(kind).getAllChatHistory()));
        }
    }

    @Test
    public void deletingMessagesAndReplies() throws Exception {
        // Reply runs in h are indices 1–2 and 4–5. "饭" matches inside "吃饭没" at index 2, so indices
        // 0–2 go, which shows deleteMessageWithReply matches on a substring.
        String[] h = {"u:早", "a:早呀", "a:吃饭没", "u:吃了", "a:真棒", "a:多吃点", "u:早"};
        // With the user message: the reply run around the match and the user entry before it go.
        check(h, s -> s.deleteMessageWithReply("饭", true), "u:吃了", "a:真棒", "a:多吃点", "u:早");
        // Without: the match and every reply straight after it.
        check(h, s -> s.deleteMessageWithReply("吃了", false), "u:早", "a:早呀", "a:吃饭没", "u:早");
        // All replies from the newest match on; user entries stay.
        check(h, s -> s.deleteAllReplies("早呀"), "u:早", "u:吃了", "u:早");
        // "吃了" appears only in a user entry, and the history stays as h; h can be passed as the
        // expected list because after is String varargs.
        check(h, s -> s.deleteAllReplies("吃了"), h);
        // Exact text only, every copy.
        check(h, s -> s.deleteMessage("早"), "a:早呀", "a:吃饭没", "u:吃了", "a:真棒", "a:多吃点");
    }

    @Test
    public void removingTextSegments() throws Exception {
        // Both replies start with the same first line, which shows which of them a segment removal
        // touches.
        String[] h = {"u:讲个笑话", "a:从前有座山\n山里有座庙", "u:再讲一个", "a:从前有座山\n山上有棵树"};
        // Only the newest reply containing the line loses it, together with its line break; the
        // older reply keeps the identical line.
        check(h, s -> s.removeTextSegmentFromHistory("从前有座山"),
                "u:讲个笑话", "a:从前有座山\n山里有座庙", "u:再讲一个", "a:山上有棵树");
        // When the segment is a reply's whole content, the entry itself is removed, not left
        // empty.
        check(h, s -> s.removeTextSegmentFromHistory("从前有座山\n山上有棵树"),
                "u:讲个笑话", "a:从前有座山\n山里有座庙", "u:再讲一个");
        // "再讲" occurs only inside a user entry, and nothing changes.
        check(h, s -> s.removeTextSegmentFromHistory("再讲"), h);
    }

    @Test
    public void imageEntriesAndPromptMark() throws Exception {
        check(new String[] {"u:画一只猫", "a:好的", "u:画一只猫"}, s -> {
            // Of the two user entries with this exact text only the newer one, index 2, gets the
            // "[IMAGE_PROMPT]" prefix.
            s.markImageGenerationPrompt("画一只猫");
            // A text that is only the start of an entry marks nothing, as the expected list shows.
            s.markImageGenerationPrompt("画一只");
            // Without a role the image entry is stored as user, with just the "[IMAGE_PATH]"
            // prefix and the path.
            s.saveImageMessage("/p/1.png");
            // A caption is appended after "||[CAPTION]".
            s.saveImageMessage("/p/2.png", "小猫");
            // An empty caption adds no caption part, and the given role is used.
            s.saveImageMessage("/p/3.png", "", "assistant");
        }, "u:画一只猫", "a:好的", "u:[IMAGE_PROMPT]画一只猫", "u:[IMAGE_PATH]/p/1.png",
                "u:[IMAGE_PATH]/p/2.png||[CAPTION]小猫", "a:[IMAGE_PATH]/p/3.png");
    }

    @Test
    public void rangeSizeAndReplace() throws Exception {
        for (int kind = 0; kind < 2; kind++) {
            // Five entries, three with tags, including two where text before the tag is joined
            // with a comma.
            writeHistory(app, "u:你好", "a:[记忆] 你好呀", "a:旧话,[新消息] 今天真好", "a:旧话,[记忆]明天见", "u:是啊");
            ApiService s = open(kind);
            assertEquals(5, s.getChatHistorySize());
            // Bounds are clamped, the end is exclusive, and tags are stripped from the copies.
            assertEquals(Arrays.asList("u:你好", "a:你好呀"), dump(s.getChatHistoryRange(-3, 2)));
            // 99 is clamped to the size 5, giving indices 2–4; "旧话,[新消息] 今天真好" becomes "今天真好"
            // because only the text after the tag remains.
            assertEquals("kind " + kind, Arrays.asList("a:今天真好", "a:明天见", "u:是啊"),
                    dump(s.getChatHistoryRange(2, 99)));
            // A start equal to the size yields an empty list rather than an error.
            assertTrue(s.getChatHistoryRange(5, 9).isEmpty());

            // Stripped copies of indices 3 and 4, that is "明天见" and "是啊".
            List<Object> replacement = new ArrayList<>(s.getChatHistoryRange(3, 5));
            // A plain string in the list is dropped, as the two-entry result below shows.
            replacement.add("不是消息");
            // The list replaces the whole history, and the stripped texts are what gets saved.
            s.updateChatHistory(replacement);
            for (ApiService each : new ApiService[] {s, open(kind)}) {
                assertEquals(Arrays.asList("a:明天见", "u:是啊"), dump(each.getAllChatHistory()));
                // The copies keep the entries' original time strings through the replacement.
                assertEquals(TIME, ((ApiService.MessageItem) each.getChatHistoryRange(0, 1).get(0)).getTime());
            }
        }
    }

    @Test
    public void oldMillisecondFileLoadsAndTimesParse() throws Exception {
        // Built in the default time zone with zero seconds, so formatting it gives back the same
        // minute in any zone the test runs in.
        long millis = new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 22, 13).getTimeInMillis();
        historyFile(app).getParentFile().mkdirs();
        for (int kind = 0; kind < 2; kind++) {
            // Old files hold numeric times. The second entry is 59 seconds later, which is still
            // the same minute, so both entries must format to the same string.
            Files.write(historyFile(app).toPath(), ("[{\"role\":\"user\",\"content\":\"早\",\"time\":" + millis
                    + "},{\"role\":\"assistant\",\"content\":\"早呀\",\"time\":" + (millis + 59000) + "}]")
                    .getBytes(StandardCharsets.UTF_8));
            ApiService s = open(kind);
            List<?> all = s.getAllChatHistory();
            assertEquals(Arrays.asList("u:早", "a:早呀"), dump(all));
            for (Object item : all) {
                assertEquals("kind " + kind, "2023-11-14-22:13", ((ApiService.MessageItem) item).getTime());
            }
            // The round trip is exact only because millis has no seconds or milliseconds; the
            // format stops at minutes.
            assertEquals(millis, s.parseTimeToTimestamp("2023-11-14-22:13"));
            // A time that does not parse falls back to now.
            for (String bad : new String[] {"昨天晚上", null}) {
                long before = System.currentTimeMillis();
                // Both an unparseable text and null give the current time, so the result has to
                // lie between the two clock reads.
                long parsed = s.parseTimeToTimestamp(bad);
                assertTrue(parsed >= before && parsed <= System.currentTimeMillis());
            }
        }
    }

    @Test
    public void truncatedFileOpensAsEmptyHistory() throws Exception {
        historyFile(app).getParentFile().mkdirs();
        for (int kind = 0; kind < 2; kind++) {
            // The JSON is cut off inside a key; both kinds open this as an empty history rather
            // than throwing.
            Files.write(historyFile(app).toPath(), "[{\"role\":\"user\",\"content\":\"早\",\"ti".getBytes(StandardCharsets.UTF_8));
            assertTrue("kind " + kind, open(kind).getAllChatHistory().isEmpty());
        }
    }

    static String send(ApiService service, String text) throws InterruptedException {
        // Slot 0 holds the reply and slot 1 the error; the latch hands them from the callback
        // thread to the test.
        String[] result = new String[2];
        CountDownLatch done = new CountDownLatch(1);
        service.sendMessage(text, new ApiService.Callback() {
            @Override
            public void onSuccess(String response) {
                result[0] = response;
                done.countDown();
            }

            @Override
            public void onFailure(String error) {
                result[1] = error;
                done.countDown();
            }
        });
        // Waits at most ten seconds, then any reported error fails the test with its message.
        assertTrue("no answer to " + text, done.await(10, TimeUnit.SECONDS));
        if (result[1] != null) {
            fail(result[1]);
        }
        return result[0];
    }

    @Test
    public void everyFifthUserMessageIsBackedUp() throws Exception {
        StandInServer.start();
        // A saved login and an API key are set so that either kind can reach StandInServer.
        new LoginPreferences(app).saveLoginInfo("u1", "uuid");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deepseek_api_key", "sk-test").commit();
        File backup = new File(app.getExternalFilesDir(null), "chat_backups/chat_history_backup.json");
        for (int kind = 0; kind < 2; kind++) {
            // Deleted for each kind, so an existing file can only come from this kind's sends.
            backup.delete();
            // Three user entries so far; an image sent by the user counts too.
            writeHistory(app, "u:一", "a:嗯", "u:二");
            ApiService s = open(kind);
            // The image entry is the third user entry, so "四" below is the fourth and "五" the
            // fifth.
            s.saveImageMessage("/p/1.png");
            // StandInServer answers "收到：" plus the text, then a line with the character count of
            // the text.
            assertEquals("收到：四\n这句话共有1个字。", send(s, "四"));
            // Four user entries, so no backup yet.
            assertFalse("kind " + kind, backup.exists());
            send(s, "五");
            assertTrue("kind " + kind, backup.exists());
            // The backup is a byte-for-byte copy of the history file as it stands after the reply.
            assertEquals(new String(Files.readAllBytes(historyFile(app).toPath()), StandardCharsets.UTF_8),
                    new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
            // Entries are u一, a嗯, u二, image, u四, its reply, u五, its reply, so index 7 is the reply
            // to "五".
            assertEquals("收到：五\n这句话共有1个字。", dump(s.getAllChatHistory()).get(7).substring(2));
        }
    }

    @Test
    public void overlappingSendsKeepEveryTurn() throws Exception {
        StandInServer.start();
        new LoginPreferences(app).saveLoginInfo("u1", "uuid");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deepseek_api_key", "sk-test").commit();
        for (int kind = 0; kind < 2; kind++) {
            // No entries writes "[]", starting each kind from an empty history.
            writeHistory(app);
            ApiService s = open(kind);
            // Synchronized because the callbacks may run on several threads at once.
            List<String> failures = Collections.synchronizedList(new ArrayList<>());
            CountDownLatch done = new CountDownLatch(20);
            for (int i = 0; i < 20; i++) {
                // All twenty are sent without waiting, so requests and history writes overlap.
                s.sendMessage("第" + i + "句", new ApiService.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        done.countDown();
                    }

                    @Override
                    public void onFailure(String error) {
                        failures.add(error);
                        done.countDown();
                    }
                });
            }
            assertTrue("kind " + kind, done.await(20, TimeUnit.SECONDS));
            assertEquals(Collections.emptyList(), failures);
            // Twenty user entries and twenty replies; a lost write under overlap would show as
            // fewer, here and in the reloaded file.
            assertEquals(40, s.getChatHistorySize());
            assertEquals(40, open(kind).getChatHistorySize());
        }
    }
}
