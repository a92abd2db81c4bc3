/*
 * Robolectric tests for three information screens. The privacy policy screen must show the bundled
 * markdown asset line for line. The WeChat and Alipay payment screens share one check through
 * checkPayScreen. That check builds the screen, saves the QR image into the public Pictures folder
 * and verifies it is a PNG. It then presses the copy button and compares the clipboard with the
 * text on screen, so each payment test only supplies the activity, file name, view ids and toast.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void privacyPolicyShowsTheBundledText() throws Exception {
        PrivacyPolicyActivity a = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        StringBuilder expected = new StringBuilder();
        // The path is relative to the module directory the tests run from. Every line, the last
        // included, gets a trailing newline, so the shown text must end with one too.
        for (String line : Files.readAllLines(Paths.get("src/main/assets/用户隐私协议.md"), StandardCharsets.UTF_8)) {
            expected.append(line).append('\n');
        }
        assertEquals(expected.toString(), ((TextView) a.findViewById(R.id.privacy_policy_content)).getText().toString());
    }

    /**
     * Saves the QR picture and copies the shown id or code, as on both payment screens.
     */
    private static void checkPayScreen(Class<? extends Activity> type, String qrFile, int copyButton, int shownText,
                                       String copiedToast) throws Exception {
        Activity a = Robolectric.buildActivity(type).setup().get();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "AiXiaoLing/" + qrFile);
        // Checked first so that the file read below can only have come from the button press in
        // this test.
        assertFalse(file.exists());

        a.findViewById(R.id.btn_save_qr_code).performClick();
        assertEquals("二维码已保存到本地相册", ShadowToast.getTextOfLatestToast());
        // Arrays.copyOf pads with zeros when the file is shorter than eight bytes, so a truncated
        // file fails the comparison instead of throwing.
        byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 8);
        // These eight bytes are the standard PNG file signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);

        a.findViewById(copyButton).performClick();
        assertEquals(copiedToast, ShadowToast.getTextOfLatestToast());
        String shown = ((TextView) a.findViewById(shownText)).getText().toString();
        assertFalse(shown.isEmpty());
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.hasPrimaryClip());
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void wechatPaySavesQrAndCopiesId() throws Exception {
        checkPayScreen(WechatPayActivity.class, "wechat_pay_qr_code.png", R.id.btn_copy_wechat_id,
                R.id.tv_wechat_id, "微信号已复制到剪贴板");
    }

    @Test
    public void alipaySavesQrAndCopiesCode() throws Exception {
        checkPayScreen(AlipayPayActivity.class, "alipay_pay_qr_code.png", R.id.btn_copy_alipay_code,
                R.id.tv_alipay_code, "支付宝口令已复制到剪贴板");
    }
}
