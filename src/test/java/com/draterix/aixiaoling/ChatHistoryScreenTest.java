/*
 * Tests the all-history screen and the image viewer by writing a history file first and then
 * starting AllChatHistoryActivity on it. The helpers write that JSON under the app's external
 * files directory and make a small PNG. They also read rows back from chat_container, where a
 * row's last child is its bubble column and two children mark the user side. bindChatService is
 * shared with ChatJobsTest. It creates a ChatForegroundService, waits for its history to load, and
 * registers its binder so that activities built afterwards bind to that instance. The tests check
 * how stored entries turn into rows: tags and trailing punctuation are removed, replies split on
 * line breaks, images load or stay blank, and clicks open the viewer or close the screen.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryScreenTest {

    /** Writes the history file where WTApiService keeps it; entries are role, content, time. */
    static void writeHistory(String json) throws Exception {
        // The folder is recreated if absent; mkdirs returns false but does no harm when it already
        // exists.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "aixiaoling_chat");
        dir.mkdirs();
        // Files.write truncates, so each call replaces the whole history rather than appending to
        // it.
        Files.write(new File(dir, "chat_history.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Arguments alternate role and content, so an odd count throws on roleAndContent[i + 1].
     */
    static String history(String... roleAndContent) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < roleAndContent.length; i += 2) {
            // The minute is the pair index i / 2, so the third pair (i = 4) gets a time ending in
            // ":02", and every entry carries a string time in the current format.
            items.put(new JSONObject().put("role", roleAndContent[i])
                    .put("content", roleAndContent[i + 1]).put("time", "2024-05-01-10:0" + i / 2));
        }
        return items.toString();
    }

    /**
     * Creates ChatForegroundService, waits until it has loaded the history and makes it the
     * service MainActivity binds to.
     */
    static ChatForegroundService bindChatService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate, and history loading evidently finishes later, which is why the
        // loop below polls.
        ChatForegroundService service = Robolectric.buildService(ChatForegroundService.class).create().get();
        // Polls up to 500 times at 20 ms, about ten seconds, before the assert below fails the
        // test.
        for (int i = 0; i < 500 && !service.isHistoryLoaded(); i++) {
            Thread.sleep(20);
        }
        assertTrue(service.isHistoryLoaded());
        // From here on, any bindService to this component receives this service's binder, so a
        // MainActivity built later talks to this instance and its cached messages.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChatForegroundService.class), service.onBind(null));
        return service;
    }

    static File png(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // A 40 x 30 bitmap filled with one colour is enough for a decoder to return a drawable.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The stream is closed before the file is returned, so readers see a complete PNG.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The bubble column of a row: last child, after the spacer on the user side. */
    static LinearLayout bubble(LinearLayout container, int row) {
        LinearLayout r = (LinearLayout) container.getChildAt(row);
        // The last child is taken because user rows put a spacer first; AI rows end with the
        // bubble as well.
        return (LinearLayout) r.getChildAt(r.getChildCount() - 1);
    }

    static String text(LinearLayout container, int row) {
        // Only valid for text bubbles; an image bubble has an ImageView at index 0 and the cast
        // fails.
        return ((TextView) bubble(container, row).getChildAt(0)).getText().toString();
    }

    static boolean isUserRow(LinearLayout container, int row) {
        // Any child count other than two is treated as the AI side.
        return ((LinearLayout) container.getChildAt(row)).getChildCount() == 2;
    }

    @Test
    public void showsStoredHistoryAndOpensImages() throws Exception {
        File picture = png("cat.png");
        // This path is never written, so the screen has to handle a missing image file.
        String missing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.png").getAbsolutePath();
        writeHistory(history(
                "user", "[新消息] 在吗",
                "assistant", "[记忆] 在的。\r\n\r\n  想你了，",
                "assistant", "对方发送了一张图片：一只猫",
                "assistant", "[IMAGE_PATH]" + picture.getAbsolutePath() + "||[CAPTION][记忆] 一只猫",
                "user", "[IMAGE_PATH]" + missing,
                "assistant", "[IMAGE_PROMPT]画一只猫",
                "user", "早,[记忆] 昨天,[记忆] 今天",
                "assistant", "好,[记忆]上次,[新消息]你好"));

        // setup() runs through resume, so loading starts before the looper is idled.
        AllChatHistoryActivity activity = Robolectric.buildActivity(AllChatHistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Once queued work has run, the dialog the screen opened must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LinearLayout container = activity.findViewById(R.id.chat_container);
        // Eight entries give eight rows only because the second reply splits into two rows, while
        // the third entry, about a picture being sent, gives no row at all.
        assertEquals(8, container.getChildCount());
        assertEquals("在吗", text(container, 0));
        assertTrue(isUserRow(container, 0));
        // The "[记忆]" tag, the space after it and the trailing "。" are removed, leaving "在的".
        assertEquals("在的", text(container, 1));
        assertFalse(isUserRow(container, 1));
        // The second paragraph loses its leading spaces and its trailing "，".
        assertEquals("想你了", text(container, 2));

        // The image with its caption, tags removed, on the AI side
        LinearLayout imageBubble = bubble(container, 3);
        assertFalse(isUserRow(container, 3));
        // In an image bubble the ImageView comes first, and the caption TextView, if any, comes
        // second.
        ImageView image = (ImageView) imageBubble.getChildAt(0);
        assertNotNull(image.getDrawable());
        assertEquals("一只猫", ((TextView) imageBubble.getChildAt(1)).getText().toString());

        // A missing file still gives a (blank) image, without caption
        assertTrue(isUserRow(container, 4));
        ImageView blank = (ImageView) bubble(container, 4).getChildAt(0);
        assertNull(blank.getDrawable());
        assertEquals(1, bubble(container, 4).getChildCount());
        assertEquals("画一只猫", text(container, 5));
        // A tag joined on with a comma goes with its comma, leaving no bracket or space behind.
        assertEquals("今天", text(container, 6));
        // With several tags only the text after the last one is kept: "好,[记忆]上次,[新消息]你好" shows as
        // "你好".
        assertEquals("你好", text(container, 7));

        // Clicking the thumbnail starts ImageViewerActivity with the file path in the "image_path"
        // extra.
        image.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(picture.getAbsolutePath(), viewer.getStringExtra("image_path"));
        // The viewer is started from the captured intent to show that it decodes the same file.
        ImageViewerActivity shown = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        assertNotNull(((ImageView) shown.findViewById(R.id.iv_image)).getDrawable());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyAndOldFormatHistory() throws Exception {
        // Nothing has been written in this test, so the screen opens with no rows and its dialog
        // already closed.
        AllChatHistoryActivity empty = Robolectric.buildActivity(AllChatHistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((LinearLayout) empty.findViewById(R.id.chat_container)).getChildCount());

        // Older files store the time as milliseconds
        writeHistory("[{\"role\":\"user\",\"content\":\"早\",\"time\":1714528800000},"
                + "{\"role\":\"assistant\",\"content\":\"早安。\\n吃了吗\",\"time\":1714528860000}]");
        // A new activity is built so that the file written just above is the one read.
        AllChatHistoryActivity old = Robolectric.buildActivity(AllChatHistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        LinearLayout container = old.findViewById(R.id.chat_container);
        // The reply's single "\n" splits it into two rows, and its "。" is dropped, so two entries
        // give three rows.
        assertEquals(3, container.getChildCount());
        assertEquals("早", text(container, 0));
        assertEquals("早安", text(container, 1));
        assertEquals("吃了吗", text(container, 2));
    }
}
