/*
 * Drives RH through the AdStub rule to show one sample ad, click its view, and then check the
 * activity intent that Robolectric recorded as started. Each test reads one started intent. The
 * download test also writes the APK itself and sends the completion broadcast by hand. It then
 * checks the install intent that goes through the FileProvider, and that the receiver has
 * unregistered. The open-app test first registers a launcher activity with the shadow package
 * manager, so that the clicked package can be found.
 */
package com.elvilia.l.self;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.elvilia.l.qabmgr.AdStub;
import com.elvilia.l.qabmgr.NetIO;
import com.elvilia.l.qabmgr.RH;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A click on a shown SELF ad runs its clickEvent: the sample banner opens the browser, the
 * interstitial downloads an APK, the splash opens an app.
 */
@RunWith(RobolectricTestRunner.class)
public class AdClickTest {
    @Rule
    public AdStub stub = new AdStub();

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Shows the ad at the given position and clicks it, expecting the stub to report "success" and
     * then "click" in that order; the AdInfo returned is the last one in AdMgr's list right after
     * the show.
     */
    AdInfo clickShown(int position) {
        RH rh = stub.inited("qyg_demo");
        rh.showADByRHAdId(position);
        // A show that does not succeed stops the test here, before any click is tried.
        assertEquals("success", stub.next());
        AdInfo info = AdMgr.instance().listInfo.getLast();
        info.adVg.performClick();
        assertEquals("click", stub.next());
        return info;
    }

    Intent started() {
        // Robolectric hands out each started intent once and gives null when nothing was started,
        // which the unknown-id test relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void browserClickViewsTheClickUrl() {
        clickShown(0);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(RH.host + "landing.html"), intent.getData());
    }

    @Test
    public void downloadClickEnqueuesAndInstallsTheApkThroughTheFileProviderWhenDone() throws Exception {
        clickShown(1);
        // NetIO.dlIN maps each enqueued download id to its file name, so the click must have
        // enqueued "game.apk" under dlId.
        assertEquals("game.apk", NetIO.dlIN.get(NetIO.dlId));
        // The shadow DownloadManager fetches nothing, so the test puts a one-byte file where the
        // download would land in external storage.
        File apk = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/game.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1});

        // FileProvider caches its roots statically; this test's app has its own external storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The extra carries the same id that was enqueued, so the receiver can look up "game.apk"
        // in dlIN.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, NetIO.dlId));
        AdStub.waitFor(() -> true);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The "download" path segment and the RHFileProvider authority come from the provider's
        // setup, and the file keeps its name "game.apk".
        assertEquals(Uri.parse("content://com.elvilia.l.self.RHFileProvider/download/game.apk"), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer can only open a content URI if it is granted read permission.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Once the receiver has handled its download it is no longer registered, so a second
        // completion cannot start another install.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void aCompletionForAnUnknownIdStartsNothing() {
        // The receiver is registered without any click, so id 12345 is not in dlIN.
        NetIO.makeDownloadReciver(AdStub.activity());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 12345L));
        AdStub.waitFor(() -> true);
        assertNull(started());
    }

    @Test
    public void openAppClickLaunchesTheInstalledPackage() {
        // The launch intent can only resolve to an activity with a MAIN/LAUNCHER filter, so one is
        // added before the click.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.game", "com.example.game.Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.game", "com.example.game.Main"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        clickShown(2);
        Intent intent = started();
        // Either an explicit component or a package-only intent passes, as long as it names the
        // game's package.
        assertEquals("com.example.game", intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage());
    }
}
