/*
 * Robolectric tests that drive the log-in screen, the profile screen and the name editor against
 * StandInServer, which is started before each test. The static helpers type into fields and click.
 * await then idles the main looper while network replies arrive on other threads. next turns the
 * intent that the last click started into a real activity. logIn leaves a saved session in
 * LoginPreferences, and later screens in the same test read that session to query the server.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.draterix.aixiaoling.standin.StandInServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Log-in, profile and name change, each through the stand-in server. The helpers here serve the
 * other network job tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void startServer() {
        // This runs before every test, and each test logs in with its own account id, so their
        // server records do not mix.
        StandInServer.start();
    }

    /** Idles the main looper until done holds, for up to 10 s (network callbacks come from other threads). */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 s in all. The looper is idled before
        // each check so that results posted back to the main thread are applied first. A timeout
        // fails the test and names what was awaited.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Starts the screen that the last click on from opened, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each click's screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " not started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent that was sent, so any extras reach it as they
        // would in the app.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Logs in on the launcher screen and waits until it hands over to the chat. */
    static LoginActivity logIn(String id) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The id is padded with spaces, and the saved id checked later has none, which shows that
        // the log-in trims it.
        type(login, R.id.et_user_id, " " + id + " ");
        type(login, R.id.et_password, "secret");
        login.findViewById(R.id.btn_login).performClick();
        // A finishing launcher screen is the sign that the server answered and the chat was
        // started.
        await("login", login::isFinishing);
        return login;
    }

    @Test
    public void loginReachesChatAndKeepsSession() throws Exception {
        // With no password typed, a toast appears and no screen starts, without any server call
        // being waited on.
        LoginActivity empty = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(empty, R.id.et_user_id, "acct-login");
        empty.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入用户ID和密码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());

        LoginActivity login = logIn("acct-login");
        Intent chat = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        LoginPreferences saved = new LoginPreferences(login);
        assertEquals("acct-login", saved.getUserId());
        // The session uuid saved on the device must equal the one the server issued for this
        // account.
        assertNotNull(StandInServer.uuidOf("acct-login"));
        assertEquals(StandInServer.uuidOf("acct-login"), saved.getUuid());

        // The next launch goes straight on to the chat.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private static Bitmap shownBitmap(Activity profile) {
        Drawable d = ((ImageView) profile.findViewById(R.id.user_avatar)).getDrawable();
        // Returns null when the view does not hold a bitmap drawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void profileShowsServerAccountAndServiceStatus() throws Exception {
        MoreFunctionsActivity loggedOut = Robolectric.buildActivity(MoreFunctionsActivity.class).setup().get();
        // Before any log-in, the profile shows the not-logged-in text in both fields once the main
        // looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未登录", text(loggedOut, R.id.user_name));
        assertEquals("未登录", text(loggedOut, R.id.user_service_status));

        logIn("acct-profile");
        MoreFunctionsActivity profile = Robolectric.buildActivity(MoreFunctionsActivity.class).setup().get();
        // The avatar is kept for the next visit once downloaded and shown.
        File avatar = new File(profile.getCacheDir(), "user_avatar.jpg");
        // Both the cached avatar file and the expired service status must arrive before the
        // profile values are checked.
        await("profile", () -> avatar.exists() && text(profile, R.id.user_service_status).equals("服务已到期"));
        assertEquals("acct-profile", text(profile, R.id.user_name));
        assertEquals("acct-profile", text(profile, R.id.user_id));
        assertEquals("acct-profile@mail.example", text(profile, R.id.user_email));
        // The stand-in's avatar.png is 96 x 96; the layout's placeholder is larger.
        assertEquals(96, shownBitmap(profile).getWidth());

        // With DeepSeek as provider there is no service to query.
        PreferenceManager.getDefaultSharedPreferences(profile).edit().putString("api_provider", "deepseek").commit();
        // commit writes synchronously, so the screen built here already reads the changed
        // provider.
        MoreFunctionsActivity thirdParty = Robolectric.buildActivity(MoreFunctionsActivity.class).setup().get();
        // This is checked without waiting because the third-party status is set at once, while the
        // account name still comes from the server.
        assertEquals("第三方服务", text(thirdParty, R.id.user_service_status));
        await("profile again", () -> text(thirdParty, R.id.user_name).equals("acct-profile"));

        // A session that a later login replaced is refused by the server.
        new LoginPreferences(profile).saveLoginInfo("acct-profile", "stale-uuid");
        // The overwritten uuid makes the next request carry a session the server does not accept,
        // so the profile shows its failure text and a dash for the id.
        MoreFunctionsActivity stale = Robolectric.buildActivity(MoreFunctionsActivity.class).setup().get();
        await("refusal", () -> text(stale, R.id.user_name).equals("获取失败"));
        assertEquals("-", text(stale, R.id.user_id));
    }

    @Test
    public void editedNameShowsOnProfile() throws Exception {
        logIn("acct-name");
        MoreFunctionsActivity profile = Robolectric.buildActivity(MoreFunctionsActivity.class).setup().get();
        // The name editor is reached by the same two clicks a user makes, each one followed
        // through next.
        profile.findViewById(R.id.accountManagementLayout).performClick();
        AccountManagementActivity account = next(profile, AccountManagementActivity.class);
        account.findViewById(R.id.editUserInfoLayout).performClick();
        EditUserInfoActivity edit = next(account, EditUserInfoActivity.class);

        // A blank name is refused with a toast, and the screen stays open.
        type(edit, R.id.et_user_name, "  ");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());

        // Leading and trailing spaces are trimmed before saving, as the name stored on the server
        // shows.
        type(edit, R.id.et_user_name, " 小明 ");
        edit.findViewById(R.id.btn_save).performClick();
        await("saved name", edit::isFinishing);
        assertEquals("设置已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("小明", StandInServer.nameOf("acct-name"));

        MoreFunctionsActivity reopened = Robolectric.buildActivity(MoreFunctionsActivity.class).setup().get();
        await("new name", () -> text(reopened, R.id.user_name).equals("小明"));
        assertEquals("acct-name", text(reopened, R.id.user_id));
    }
}
