/*
 * Two entry points, each rendering an app screen in Robolectric with native graphics on a
 * landscape 960x540dp xhdpi screen, printing the visible texts and saving a PNG under target/.
 * start resolves the manifest's launcher activity and builds it with the launch intent, while an
 * ActivationServer runs. player serves a twelve-channel playlist from a local HttpServer, gets the
 * player intent from PlaylistTest.loadChannels and builds PlayerActivity with it. Both use show,
 * which prints the view tree through print and draws the decor view into a bitmap, and both stop
 * their servers in a finally block.
 */
package com.pa.solvavia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pa.solvavia.data.PlaylistTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import standin.ActivationServer;

/**
 * Starts the app in Robolectric, its host here (see README): not a test, run only by name.
 * Prints the screen's texts and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class StartApp {

    /** The app's start: the manifest's launcher activity (LoaderActivity), as the launcher opens it. */
    @Test
    public void start() throws Exception {
        ActivationServer server = ActivationServer.start();
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass fails with ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            show(Robolectric.buildActivity(start, launcher).setup().get(), "target/start.png");
        } finally {
            server.stop();
        }
    }

    /** The player, behind the licence check: the playlist is served on loopback by this run. */
    @Test
    public void player() throws Exception {
        ActivationServer activationServer = ActivationServer.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer.create already binds the port, so the URL can be built before start.
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        String[] groups = {"News", "Sports", "Movies"};
        // i % 3 spreads the channels evenly: 1 goes to Sports, 2 to Movies and 3 to News, four
        // channels each, with tvg-ids ch1 to ch12 and streams stream1.ts to stream12.ts.
        for (int i = 1; i <= 12; i++) {
            m3u.append("#EXTINF:-1 tvg-id=\"ch").append(i).append("\" group-title=\"").append(groups[i % 3])
                    .append("\",Channel ").append(i).append('\n').append(base).append("stream").append(i).append(".ts\n");
        }
        // Built once and written unchanged in every response.
        byte[] body = m3u.toString().getBytes("UTF-8");
        // Only this path and those below it get the playlist; other paths get the server's default
        // 404.
        http.createContext("/list.m3u", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            Intent intent = PlaylistTest.loadChannels("{\"result\":1,\"playlist\":[\"" + base + "list.m3u\"]}");
            show(Robolectric.buildActivity(PlayerActivity.class, intent).setup().get(), "target/player.png");
        } finally {
            http.stop(0);
            activationServer.stop();
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
        // Bitmap.createBitmap rejects a width or height of zero, which an unmeasured root would
        // give, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is checked first because it is also a TextView; its text and hint are printed
        // even when empty.
        if (view instanceof android.widget.EditText) {
            System.out.println("[field] " + ((TextView) view).getText() + " (" + ((TextView) view).getHint() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Other TextViews print only when they have text, and Buttons, also TextViews, are
            // tagged.
            System.out.println((view instanceof android.widget.Button ? "[button] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in layout order, so the output follows the view
            // tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
