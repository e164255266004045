package com.pa.solvavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pa.solvavia.data.ActivationManager;
import com.pa.solvavia.data.EpgRepository;
import com.pa.solvavia.data.PlaylistTest;
import com.pa.solvavia.ui.FullscreenMenuDialogFragment;
import com.pa.solvavia.ui.SearchDialogFragment;
import com.solvavia.data.reader.epg.XmlTvParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class SearchMenuTest {
    static final String[][] CHANNELS = {{"BBC Two", "Sport"}, {"The BBC One Show", "News"}, {"Film Four", "Films"},
            {"BBC One HD", "News"}, {"BBC One", "News"}};
    ActivationServer activationServer;
    HttpServer server;
    PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < CHANNELS.length; i++) {
            m3u.append("#EXTINF:-1 tvg-id=\"c").append(i).append("\" group-title=\"").append(CHANNELS[i][1]).append("\",")
                    .append(CHANNELS[i][0]).append("\nhttp://127.0.0.1/").append(i).append('\n');
        }
        long now = System.currentTimeMillis();
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        String guide = "<tv>";
        for (int i = 0; i < CHANNELS.length; i++) {
            guide += "<programme channel=\"c" + i + "\" start=\"" + time.format(new Date(now - 3600000)) + "\" stop=\""
                    + time.format(new Date(now + 3600000)) + "\"><title>Show " + i + "</title></programme>";
        }
        activationServer = ActivationServer.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = m3u.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Intent intent = PlaylistTest.loadChannels("{\"result\":1,\"playlist\":[\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/a.m3u\"]}");
        XmlTvParser.parse(new ByteArrayInputStream((guide + "</tv>").getBytes("UTF-8")), null);
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
        activationServer.stop();
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
            Thread.sleep(10);
        }
    }

    Fragment dialog() {
        return player.getFragmentManager().findFragmentByTag("dialog");
    }

    /** Back on the bare video (a shown channel banner takes the first press). */
    GridView openMenu() throws Exception {
        for (int i = 0; i < 2 && !(dialog() instanceof FullscreenMenuDialogFragment); i++) {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle();
        }
        return (GridView) dialog().getView().findViewById(R.id.full_screen_menu_grid_view);
    }

    void choose(int item) throws Exception {
        GridView grid = openMenu();
        grid.performItemClick(grid.getChildAt(item), item, item);
        idle();
    }

    @Test
    public void menuShowsDescriptionOfFocusedItem() throws Exception {
        GridView grid = openMenu();
        assertEquals(4, grid.getCount());
        grid.setSelection(2);
        idle();
        assertEquals("Customize the main app settings",
                ((TextView) dialog().getView().findViewById(R.id.selected_item_description)).getText().toString());
    }

    @Test
    public void settingsAndExit() throws Exception {
        choose(2);
        assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        choose(3);
        assertTrue(player.isFinishing());
    }
}
