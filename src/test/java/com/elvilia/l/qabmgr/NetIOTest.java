/*
 * Tests NetIO's file and HTTP helpers and DownloadThread against the AdStub server, whose rule
 * also sets RH.host. Folders are created as needed, a missing file reads as null, deleteFile
 * removes a whole tree, httpConn gives the body or null, downloads are named by the URL's last
 * segment, and DownloadThread reports each URL to a handler before one end message.
 */
package com.elvilia.l.qabmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetIOTest {
    @Rule
    public AdStub stub = new AdStub();

    @Test
    public void fileHelpersCreateFoldersReadBackAndDeleteTrees() throws Exception {
        // Neither a nor b exists yet, so writeData2File must create both.
        String dir = Files.createTempDirectory("netio").toString() + "/a/b/";
        File file = NetIO.writeData2File(dir, "data.bin", new byte[]{1, 2, 3});
        assertTrue(file.exists());
        assertArrayEquals(new byte[]{1, 2, 3}, NetIO.readDataFromFile(dir, "data.bin"));
        assertNull(NetIO.readDataFromFile(dir, "missing.bin"));

        // a holds b and its file, so deleting it removes a non-empty tree.
        File a = new File(dir).getParentFile();
        assertTrue(NetIO.deleteFile(a));
        assertFalse(a.exists());
    }

    @Test
    public void httpConnGetsAndPostsAndGivesNullOnAnError() {
        assertTrue(new String(NetIO.httpConn(RH.host + "time")).matches("\\d+"));
        String cfg = new String(NetIO.httpConn(RH.host + "cfg?cpid=1001&appid=2001&channel=qyg_demo", "POST", "x=1"));
        assertTrue(cfg.contains("rhadids"));
        // An unknown channel must come back as null rather than as an error body.
        assertNull(NetIO.httpConn(RH.host + "cfg?cpid=1001&appid=2001&channel=none"));
    }

    @Test
    public void downloadResSavesIntoTheGivenFolderOrTheAppsWuiFolder() throws Exception {
        String dir = Files.createTempDirectory("res").toString() + "/img/";
        File file = NetIO.downloadRes(RH.host + "img/banner.png", dir);
        assertEquals(new File(dir, "banner.png"), file);
        assertNull(NetIO.downloadRes(RH.host + "img/none.png", dir));

        // downloadRes2WDir finds the wui folder through the static NetIO.activity, so that is set
        // first.
        NetIO.activity = AdStub.activity();
        File inWui = NetIO.downloadRes2WDir(RH.host + "img/splash.png");
        assertEquals(new File(NetIO.activity.getDir("wui", Context.MODE_PRIVATE), "splash.png"), inWui);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/img/splash.png").toPath()), Files.readAllBytes(inWui.toPath()));
    }

    @Test
    public void downloadThreadTriesEachFailingUrlThreeTimesAndThenSendsTheEnd() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Each request under /fail is counted and answered 404 without a body.
        stub.server.createContext("/fail", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        List<Message> messages = new CopyOnWriteArrayList<>();
        // Message.obtain(msg) copies each message, since the looper recycles the original once the
        // callback returns.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));
        String good = RH.host + "img/banner.png";
        String[] urls = {good, RH.host + "fail/1.png", RH.host + "fail/2.png", RH.host + "img/splash.png"};
        DownloadThread thread = new DownloadThread(7, DownloadThread.MULTI_DOWNLOAD_END, 0, DownloadThread.TYPE_DOWNLOAD, urls, handler);
        thread.setDir(Files.createTempDirectory("dt").toString() + "/");
        thread.start();
        AdStub.waitFor(() -> messages.size() == 5);

        // One message per URL in list order: arg1 1 with the URL mapped to a result in obj, or 0
        // with no mapping.
        int[] results = {1, 0, 0, 1};
        for (int i = 0; i < 4; i++) {
            assertEquals(results[i], messages.get(i).arg1);
            assertEquals(results[i] == 1, ((Map<?, ?>) messages.get(i).obj).get(urls[i]) != null);
        }
        assertEquals(DownloadThread.MULTI_DOWNLOAD_END, messages.get(4).arg1);
        assertNull(messages.get(4).obj);
        // Two failing URLs at three tries each make 6 requests.
        assertEquals(6, tries.get());
    }
}
