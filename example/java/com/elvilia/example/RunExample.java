/*
 * Runs ExampleGame under Robolectric against the stub server and prints what its ads left on
 * screen. play must start the server, publish its URL in rhad.stub and set the proxy properties
 * before building the activity, because onCreate reads the property at once; it then pumps the
 * main looper and walks the content view tree.
 */
package com.elvilia.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import adserver.AdServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs ExampleGame under Robolectric against the stub ad server on stubs/data, then prints the
 * views that the ads put on screen. Started by: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void play() throws Exception {
        // Port 0 lets the system choose a free port; the bound one is read back for the URL and
        // the proxy.
        HttpServer server = AdServer.start(new File("stubs/data"), 0);
        String port = String.valueOf(server.getAddress().getPort());
        System.setProperty("rhad.stub", "http://127.0.0.1:" + port + "/");
        // Proxying both schemes to the stub routes every absolute URL the SDK opens through that
        // one server.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        // 150 rounds of idling plus 20 ms sleeps give background work about 3 seconds to post
        // results to the main looper; nothing waits for a condition.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("on screen:");
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            print(content.getChildAt(i), "  ");
        }
        server.stop(0);
    }

    static void print(View view, String indent) {
        // A positive id is shown by its resource entry name; any visibility other than VISIBLE is
        // marked hidden.
        String line = indent + view.getClass().getSimpleName()
                + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden");
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable image = (BitmapDrawable) ((ImageView) view).getDrawable();
            line += " image " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
