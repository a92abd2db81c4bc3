/*
 * Drives the app from its launcher intent to the first screen and, when asked, through one login,
 * printing the visible texts of each screen it reaches. The test method gets the launch intent and
 * passes it to start, which builds and sets up the named activity and then walks its view tree
 * through print. With a login property, the test types the credentials and clicks login. It then
 * polls the main looper until the login screen has started another activity, and that activity's
 * intent goes through start in turn.
 */
package com.draterix.aixiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.draterix.aixiaoling.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, the way a launcher does: the manifest's launcher
 * activity, with the network stand-in running, and prints the texts of the screen it reaches.
 * With -Dlogin=id:password it then logs in there and prints the screen that follows.
 * <pre>mvn -q test -Dtest=StartAppTest [-Dlogin=alice:secret]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        StandInServer.start();
        // Robolectric, the host, binds a service only to a binder that it is handed
        ChatHistoryScreenTest.bindChatService();
        // The package manager's launch intent names the manifest's launcher activity, and start
        // turns that component's class name into the class to build.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = start(launch);
        assertEquals(LoginActivity.class, screen.getClass());
        assertNotNull(screen.findViewById(R.id.btn_login));

        String login = System.getProperty("login");
        // A value such as alice:secret is split at its first colon, giving alice as the id and
        // secret as the password, so a password may itself contain colons; a value without a colon
        // skips the login.
        if (login != null && login.contains(":")) {
            ((EditText) screen.findViewById(R.id.et_user_id)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) screen.findViewById(R.id.et_password)).setText(login.substring(login.indexOf(':') + 1));
            screen.findViewById(R.id.btn_login).performClick();
            Intent next = null;
            // Polls at most 100 times at 100 ms, about 10 s in all: the sleep gives background
            // work time, idling runs what that work posted to the main looper, and the loop stops
            // at the first started activity.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(screen).getNextStartedActivity();
            }
            if (next == null) {
                System.out.println("No next screen; last toast: "
                        + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            } else {
                start(next);
            }
        }
    }

    private static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible, so its decor view
        // holds the laid-out screen before it is printed.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) {
        // Both INVISIBLE and GONE views return here before their children are visited, so a hidden
        // container hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still show what they ask
            // for, and EditText lines are printed in brackets to set them apart from labels.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println((view instanceof EditText ? "[" + shown + "]" : shown.toString()));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
