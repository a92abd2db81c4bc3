/*
 * Robolectric tests that walk the menu tree starting from MainActivity and check the logout path.
 * open clicks a view and asserts that the recorded start intent targets the expected activity. It
 * then builds that activity from the same intent, so each returned screen can be the starting
 * point of the next step. Screens reached from one parent are opened one after another against
 * that parent, each click's start being taken from the recorded queue.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Clicks the view, checks that it started the expected screen and starts that screen from the
     * intent it was given.
     */
    private static <T extends Activity> T open(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        // Robolectric records started activities instead of launching them; this takes the next
        // one from the queue, and null means the click started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " not started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent carries over the extras and flags the click set, which
        // the logout test reads back.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void everyMenuRowOpensItsScreen() throws Exception {
        // Called before MainActivity is built, as in the other tests that open the chat screen.
        ChatHistoryScreenTest.bindChatService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MoreFunctionsActivity more = open(main, R.id.btn_more, MoreFunctionsActivity.class);

        AppSettingsActivity settings = open(more, R.id.appSettingsLayout, AppSettingsActivity.class);
        open(settings, R.id.apiSettingsLayout, ApiSettingsActivity.class);
        open(settings, R.id.aiTemperatureLayout, AITemperatureActivity.class);
        open(settings, R.id.aiGirlfriendSettingsLayout, AIGirlfriendSettingsActivity.class);
        MainTitleSettingsActivity title = open(settings, R.id.mainTitleSettingsLayout, MainTitleSettingsActivity.class);
        open(title, R.id.btn_bubble_opacity, BubbleOpacityActivity.class);
        open(settings, R.id.cloudServiceLayout, CloudServiceActivity.class);
        open(settings, R.id.viewAllChatHistoryLayout, AllChatHistoryActivity.class);

        AboutHelpActivity help = open(more, R.id.aboutHelpLayout, AboutHelpActivity.class);
        open(help, R.id.announcementLayout, AnnouncementActivity.class);
        AboutActivity about = open(help, R.id.aboutLayout, AboutActivity.class);
        // The about screen must display the version name 1.0.0.
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        open(about, R.id.privacy_policy, PrivacyPolicyActivity.class);

        AccountManagementActivity account = open(more, R.id.accountManagementLayout, AccountManagementActivity.class);
        SubscriptionActivity subscription = open(account, R.id.subscriptionLayout, SubscriptionActivity.class);
        open(subscription, R.id.btn_wechat_pay, WechatPayActivity.class);
        open(subscription, R.id.btn_alipay, AlipayPayActivity.class);
        open(account, R.id.editUserInfoLayout, EditUserInfoActivity.class);
    }

    @Test
    public void logoutClearsLoginAndStartsLoginAsNewTask() {
        AccountManagementActivity account = Robolectric.buildActivity(AccountManagementActivity.class).setup().get();
        LoginPreferences login = new LoginPreferences(account);
        // A login is stored first so the test can show that logout empties both values.
        login.saveLoginInfo("10086", "uuid-1");

        Activity loginScreen = open(account, R.id.logoutLayout, LoginActivity.class);

        // Logout must leave empty strings, not missing values, in both fields.
        assertEquals("", login.getUserId());
        assertEquals("", login.getUuid());
        int flags = loginScreen.getIntent().getFlags();
        // Together these flags start login in a new task and remove the old back stack, so back
        // cannot return to the account screens.
        assertTrue((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(account.isFinishing());
        // With the login gone, the login screen stays instead of going on to the chat.
        assertNull(shadowOf(loginScreen).getNextStartedActivity());
    }
}
