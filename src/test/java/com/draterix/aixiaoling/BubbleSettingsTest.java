/*
 * Robolectric tests for the chat bubble settings screen and for the chat screen that reads what it
 * saves. The first test drives each kind of control and checks the preview bubbles after every
 * step. Its helpers type with a focus change, drag seek bars with real touch events, and turn dp
 * and sp into pixels for comparison. The second test saves a set of values and checks the
 * resulting preferences and broadcast. It then lets the open chat redraw and reopens the settings
 * screen to see the values loaded.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BubbleSettingsTest {

    /**
     * This is the screen under test. Each test sets it before calling any helper, because every
     * helper reads its views from it.
     */
    private Activity activity;

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Types into a field and then moves the focus away, as tapping the next field does. */
    private void type(int id, String value) {
        EditText field = view(id);
        field.requestFocus();
        field.setText(value);
        // Moving focus to the bubble height field makes a field that applies its value on losing
        // focus do so here, which plain setText does not.
        view(R.id.et_bubble_height).requestFocus();
    }

    /** Drags a seek bar from its far end to the given progress and lets go. */
    private void drag(int id, int progress) {
        SeekBar bar = view(id);
        // The touch x is found from the track width between the paddings. For example, a 460 px
        // track starting at 20 px, with range 0 to 100 and progress 60, gives 20 + 460 * 60 / 100
        // = 296.
        float span = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + span * (progress - bar.getMin()) / (bar.getMax() - bar.getMin());
        // The drag starts at the end of the track away from the target, so the move changes the
        // progress and the release reports a real change.
        float from = progress > bar.getMax() / 2 ? bar.getPaddingLeft() : bar.getWidth() - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Touch handling must land exactly on the target, or the checks that follow would test
        // some other value.
        assertEquals(progress, bar.getProgress());
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    private float sp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, activity.getResources().getDisplayMetrics());
    }

    /**
     * GradientDrawable keeps eight radii, an x and y pair per corner in the order top-left,
     * top-right, bottom-right, bottom-left, so each dp value appears twice.
     */
    private float[] radii(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        return new float[] {dp(topLeft), dp(topLeft), dp(topRight), dp(topRight),
                dp(bottomRight), dp(bottomRight), dp(bottomLeft), dp(bottomLeft)};
    }

    private static GradientDrawable bg(View v) {
        return (GradientDrawable) v.getBackground();
    }

    private static int color(View v) {
        // getColor gives a ColorStateList, and its default colour is what a plain fill shows.
        return bg(v).getColor().getDefaultColor();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void previewFollowsTheControls() {
        activity = Robolectric.buildActivity(BubbleOpacityActivity.class).setup().get();
        idle();
        TextView user = view(R.id.preview_user_message);
        TextView ai = view(R.id.preview_ai_message);
        // These are the default fills on first start: both bubbles are fully opaque and have 20 dp
        // corners.
        assertEquals(0xFF4CAF50, color(user));
        assertEquals(0xFFFFFFFF, color(ai));
        assertEquals(255, bg(user).getAlpha());
        assertArrayEquals(radii(20, 20, 20, 20), bg(ai).getCornerRadii(), 0.01f);

        SeekBar opacity = view(R.id.sb_opacity);
        opacity.setProgress(50);
        assertEquals("50", text(R.id.tv_opacity_value));
        assertEquals("50", text(R.id.et_opacity_value));
        // Alpha follows opacity as 255 * percent / 100, rounded down, so 50 gives 127.5, which is
        // kept as 127.
        assertEquals(127, bg(user).getAlpha());
        assertEquals(127, bg(ai).getAlpha());
        // A typed opacity is clamped to 0..100; a non-number puts back the bar's value
        type(R.id.et_opacity_value, "150");
        // The clamp moves the bar as well, and at 100 the bubbles are fully opaque again.
        assertEquals(100, opacity.getProgress());
        assertEquals(255, bg(user).getAlpha());
        type(R.id.et_opacity_value, "abc");
        assertEquals("100", text(R.id.et_opacity_value));

        // Colours: from the palettes and typed; a colour that does not parse previews its default
        view(R.id.color_user_2).performClick();
        // A palette tap fills the text field as well as the preview.
        assertEquals("#1E88E5", text(R.id.et_user_color));
        assertEquals(0xFF1E88E5, color(user));
        view(R.id.color_ai_text_6).performClick();
        assertEquals(0xFF1A237E, ai.getCurrentTextColor());
        view(R.id.color_user_text_2).performClick();
        assertEquals(Color.BLACK, user.getCurrentTextColor());
        type(R.id.et_ai_color, "#123456");
        assertEquals(0xFF123456, color(ai));
        type(R.id.et_user_text_color, "gelb");
        assertEquals(Color.WHITE, user.getCurrentTextColor());
        // Five hex digits do not parse either, so the AI bubble returns to its default fill.
        type(R.id.et_ai_color, "#12345");
        assertEquals(0xFFFFFFFF, color(ai));

        // The common corner bar moves all four corners, a corner bar only its own
        ((SeekBar) view(R.id.sb_corner_radius)).setProgress(30);
        for (int id : new int[] {R.id.et_corner_top_left, R.id.et_corner_top_right,
                R.id.et_corner_bottom_left, R.id.et_corner_bottom_right}) {
            assertEquals("30", text(id));
        }
        assertEquals(30, ((SeekBar) view(R.id.sb_corner_bottom_left)).getProgress());
        ((SeekBar) view(R.id.sb_corner_bottom_right)).setProgress(4);
        assertArrayEquals(radii(30, 30, 4, 30), bg(user).getCornerRadii(), 0.01f);
        assertArrayEquals(radii(30, 30, 4, 30), bg(ai).getCornerRadii(), 0.01f);
        // A typed common radius is clamped and applied through the bar
        type(R.id.et_corner_radius, "250");
        assertEquals(100, ((SeekBar) view(R.id.sb_corner_radius)).getProgress());
        assertArrayEquals(radii(100, 100, 100, 100), bg(user).getCornerRadii(), 0.01f);

        // Set all corners copies the typed radius; a non-number changes nothing
        ((EditText) view(R.id.et_corner_radius)).setText("12");
        // The setText above did not redraw the preview, and the button reads the field directly.
        view(R.id.btn_set_all_corners).performClick();
        assertEquals("12", text(R.id.et_corner_bottom_right));
        assertArrayEquals(radii(12, 12, 12, 12), bg(ai).getCornerRadii(), 0.01f);
        ((EditText) view(R.id.et_corner_radius)).setText("viel");
        view(R.id.btn_set_all_corners).performClick();
        assertEquals("请输入有效的圆角值", ShadowToast.getTextOfLatestToast());
        assertEquals("12", text(R.id.et_corner_top_left));
        // A cleared corner field does not break a swatch tap or the avatar switch
        EditText topLeft = view(R.id.et_corner_top_left);
        topLeft.setText("");
        view(R.id.color_user_1).performClick();
        view(R.id.sw_show_avatar).performClick();
        view(R.id.sw_show_avatar).performClick();
        // The field is refilled so the corners are valid again. color_user_1 is the default fill,
        // so the tap must restore it.
        topLeft.setText("12");
        view(R.id.color_user_1).performClick();
        assertEquals(0xFF4CAF50, color(user));

        // Text size and height: the common bar sets both sides, a side bar only its side
        ((SeekBar) view(R.id.sb_text_size)).setProgress(24);
        assertEquals("24", text(R.id.et_ai_text_size));
        assertEquals(sp(24), user.getTextSize(), 0.01f);
        assertEquals(sp(24), ai.getTextSize(), 0.01f);
        // A typed 64 is capped at 40 sp on the user side only.
        type(R.id.et_user_text_size, "64");
        assertEquals(sp(40), user.getTextSize(), 0.01f);
        ((SeekBar) view(R.id.sb_ai_bubble_height)).setProgress(80);
        assertEquals((int) dp(80), ai.getMinHeight());
        // The side bar left the user bubble at its 45 dp default height.
        assertEquals((int) dp(45), user.getMinHeight());

        // Avatars: the switch hides both, the size bar applies when let go
        view(R.id.sw_show_avatar).performClick();
        assertEquals(View.GONE, view(R.id.preview_user_avatar).getVisibility());
        assertEquals(View.GONE, view(R.id.preview_ai_avatar).getVisibility());
        view(R.id.sw_show_avatar).performClick();
        assertEquals(View.VISIBLE, view(R.id.preview_ai_avatar).getVisibility());
        // The avatar size and spacing bars apply when the finger lifts, so they are dragged rather
        // than set with setProgress.
        drag(R.id.sb_avatar_size, 60);
        assertEquals("60", text(R.id.et_avatar_size));
        assertEquals((int) dp(60), view(R.id.preview_user_avatar).getLayoutParams().width);
        drag(R.id.sb_message_spacing, 30);
        assertEquals((int) dp(30), ((LinearLayout.LayoutParams) view(R.id.preview_ai_layout).getLayoutParams()).topMargin);

        // Reset restores colours, corners, sizes and avatars; opacity and spacing stay
        opacity.setProgress(70);
        view(R.id.sw_show_avatar).performClick();
        view(R.id.btn_reset_colors).performClick();
        assertEquals("聊天气泡设置已重置", ShadowToast.getTextOfLatestToast());
        assertEquals("#4CAF50", text(R.id.et_user_color));
        assertEquals(0xFF4CAF50, color(user));
        assertEquals(0xFFFFFFFF, color(ai));
        assertEquals(Color.BLACK, ai.getCurrentTextColor());
        assertArrayEquals(radii(20, 20, 20, 20), bg(user).getCornerRadii(), 0.01f);
        assertEquals(sp(18), user.getTextSize(), 0.01f);
        assertEquals((int) dp(45), ai.getMinHeight());
        assertEquals(View.VISIBLE, view(R.id.preview_user_avatar).getVisibility());
        assertEquals((int) dp(40), view(R.id.preview_user_avatar).getLayoutParams().width);
        // Opacity 70 gives 255 * 70 / 100 = 178.5, kept as alpha 178, so reset left opacity alone.
        assertEquals(178, bg(user).getAlpha());
        assertEquals("30", text(R.id.et_message_spacing));
    }

    @Test
    public void savedSettingsRedrawTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The assistant entry holds two lines, and the chat shows them as two rows, so there are
        // three rows counting the user's.
        ChatHistoryScreenTest.writeHistory(ChatHistoryScreenTest.history("user", "你好", "assistant", "在的。\n想你"));
        ChatHistoryScreenTest.bindChatService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        LinearLayout chat = main.findViewById(R.id.chat_container);
        assertEquals(3, chat.getChildCount());
        LinearLayout userRow = (LinearLayout) chat.getChildAt(0);
        // With avatars shown, a row holds a second view beside the bubble. Later, with the avatar
        // switch off, the row holds only the bubble.
        assertEquals(2, userRow.getChildCount());
        assertEquals("你好", ((TextView) userRow.getChildAt(0)).getText().toString());
        assertEquals(0xFF4CAF50, color(userRow.getChildAt(0)));
        assertEquals(255, bg(userRow.getChildAt(0)).getAlpha());

        activity = Robolectric.buildActivity(BubbleOpacityActivity.class).setup().get();
        idle();
        ((SeekBar) view(R.id.sb_opacity)).setProgress(40);
        view(R.id.color_user_5).performClick();
        // An invalid fill is saved as the default, as the stored preference shows below.
        type(R.id.et_ai_color, "#12345");
        // A three-digit colour is saved just as typed.
        type(R.id.et_ai_text_color, "#abc");
        // With this box checked, the text alpha follows bubble opacity.
        view(R.id.cb_sync_text_opacity).performClick();
        ((SeekBar) view(R.id.sb_corner_radius)).setProgress(10);
        ((SeekBar) view(R.id.sb_corner_top_right)).setProgress(3);
        ((SeekBar) view(R.id.sb_user_text_size)).setProgress(22);
        ((SeekBar) view(R.id.sb_ai_bubble_height)).setProgress(60);
        view(R.id.sw_show_avatar).performClick();
        ((EditText) view(R.id.et_avatar_size)).setText("50");
        ((EditText) view(R.id.et_avatar_corner)).setText("5");
        ((EditText) view(R.id.et_message_spacing)).setText("");
        // The fields above were set without a focus change, yet saving stores them, so saving
        // reads the fields themselves. An empty spacing field is saved as 8.
        view(R.id.btn_save).performClick();

        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(40, prefs.getInt("bubble_opacity", 0));
        assertTrue(prefs.getBoolean("sync_text_opacity", false));
        assertEquals("#F44336", prefs.getString("user_bubble_color", null));
        assertEquals("#FFFFFF", prefs.getString("ai_bubble_color", null));
        assertEquals("#000000", prefs.getString("user_text_color", null));
        assertEquals("#abc", prefs.getString("ai_text_color", null));
        assertEquals(10, prefs.getInt("corner_top_left", 0));
        assertEquals(3, prefs.getInt("corner_top_right", 0));
        assertEquals(10, prefs.getInt("corner_bottom_left", 0));
        assertEquals(10, prefs.getInt("corner_bottom_right", 0));
        // Sides that were not touched keep their defaults: a user height of 45 and an AI text size
        // of 18.
        assertEquals(45, prefs.getInt("user_bubble_height", 0));
        assertEquals(60, prefs.getInt("ai_bubble_height", 0));
        assertEquals(22, prefs.getInt("user_text_size", 0));
        assertEquals(18, prefs.getInt("ai_text_size", 0));
        assertFalse(prefs.getBoolean("show_avatar", true));
        assertEquals(50, prefs.getInt("avatar_size", 0));
        assertEquals(5, prefs.getInt("avatar_corner", 0));
        assertEquals(8, prefs.getInt("message_spacing", 0));
        // Saving sends this broadcast so that open screens redraw.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                sent -> "com.draterix.aixiaoling.BUBBLE_SETTINGS_CHANGED".equals(sent.getAction())));

        // The open chat redraws on the broadcast
        idle();
        // Idling delivered the broadcast, and the chat rebuilt its rows without avatars.
        assertEquals(3, chat.getChildCount());
        userRow = (LinearLayout) chat.getChildAt(0);
        assertEquals(1, userRow.getChildCount());
        TextView userBubble = (TextView) userRow.getChildAt(0);
        assertEquals(0xFFF44336, color(userBubble));
        // 40 percent gives 255 * 40 / 100 = 102.
        assertEquals(102, bg(userBubble).getAlpha());
        assertArrayEquals(radii(10, 3, 10, 10), bg(userBubble).getCornerRadii(), 0.01f);
        assertEquals(sp(22), userBubble.getTextSize(), 0.01f);
        // With synced text opacity, the black text takes the bubble alpha, and 0x66 is 102.
        assertEquals(0x66000000, userBubble.getCurrentTextColor());
        LinearLayout aiRow = (LinearLayout) chat.getChildAt(2);
        assertEquals(1, aiRow.getChildCount());
        TextView aiBubble = (TextView) aiRow.getChildAt(0);
        assertEquals("想你", aiBubble.getText().toString());
        assertEquals(0xFFFFFFFF, color(aiBubble));
        assertEquals(102, bg(aiBubble).getAlpha());
        assertEquals(sp(18), aiBubble.getTextSize(), 0.01f);
        assertEquals((int) dp(60), aiBubble.getMinHeight());

        // Opened again, the screen shows what was saved
        activity = Robolectric.buildActivity(BubbleOpacityActivity.class).setup().get();
        // The new screen loads the saved values, and its common fields show the user side's radius
        // of 10 and text size of 22.
        assertEquals(40, ((SeekBar) view(R.id.sb_opacity)).getProgress());
        assertTrue(((CheckBox) view(R.id.cb_sync_text_opacity)).isChecked());
        assertEquals("#F44336", text(R.id.et_user_color));
        assertEquals("10", text(R.id.et_corner_radius));
        assertEquals("3", text(R.id.et_corner_top_right));
        assertEquals("22", text(R.id.et_text_size));
        assertFalse(((android.widget.Switch) view(R.id.sw_show_avatar)).isChecked());
        assertEquals(View.GONE, view(R.id.preview_ai_avatar).getVisibility());
        assertEquals(102, bg(view(R.id.preview_user_message)).getAlpha());
    }
}
