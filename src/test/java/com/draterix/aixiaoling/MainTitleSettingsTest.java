/*
 * Robolectric tests for the main title settings screen, covering both the custom title and the
 * chat background image. The title test saves through the screen and checks the trimmed value in
 * default preferences. It then replays the notification update the screen starts on
 * ChatForegroundService and confirms that MainActivity shows the title, or the app name once it is
 * cleared. The background test feeds gallery results built by banded and pick, then checks the
 * cropped file recorded in app_settings, its display on the chat view and its reset. MainActivity
 * is paused before each change and resumed after it, so it reads the new value.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTitleSettingsTest {

    /**
     * The same application the screens run in, so preferences and service starts they make can be
     * read back through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Builds a fresh settings screen on every call; the assert makes a finished screen a
     * requirement of each save.
     */
    private void saveTitle(String title) {
        Activity settings = Robolectric.buildActivity(MainTitleSettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.etMainTitle)).setText(title);
        settings.findViewById(R.id.btn_save).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void titleIsSavedAndNotificationReposted() throws Exception {
        // The surrounding spaces must be trimmed before storing, so the preference holds the title
        // without them.
        saveTitle("  小零的小屋 ");
        assertEquals("主界面标题已更新", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("小零的小屋", prefs.getString("main_title", null));

        // Saving starts ChatForegroundService with the update action; the test creates the service
        // itself and replays that same intent.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(ChatForegroundService.class.getName(), update.getComponent().getClassName());
        assertEquals("com.draterix.aixiaoling.UPDATE_NOTIFICATION", update.getAction());
        ChatForegroundService service = Robolectric.buildService(ChatForegroundService.class, update).create().get();
        // The service must answer the update with START_NOT_STICKY and post a foreground
        // notification under id 100.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(update, 0, 1));
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The chat shows the title, and the app name once the title is cleared
        ChatHistoryScreenTest.bindChatService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("小零的小屋", title(main.get()));
        Activity settings = Robolectric.buildActivity(MainTitleSettingsActivity.class).setup().get();
        assertEquals("小零的小屋", ((EditText) settings.findViewById(R.id.etMainTitle)).getText().toString());
        main.pause();
        // A title of only a space trims to empty, which the resumed main screen replaces with the
        // app name.
        saveTitle(" ");
        main.resume();
        assertEquals(main.get().getString(R.string.app_name), title(main.get()));
    }

    /**
     * A PNG of the given size, blue with a red band across its middle that is a little wider
     * than the part of the screen's shape that the crop keeps.
     */
    private static byte[] banded(int width, int height, float screenRatio) {
        // Compares the picture's width-to-height ratio with the screen's to choose the axis the
        // crop shortens; with a screen ratio of 0.5, 900x90 (ratio 10) is wide and 90x900 (0.1) is
        // tall.
        boolean wide = (float) width / height > screenRatio;
        int length = wide ? width : height;
        // Span along the long axis that survives the crop: 900x90 at ratio 0.5 keeps round(90 x
        // 0.5) = 45 columns, and 90x900 keeps round(90 / 0.5) = 180 rows.
        int keep = wide ? Math.round(height * screenRatio) : Math.round(width / screenRatio);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = wide ? x : y;
                // Pixels within half the kept span plus 4 of the centre are red; with 45 kept
                // columns out of 900 that is columns 424 to 476, so the kept strip lies inside the
                // band even if the crop is off by a few pixels.
                pixels[y * width + x] = Math.abs(at - length / 2) <= keep / 2 + 4 ? Color.RED : Color.BLUE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String storedPath() {
        return app.getSharedPreferences("app_settings", Activity.MODE_PRIVATE)
                .getString("chat_background_image_path", null);
    }

    /** Picks the image in the gallery the screen opens and returns with it. */
    private void pick(Activity settings, byte[] image, int resultCode) {
        // The URI only has to be one the shadow content resolver knows; its last segment is the
        // image's byte count.
        Uri uri = Uri.parse("content://media/external/images/media/" + image.length);
        shadowOf(settings.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
        settings.findViewById(R.id.btn_select_background).performClick();
        // The gallery launch is only recorded, not run, so the result is delivered by hand with
        // the chosen code and URI.
        Intent gallery = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        shadowOf(settings).receiveResult(gallery, resultCode, new Intent().setData(uri));
    }

    private static boolean isRed(int pixel) {
        // Thresholds rather than an exact Color.RED match allow for colour shifts from scaling and
        // re-encoding the stored image.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void backgroundIsCroppedStoredShownAndReset() throws Exception {
        ChatHistoryScreenTest.bindChatService();
        // The stored image must match these pixel sizes exactly, so the crop also scales to the
        // screen size.
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        Activity settings = Robolectric.buildActivity(MainTitleSettingsActivity.class).setup().get();

        // A wide picture keeps its middle columns, a tall one its middle rows, so the stored
        // image is red to its edges. Both stay small enough to be decoded without sampling.
        float ratio = (float) screen.widthPixels / screen.heightPixels;
        // 900x90 counts as wide and 90x900 as tall for any screen ratio from 0.1 up to, but not
        // including, 10.
        byte[][] pictures = {banded(900, 90, ratio), banded(90, 900, ratio)};
        String previous = null;
        for (byte[] picture : pictures) {
            pick(settings, picture, Activity.RESULT_OK);
            assertEquals("背景设置成功", ShadowToast.getTextOfLatestToast());
            String path = storedPath();
            assertNotNull(path);
            // Each successful pick must be written to a new path rather than overwrite the
            // previous file.
            assertFalse(path.equals(previous));
            previous = path;
            Bitmap stored = BitmapFactory.decodeFile(path);
            assertEquals(screen.widthPixels, stored.getWidth());
            assertEquals(screen.heightPixels, stored.getHeight());
            // Two opposite corners and the centre are sampled; blue at any of them would mean the
            // crop kept part of the picture outside the red band.
            for (int[] p : new int[][] {{0, 0}, {stored.getWidth() - 1, stored.getHeight() - 1},
                    {stored.getWidth() / 2, stored.getHeight() / 2}}) {
                assertTrue(Integer.toHexString(stored.getPixel(p[0], p[1])), isRed(stored.getPixel(p[0], p[1])));
            }
        }

        // A cancelled pick leaves the background as it was
        pick(settings, pictures[0], Activity.RESULT_CANCELED);
        // The cancelled result must leave the stored path untouched, so it still names the second
        // picture's file.
        assertEquals(previous, storedPath());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The background is read only after the main looper has been drained, so any work the
        // screen posted there has run.
        shadowOf(Looper.getMainLooper()).idle();
        BitmapDrawable background = (BitmapDrawable) main.get().findViewById(R.id.chat_scroll_view).getBackground();
        assertEquals(screen.widthPixels, background.getBitmap().getWidth());
        assertTrue(isRed(background.getBitmap().getPixel(0, 0)));

        main.pause();
        // Reset removes the preference entry, and the resumed main screen must then set the chat
        // view's background to null.
        settings.findViewById(R.id.btn_reset_background).performClick();
        assertEquals("背景已重置", ShadowToast.getTextOfLatestToast());
        assertNull(storedPath());
        main.resume();
        assertNull(main.get().findViewById(R.id.chat_scroll_view).getBackground());
    }
}
