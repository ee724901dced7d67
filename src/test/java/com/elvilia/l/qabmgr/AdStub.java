package com.elvilia.l.qabmgr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elvilia.l.rhad.RhAd;
import com.elvilia.l.self.AdMgr;
import com.sun.net.httpserver.HttpServer;

import adserver.AdServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * Test helper: the stub ad server on a copy of stubs/data, with RH.host, AdMgr.url and the JVM's
 * http proxy pointed at it, and the SDK's static singletons cleared so each test starts fresh.
 */
public class AdStub extends ExternalResource {
    public File data;
    public HttpServer server;
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    protected void before() throws Exception {
        data = Files.createTempDirectory("adstub").toFile();
        Path from = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = AdServer.start(data, 0);
        RH.host = AdMgr.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        for (Class<?> cls : new Class<?>[]{AdMgr.class, RhAd.class}) {
            Field f = cls.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        RhAd.resetCurRhAll();
        RhAd.prevLoopStartInd = 0;
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    public void write(String path, String text) throws Exception {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public String sample() throws Exception {
        return new String(Files.readAllBytes(new File(data, "cfg/1001_2001_qyg_demo.json").toPath()), StandardCharsets.UTF_8);
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Makes an RH as a game does, records its listener's events and waits for its config. */
    public RH start(Activity activity, String channel) {
        RH rh = make(activity, channel);
        waitFor(() -> rh.rule.cfg != null && rh.rule.serverTime != 0);
        return rh;
    }

    public RH make(Activity activity, String channel) {
        RH rh = new RH(activity, "1001", "2001", channel);
        rh.setListener(new RHListener() {
            public void inited(RHInfo ri) { events.add("inited"); }
            public void success(RHInfo ri) { add("success", ri); }
            public void close(RHInfo ri) { add("close", ri); }
            public void click(RHInfo ri) { add("click", ri); }
            public void reward(RHInfo ri) { add("reward", ri); }
            public void cancel(RHInfo ri) { add("cancel", ri); }
        });
        return rh;
    }

    private void add(String event, RHInfo ri) {
        // A request's own events carry its RHInfo; timers left by earlier tests send none.
        if (ri != null) {
            events.add(event);
        }
    }

    public RH start(String channel) {
        return start(activity(), channel);
    }

    /** Starts an RH, waits for inited and forgets the events so far. */
    public RH inited(String channel) {
        RH rh = start(channel);
        waitForEvent("inited");
        events.clear();
        return rh;
    }

    /** Runs the main looper until the condition holds, for at most 8 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 8000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void waitForEvent(String event) {
        waitFor(() -> events.contains(event));
    }

    /** Waits for the next listener event and returns it. */
    public String next() {
        waitFor(() -> !events.isEmpty());
        return events.remove(0);
    }

    /** Writes a copy of the sample config, changed by edit, for the given channel. */
    public void config(String channel, String edit) throws Exception {
        JSONObject cfg = new JSONObject(sample());
        JSONObject change = new JSONObject(edit);
        for (java.util.Iterator<String> keys = change.keys(); keys.hasNext(); ) {
            String key = keys.next();
            cfg.put(key, change.get(key));
        }
        write("cfg/1001_2001_" + channel + ".json", cfg.toString());
    }
}
