/*
 * Covers the provider settings, cloud backup and restore of the AI character settings, the
 * announcement screen, and manual chat-history upload, each against StandInServer, which is
 * started before every test. openModels opens the model dialog from ApiSettingsActivity and waits
 * until its loading text is gone. rows and tick read that dialog through view tags: each row is
 * tagged with its model id, and each check mark with "check_" plus that id. The tests use the
 * default SharedPreferences both to check what was saved and to wipe settings before a restore.
 * They use StandInServer.aiSettingsOf and chatBackupOf to see what arrived on the server side.
 */
package com.draterix.aixiaoling;

import static com.draterix.aixiaoling.AccountJobsTest.await;
import static com.draterix.aixiaoling.AccountJobsTest.logIn;
import static com.draterix.aixiaoling.AccountJobsTest.text;
import static com.draterix.aixiaoling.AccountJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.draterix.aixiaoling.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings, backup and announcement jobs, each through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default SharedPreferences, where the settings screens keep values such as deepseek_model
     * and ai_girlfriend_name.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void startServer() {
        StandInServer.start();
    }

    /** Opens the model dialog and waits until its list replaced the loading text. */
    private static Dialog openModels(ApiSettingsActivity settings) throws InterruptedException {
        // The click opens the dialog synchronously, so the latest dialog is this one; the model
        // list arrives later.
        settings.findViewById(R.id.deepseekModelLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The loading text is removed from the dialog when the list is filled, so its absence
        // marks the end of the request.
        await("model list", () -> dialog.findViewById(R.id.loadingText) == null);
        return dialog;
    }

    /** The model ids of the dialog's rows, in order. */
    private static List<String> rows(Dialog dialog) {
        LinearLayout container = dialog.findViewById(R.id.modelsContainer);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only LinearLayout children are model rows; anything else in the container is
            // skipped.
            if (container.getChildAt(i) instanceof LinearLayout) {
                ids.add((String) container.getChildAt(i).getTag());
            }
        }
        return ids;
    }

    private static int tick(Dialog dialog, String model) {
        // Returns a View visibility constant, compared with VISIBLE or GONE; a model without a
        // tagged check mark makes this throw.
        return dialog.getWindow().getDecorView().findViewWithTag("check_" + model).getVisibility();
    }

    @Test
    public void modelListComesFromServerAndPickIsKept() throws Exception {
        ActivityController<ApiSettingsActivity> first = Robolectric.buildActivity(ApiSettingsActivity.class).setup();
        ApiSettingsActivity settings = first.get();
        // The model row belongs to this provider, so the provider is chosen before the dialog is
        // opened.
        settings.findViewById(R.id.providerDeepseekLayout).performClick();
        // No key saved yet: the server answers 401 and the built-in list shows, default ticked.
        Dialog fallback = openModels(settings);
        // Without a saved key the server rejects the request and the dialog falls back to these
        // four built-in ids.
        assertEquals(Arrays.asList("deepseek-v4-flash", "deepseek-v4-pro", "deepseek-chat", "deepseek-reasoner"),
                rows(fallback));
        // With no saved pick, the first built-in model is the one ticked.
        assertEquals(View.VISIBLE, tick(fallback, "deepseek-v4-flash"));
        assertEquals(View.GONE, tick(fallback, "deepseek-v4-pro"));
        fallback.findViewById(R.id.btn_close).performClick();
        assertFalse(fallback.isShowing());

        // The key typed here is saved on leaving the screen and used on the next visit.
        type(settings, R.id.et_deepseek_api_key, "sk-standin");
        // The key is saved on leaving, not when typed.
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
        first.pause().stop().destroy();

        // The provider chosen above is already saved, so this visit opens the model dialog without
        // clicking it again.
        ApiSettingsActivity again = Robolectric.buildActivity(ApiSettingsActivity.class).setup().get();
        Dialog models = openModels(again);
        // With the key the list comes from the server: three ids, none of them built in.
        assertEquals(Arrays.asList("standin-flash", "standin-pro", "standin-chat"), rows(models));
        // A row is found by its model-id tag; clicking it saves the pick and closes the dialog.
        models.getWindow().getDecorView().findViewWithTag("standin-pro").performClick();
        assertFalse(models.isShowing());
        assertEquals("standin-pro", text(again, R.id.tv_deepseek_model));
        // The pick is also written to preferences under deepseek_model.
        assertEquals("standin-pro", prefs.getString("deepseek_model", null));

        Dialog reopened = openModels(again);
        // Reopening ticks the saved pick and clears the tick on the first entry.
        assertEquals(View.VISIBLE, tick(reopened, "standin-pro"));
        assertEquals(View.GONE, tick(reopened, "standin-flash"));
    }

    private static void saveAiSettings(String name, String age, String personality, String cognition) {
        // setup() loads the saved values into the fields before they are overwritten.
        AIGirlfriendSettingsActivity ai = Robolectric.buildActivity(AIGirlfriendSettingsActivity.class).setup().get();
        type(ai, R.id.etAiName, name);
        type(ai, R.id.etAiAge, age);
        type(ai, R.id.etPersonalityDescription, personality);
        type(ai, R.id.etUserCognition, cognition);
        // Saving closes the screen, and with auto-backup on it starts the upload.
        ai.findViewById(R.id.btn_save).performClick();
        assertTrue(ai.isFinishing());
    }

    @Test
    public void aiSettingsAreBackedUpAndRestored() throws Exception {
        logIn("cloud-ai");
        CloudServiceActivity cloud = Robolectric.buildActivity(CloudServiceActivity.class).setup().get();
        // Auto-backup is on until switched off.
        assertTrue(((Switch) cloud.findViewById(R.id.switch_auto_backup)).isChecked());
        // The status text follows the switch.
        assertEquals("自动备份已开启", text(cloud, R.id.tv_backup_status));

        saveAiSettings("小零", "20", "温柔体贴", "喜欢猫");
        // Waits for the toast that reports the upload finished.
        await("backup", () -> "AI设置已备份到云端".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores the four fields under short keys, and all four arrive intact.
        assertEquals(Map.of("ainame", "小零", "aiage", "20", "aipd", "温柔体贴", "userc", "喜欢猫"),
                StandInServer.aiSettingsOf("cloud-ai"));

        // The settings are lost on this device; restore brings them back.
        prefs.edit().clear().commit();
        // All local preferences were cleared just before, so everything seen afterwards comes from
        // the server.
        cloud.findViewById(R.id.restoreAISettingsFromCloudLayout).performClick();
        await("restore", () -> "AI设置已从云端恢复".equals(ShadowToast.getTextOfLatestToast()));
        // The screen's dialog is still showing after the restore while the screen is alive.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A fresh settings screen reads the restored preferences into its four fields.
        AIGirlfriendSettingsActivity ai = Robolectric.buildActivity(AIGirlfriendSettingsActivity.class).setup().get();
        assertEquals("小零", text(ai, R.id.etAiName));
        assertEquals("20", text(ai, R.id.etAiAge));
        assertEquals("温柔体贴", text(ai, R.id.etPersonalityDescription));
        assertEquals("喜欢猫", text(ai, R.id.etUserCognition));

        // Left before the answer comes, the screen shows no dialog once it is gone.
        ShadowDialog.getLatestDialog().dismiss();
        // Clears toast history so the await below only sees a toast from the second restore.
        ShadowToast.reset();
        ActivityController<CloudServiceActivity> left = Robolectric.buildActivity(CloudServiceActivity.class).setup();
        left.get().findViewById(R.id.restoreAISettingsFromCloudLayout).performClick();
        left.get().findViewById(R.id.btn_back).performClick();
        // The screen is destroyed right after the request starts, before the answer can arrive.
        left.pause().stop().destroy();
        // The restore still completes and shows its toast after the screen is gone.
        await("restore after leaving", () -> "AI设置已从云端恢复".equals(ShadowToast.getTextOfLatestToast()));
        // No dialog is left showing for the destroyed screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void restoreWithNothingStoredShowsServerMessage() throws Exception {
        CloudServiceActivity cloud = Robolectric.buildActivity(CloudServiceActivity.class).setup().get();
        cloud.findViewById(R.id.restoreAISettingsFromCloudLayout).performClick();
        // Without a login the toast appears at once and no request is made, so no await is needed.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        logIn("cloud-empty");
        // Switched off, saving keeps the settings on this device only.
        cloud.findViewById(R.id.switch_auto_backup).performClick();
        // Switched off, the status text changes accordingly.
        assertEquals("自动备份已关闭", text(cloud, R.id.tv_backup_status));
        // Only the name is filled in; with auto-backup off nothing is uploaded, as the null below
        // confirms.
        saveAiSettings("小零", "", "", "");

        cloud.findViewById(R.id.restoreAISettingsFromCloudLayout).performClick();
        // Waits for any toast starting with the failure prefix, then checks the server's message
        // is appended after it.
        await("answer", () -> ShadowToast.getTextOfLatestToast().startsWith("恢复AI设置失败"));
        assertEquals("恢复AI设置失败：没有找到该账号的AI设置备份", ShadowToast.getTextOfLatestToast());
        assertNull(StandInServer.aiSettingsOf("cloud-empty"));
        // The local value saved above survives the failed restore.
        assertEquals("小零", prefs.getString("ai_girlfriend_name", null));
    }

    @Test
    public void announcementShowsTextLinkAndImage() throws Exception {
        AnnouncementActivity announcement = Robolectric.buildActivity(AnnouncementActivity.class).setup().get();
        LinearLayout content = announcement.findViewById(R.id.ll_announcement_content);
        // Text, link button, text, image (its progress bar gone once loaded), text.
        await("announcement", () -> content.getChildCount() == 5
                && ((ViewGroup) content.getChildAt(3)).getChildCount() == 1);
        // The first text ends with a line break before the link button.
        assertEquals("欢迎使用小零！这是测试服务器发布的公告。\n详细说明请点击下方链接：",
                ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("本期配图：", ((TextView) content.getChildAt(2)).getText().toString());
        assertEquals("祝你聊得开心。", ((TextView) content.getChildAt(4)).getText().toString());

        Button open = (Button) content.getChildAt(1);
        assertEquals("点击打开", open.getText().toString());
        // Clicking the button starts an ACTION_VIEW intent whose data is the link from the
        // announcement.
        open.performClick();
        Intent browser = shadowOf(announcement).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://api.announcement.example/static/notice.html", browser.getDataString());

        // The stand-in's announcement.png is 320 x 160.
        ImageView image = (ImageView) ((ViewGroup) content.getChildAt(3)).getChildAt(0);
        // The loaded image is set as a BitmapDrawable, so its bitmap size can be compared with the
        // served file.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(320, bitmap.getWidth());
        assertEquals(160, bitmap.getHeight());
    }

    @Test
    public void manualBackupUploadsHistoryFile() throws Exception {
        logIn("cloud-history");
        File history = new File(app.getExternalFilesDir(null), "aixiaoling_chat/chat_history.json");
        history.getParentFile().mkdirs();
        // A single entry in the current format; the uploads must match these bytes exactly.
        byte[] bytes = "[{\"role\":\"user\",\"content\":\"早\",\"time\":\"2024-03-05-14:07\"}]"
                .getBytes(StandardCharsets.UTF_8);
        Files.write(history.toPath(), bytes);

        // The two services upload the same file to different hosts, and each host is checked on
        // its own.
        new WTApiService(app).performManualBackup();
        new DeepSeekApiService(app).performManualBackup();
        // Waits until both hosts hold this account's backup with exactly the file's bytes.
        await("uploads", () -> Arrays.equals(bytes, StandInServer.chatBackupOf("api.aiservice.example", "cloud-history"))
                && Arrays.equals(bytes, StandInServer.chatBackupOf("api.backup-service.example", "cloud-history")));
        // A manual backup also writes a local copy identical to the history file.
        assertArrayEquals(bytes, Files.readAllBytes(
                new File(app.getExternalFilesDir(null), "chat_backups/chat_history_backup.json").toPath()));
    }
}
