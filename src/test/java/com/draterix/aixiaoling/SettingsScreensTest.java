/*
 * Robolectric tests for the settings screens reached from app settings: AI temperature, the
 * companion profile with its avatar and JSON backup, the API provider choice, and the cloud
 * auto-backup switch. Each test builds screens through start, drives views with click and
 * typeAndLeave, and reads the results from default shared preferences. A later start of the same
 * screen therefore shows what the earlier one saved. Saving screens must show a toast and finish.
 * The cloud screen also writes the auto-backup flag that decides whether the companion screen
 * writes a backup file.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The temperature, companion, provider and key values all land here, as does one flag written
     * by the cloud screen.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Types into the field and leaves it, as the user does before tapping elsewhere. */
    private static void typeAndLeave(EditText field, String value) {
        // Focus is taken and then given up because the temperature field checks and applies typed
        // text when it loses focus.
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
    }

    // ---- AI temperature ----

    @Test
    public void temperatureFromSliderPresetsAndTypingIsSaved() {
        AITemperatureActivity a = start(AITemperatureActivity.class);
        SeekBar bar = a.findViewById(R.id.sb_temperature);
        // With nothing stored, the screen opens at 1.0 with the slider at position 10.
        assertEquals("1.0", text(a, R.id.et_temperature_value));
        assertEquals(10, bar.getProgress());
        assertEquals(a.getString(R.string.temperature_level_balanced), text(a, R.id.tv_temperature_level));

        // The slider steps in tenths, so position 4 is written into the field as 0.4.
        bar.setProgress(4);
        assertEquals("0.4", text(a, R.id.et_temperature_value));
        assertEquals(a.getString(R.string.temperature_level_conservative), text(a, R.id.tv_temperature_level));

        int[] presets = {R.id.btn_low, R.id.btn_mid_low, R.id.btn_mid_high, R.id.btn_high};
        String[] values = {"0.3", "0.7", "1.3", "1.8"};
        int[] levels = {R.string.temperature_level_conservative, R.string.temperature_level_balanced,
                R.string.temperature_level_creative, R.string.temperature_level_random};
        int[] hints = {R.string.temperature_level_conservative_desc, R.string.temperature_level_balanced_desc,
                R.string.temperature_level_creative_desc, R.string.temperature_level_random_desc};
        for (int i = 0; i < presets.length; i++) {
            click(a, presets[i]);
            assertEquals(values[i], text(a, R.id.et_temperature_value));
            // The slider position is the value times ten, rounded; for example, 1.3 gives 13 and
            // 1.8 gives 18.
            assertEquals(Math.round(Float.parseFloat(values[i]) * 10), bar.getProgress());
            assertEquals(a.getString(levels[i]), text(a, R.id.tv_temperature_level));
            assertEquals(a.getString(hints[i]), text(a, R.id.tv_temperature_hint));
        }

        // 1.5 is the top of the creative band.
        typeAndLeave(a.findViewById(R.id.et_temperature_value), "1.5");
        // Typed text moves the slider the other way, to position 15.
        assertEquals(15, bar.getProgress());
        assertEquals(a.getString(R.string.temperature_level_creative), text(a, R.id.tv_temperature_level));

        click(a, R.id.btn_save);
        // The value is stored as a float under ai_temperature, and the zero delta demands exactly
        // 1.5f.
        assertEquals(1.5f, prefs.getFloat("ai_temperature", -1f), 0f);
        assertEquals(a.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // A new screen reads the stored value back into both the field and the slider.
        AITemperatureActivity again = start(AITemperatureActivity.class);
        assertEquals("1.5", text(again, R.id.et_temperature_value));
        assertEquals(15, ((SeekBar) again.findViewById(R.id.sb_temperature)).getProgress());
    }

    @Test
    public void rejectedTemperatureInputKeepsTheValue() {
        prefs.edit().putFloat("ai_temperature", 0.7f).commit();
        AITemperatureActivity a = start(AITemperatureActivity.class);
        EditText field = a.findViewById(R.id.et_temperature_value);
        SeekBar bar = a.findViewById(R.id.sb_temperature);

        // 2.5 is above the allowed range, so a toast reports it and both field and slider return
        // to the last accepted 0.7.
        typeAndLeave(field, "2.5");
        assertEquals(a.getString(R.string.temperature_out_of_range), ShadowToast.getTextOfLatestToast());
        assertEquals("0.7", field.getText().toString());
        assertEquals(7, bar.getProgress());

        // A lone dot does not parse as a number and gets a different message.
        typeAndLeave(field, ".");
        assertEquals(a.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        assertEquals("0.7", field.getText().toString());

        // Saving while the field still holds a rejected value keeps the previous one.
        field.requestFocus();
        // Focus stays in the field, so the typed text has not been checked when save is pressed.
        field.setText("2.1");
        click(a, R.id.btn_save);
        assertEquals(0.7f, prefs.getFloat("ai_temperature", -1f), 0f);
        // The screen still finishes even though nothing new was stored.
        assertTrue(a.isFinishing());
    }

    // ---- AI companion settings ----

    private static void fillCompanion(Activity a, String name, String age, String personality, String cognition) {
        ((EditText) a.findViewById(R.id.etAiName)).setText(name);
        ((EditText) a.findViewById(R.id.etAiAge)).setText(age);
        ((EditText) a.findViewById(R.id.etPersonalityDescription)).setText(personality);
        ((EditText) a.findViewById(R.id.etUserCognition)).setText(cognition);
    }

    @Test
    public void companionFieldsAreSavedAndShownAgain() {
        AIGirlfriendSettingsActivity a = start(AIGirlfriendSettingsActivity.class);
        // Female is preselected when nothing is stored.
        assertTrue(((RadioButton) a.findViewById(R.id.rbFemale)).isChecked());
        fillCompanion(a, "小灵", "20", "温柔体贴", "我的好朋友");
        click(a, R.id.rbMale);
        click(a, R.id.btn_save);

        assertEquals("小灵", prefs.getString("ai_girlfriend_name", null));
        // Gender is stored twice: as an int, 1 for male, and as the localized label.
        assertEquals(1, prefs.getInt("ai_gender", -1));
        assertEquals(a.getString(R.string.male), prefs.getString("ai_gender_text", null));
        assertEquals("20", prefs.getString("ai_girlfriend_age", null));
        assertEquals("温柔体贴", prefs.getString("ai_girlfriend_personality", null));
        assertEquals("我的好朋友", prefs.getString("ai_girlfriend_user_cognition", null));
        assertEquals(a.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        AIGirlfriendSettingsActivity b = start(AIGirlfriendSettingsActivity.class);
        assertEquals("小灵", text(b, R.id.etAiName));
        assertEquals("20", text(b, R.id.etAiAge));
        assertEquals("温柔体贴", text(b, R.id.etPersonalityDescription));
        assertEquals("我的好朋友", text(b, R.id.etUserCognition));
        assertTrue(((RadioButton) b.findViewById(R.id.rbMale)).isChecked());

        // Back leaves without saving; female is saved as 0.
        ((EditText) b.findViewById(R.id.etAiName)).setText("不保存");
        click(b, R.id.btn_back);
        assertEquals("小灵", prefs.getString("ai_girlfriend_name", null));
        AIGirlfriendSettingsActivity c = start(AIGirlfriendSettingsActivity.class);
        click(c, R.id.rbFemale);
        click(c, R.id.btn_save);
        assertEquals(0, prefs.getInt("ai_gender", -1));
        assertEquals(c.getString(R.string.female), prefs.getString("ai_gender_text", null));
        // A fresh screen restores the female choice from the stored 0.
        assertTrue(((RadioButton) start(AIGirlfriendSettingsActivity.class).findViewById(R.id.rbFemale)).isChecked());
    }

    @Test
    public void pickedAvatarIsCroppedToSquareAndKept() throws Exception {
        AIGirlfriendSettingsActivity a = start(AIGirlfriendSettingsActivity.class);
        click(a, R.id.ai_avatar_container);
        // The avatar picker is started with ACTION_PICK, and its result is delivered by hand
        // below.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File png = new File(app.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // 120x80 is wider than it is tall, so a square crop keeps the full 80-pixel height and
            // 80 of the width.
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(png);
        // Robolectric's MediaStore.Images.Media.getBitmap does not read the file; it takes its size from here.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 120, 80);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // The cropped avatar is written to ai_avatar.jpg in the cache directory, which a new
        // screen loads again.
        Bitmap kept = BitmapFactory.decodeFile(new File(app.getCacheDir(), "ai_avatar.jpg").getAbsolutePath());
        assertEquals(80, kept.getWidth());
        assertEquals(80, kept.getHeight());

        AIGirlfriendSettingsActivity again = start(AIGirlfriendSettingsActivity.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.iv_ai_avatar)).getDrawable()).getBitmap();
        assertEquals(80, shown.getWidth());
        assertEquals(80, shown.getHeight());
    }

    @Test
    public void savingWithAutoBackupOnWritesLocalJsonBackup() throws Exception {
        // The cloud screen has auto-backup on unless switched off, which also turns it on here.
        start(CloudServiceActivity.class);
        AIGirlfriendSettingsActivity a = start(AIGirlfriendSettingsActivity.class);
        fillCompanion(a, "Ling", "18", "says \"hi\"\nand smiles", "");
        click(a, R.id.rbMale);
        click(a, R.id.btn_save);

        File dir = new File(a.getExternalFilesDir(null), "ai_settings_backups");
        // The directory must hold exactly this one backup, named with the AI name, an underscore,
        // eight digits, an underscore, six digits and .json.
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Ling_\\d{8}_\\d{6}\\.json"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("Ling", json.getString("aiName"));
        assertEquals(a.getString(R.string.male), json.getString("aiGender"));
        assertEquals("18", json.getString("aiAge"));
        // The quote and newline must survive a round trip, so the backup has to escape them as
        // JSON.
        assertEquals("says \"hi\"\nand smiles", json.getString("personalityDescription"));
        // An empty field is still written, as an empty string.
        assertEquals("", json.getString("userCognition"));

        // Without a name the file is named after the unnamed role.
        AIGirlfriendSettingsActivity b = start(AIGirlfriendSettingsActivity.class);
        ((EditText) b.findViewById(R.id.etAiName)).setText("");
        click(b, R.id.btn_save);
        String unnamed = b.getString(R.string.unnamed_role) + "_";
        // The directory now holds both backups, so only names with the unnamed-role prefix are
        // counted.
        assertEquals(1, dir.listFiles((d, n) -> n.startsWith(unnamed) && n.endsWith(".json")).length);
    }

    // ---- API settings ----

    private static final int[] PROVIDER_VIEWS = {R.id.check_draterix, R.id.check_deepseek, R.id.check_custom,
            R.id.draterixSettings, R.id.deepseekSettings, R.id.tv_third_party_notice};

    /**
     * Results follow PROVIDER_VIEWS order: three check marks, then the two provider panels, then
     * the third-party notice.
     */
    private static int[] visibility(Activity a) {
        int[] v = new int[PROVIDER_VIEWS.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = a.findViewById(PROVIDER_VIEWS[i]).getVisibility();
        }
        return v;
    }

    @Test
    public void providerChoiceMovesCheckAndPanelsAndKeysAreSavedOnPause() {
        final int on = View.VISIBLE, off = View.GONE;
        ActivityController<ApiSettingsActivity> c = Robolectric.buildActivity(ApiSettingsActivity.class).setup();
        ApiSettingsActivity a = c.get();
        // Draterix is the default provider: its check and panel are visible and the notice is
        // hidden.
        assertArrayEquals(new int[] {on, off, off, on, off, off}, visibility(a));

        click(a, R.id.providerDeepseekLayout);
        // Choosing DeepSeek moves the check, swaps the panel and shows the notice.
        assertArrayEquals(new int[] {off, on, off, off, on, on}, visibility(a));
        // The provider is written as soon as it is tapped, unlike the keys.
        assertEquals("deepseek", prefs.getString("api_provider", null));

        click(a, R.id.providerDraterixLayout);
        assertArrayEquals(new int[] {on, off, off, on, off, off}, visibility(a));
        assertEquals("draterix", prefs.getString("api_provider", null));

        ((EditText) a.findViewById(R.id.et_api_key)).setText("dr-key-1");
        ((EditText) a.findViewById(R.id.et_deepseek_api_key)).setText("sk-key-2");
        // Typed keys are not stored before the pause.
        assertFalse(prefs.contains("draterix_api_key"));
        // Pausing writes both keys together.
        c.pause();
        assertEquals("dr-key-1", prefs.getString("draterix_api_key", null));
        assertEquals("sk-key-2", prefs.getString("deepseek_api_key", null));
        // The screen is torn down before the provider is changed directly in preferences, so the
        // next start reads the new value.
        c.stop().destroy();

        // A custom provider has no panel of its own but still shows the notice.
        prefs.edit().putString("api_provider", "custom").commit();
        ApiSettingsActivity b = start(ApiSettingsActivity.class);
        // Custom shows only its own check and the notice, while both saved keys are still filled
        // in.
        assertArrayEquals(new int[] {off, off, on, off, off, on}, visibility(b));
        assertEquals("dr-key-1", text(b, R.id.et_api_key));
        assertEquals("sk-key-2", text(b, R.id.et_deepseek_api_key));
    }

    // ---- Cloud service ----

    @Test
    public void autoBackupSwitchShowsStatusAndSavesToBothFiles() {
        // A separate preferences file, written together with the default preferences.
        SharedPreferences cloud = app.getSharedPreferences("CloudServicePrefs", Context.MODE_PRIVATE);
        CloudServiceActivity a = start(CloudServiceActivity.class);
        Switch toggle = a.findViewById(R.id.switch_auto_backup);
        // Auto-backup starts on, and opening the screen already writes true to both files.
        assertTrue(toggle.isChecked());
        assertEquals(a.getString(R.string.cloud_backup_on), text(a, R.id.tv_backup_status));
        assertTrue(cloud.getBoolean("auto_backup", false));
        assertTrue(prefs.getBoolean("auto_backup_ai_settings_enabled", false));

        // Clicking toggles the switch and writes false to both files.
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertEquals(a.getString(R.string.cloud_backup_off), text(a, R.id.tv_backup_status));
        assertFalse(cloud.getBoolean("auto_backup", true));
        assertFalse(prefs.getBoolean("auto_backup_ai_settings_enabled", true));

        CloudServiceActivity b = start(CloudServiceActivity.class);
        // The off state carries over into a new screen.
        assertFalse(((Switch) b.findViewById(R.id.switch_auto_backup)).isChecked());
        assertEquals(b.getString(R.string.cloud_backup_off), text(b, R.id.tv_backup_status));
    }
}
