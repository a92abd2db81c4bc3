package com.draterix.aixiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.draterix.aixiaoling.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String versionName) {
        // Changes the versionName in the shadow package manager's stored package info, so code
        // that reads the installed version from the package manager sees the new value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    /**
     * Looks only at fields declared by the owner's own class, not inherited ones; a missing name
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Waits, up to 10 s, until the checker has no request in flight. */
    private static void awaitCheck(UpdateChecker checker) throws Exception {
        // The loop ends early once isChecking turns false, and the assert after it fails the test
        // if the flag is still true after about 10 s.
        for (int i = 0; i < 100 && (Boolean) field(checker, "isChecking"); i++) {
            Thread.sleep(100);
        }
        assertFalse((Boolean) field(checker, "isChecking"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionOnServerOpensUpdateScreenOnce() throws Exception {
        StandInServer.start();
        ChatHistoryScreenTest.bindChatService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup runs the activity's own check, so that activity's checker is read by reflection to
        // await that request.
        UpdateChecker checker = (UpdateChecker) field(main, "updateChecker");
        awaitCheck(checker);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1.1.0", intent.getStringExtra("version"));
        assertEquals("1. 聊天界面更流畅\n2. 修复了若干问题", intent.getStringExtra("updateContent"));
        assertEquals("https://updates.example/static/download.html", intent.getStringExtra("updateUrl"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        assertEquals("1.1.0", AccountJobsTest.text(update, R.id.tv_update_title));
        assertEquals("1. 聊天界面更流畅\n2. 修复了若干问题", AccountJobsTest.text(update, R.id.tv_update_content));
        update.findViewById(R.id.btn_update).performClick();
        // The update button starts an activity whose intent data is the download URL.
        assertEquals("https://updates.example/static/download.html",
                shadowOf(update).getNextStartedActivity().getDataString());

        // Later polls ask no more once the screen was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After 20 s of simulated main-looper time, no request is in flight and no second update
        // screen has been started.
        assertFalse((Boolean) field(checker, "isChecking"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sameOrOlderVersionOnServerOpensNothing() throws Exception {
        StandInServer.start();
        // Built without setup, the activity runs no lifecycle; each round of the loop makes its
        // own checker and calls checkForUpdate directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        // The server offers 1.1.0. An installed 1.1 ties with it, and an installed 1.10 is newer
        // because 10 > 1, so neither round may start an activity.
        for (String installed : new String[] {"1.1", "1.10"}) {
            install(installed);
            UpdateChecker checker = new UpdateChecker(main);
            checker.checkForUpdate();
            awaitCheck(checker);
            assertNull(installed, shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void replyCutOffWhileReadLetsLaterPollsRun() throws Exception {
        StandInServer.start();
        UpdateChecker checker = new UpdateChecker(Robolectric.buildActivity(MainActivity.class).get());
        Field client = UpdateChecker.class.getDeclaredField("client");
        client.setAccessible(true);
        // Replaces the checker's client with a copy whose interceptor fetches the real reply,
        // closes it, and hands back a body whose every read throws SocketException, so the checker
        // fails partway through reading the JSON.
        client.set(checker, ((OkHttpClient) client.get(checker)).newBuilder().addInterceptor(chain -> {
            Response reply = chain.proceed(chain.request());
            reply.close();
            Source cut = new ForwardingSource(new Buffer().writeUtf8("{\"code\":1,")) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    throw new SocketException("Connection reset");
                }
            };
            // The body has a null media type and a declared length of 100 bytes, a length that is
            // never reached because the first read already throws.
            return reply.newBuilder().body(ResponseBody.create(Okio.buffer(cut), null, 100)).build();
        }).build());
        checker.checkForUpdate();
        // The test passes only if isChecking is reset after the failed read; a flag stuck at true
        // fails the assert in awaitCheck.
        awaitCheck(checker);
    }

    @Test
    public void versionComparisonAndSavedVersion() {
        VersionManager versions = new VersionManager(app);
        assertEquals("1.0.0", versions.getCurrentVersion());
        for (String newer : new String[] {"1.0.1", "1.0.0.1", "2"}) {
            assertTrue(newer, versions.isVersionUpdate(newer));
        }
        for (String notNewer : new String[] {"1.0", "1.0.0", "0.9.9", "", null}) {
            assertFalse(notNewer, versions.isVersionUpdate(notNewer));
        }
        install("1.9");
        // 1.10 is newer than 1.9 because 10 > 9 when the parts compare as numbers, not as text.
        assertTrue(versions.isVersionUpdate("1.10"));

        // The first read records the installed version; later reads keep it until it is saved again.
        File file = new File(app.getFilesDir(), "app_version.properties");
        assertFalse(file.exists());
        assertEquals("1.9", versions.getSavedVersion());
        assertTrue(file.exists());
        install("2.0");
        assertEquals("1.9", versions.getSavedVersion());
        versions.saveCurrentVersion();
        assertEquals("2.0", versions.getSavedVersion());
    }
}
