/*
 * Drives LoaderActivity's activation screen through Robolectric against an ActivationServer that
 * is started before each test and stopped after it. The server keeps every request as a string in
 * requests and can be told how to answer (refuse as invalid or as expired, require an update). The
 * activation request runs off the main thread, so tests pump the main looper through await until
 * its result reaches the UI. Two tests point the client at a loopback socket through
 * Builder.ADDRESS_PROPERTY instead. A code saved under "activation_code" in the default
 * SharedPreferences makes the activity skip the form.
 */
package com.pa.solvavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.codecs.common.Builder;
import com.pa.solvavia.update.AppUpdater;

import standin.ActivationServer;

/** The activation screen against the activation stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Ten digits, the length the form accepts; aCodeNotTenLongIsNotSent shows a five-digit code
     * being rejected.
     */
    static final String CODE = "1234567890";
    ActivationServer server;
    SharedPreferences prefs;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = ActivationServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, so a condition
     * gets roughly ten seconds plus looper work before the final assert fails.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for a dialog other than the given one to be shown. */
    static Dialog nextDialog(Dialog previous) throws Exception {
        // The dialog must be both new and showing; comparing against the previous one keeps the
        // dialog from an earlier step from satisfying the wait, while null lets any showing dialog
        // qualify.
        await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A missing or hidden view reads as "", so a dialog without that view compares as empty
        // text instead of failing on null.
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText().toString();
    }

    static String text(LoaderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(LoaderActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    LoaderActivity activate(String code) {
        // setup() runs the activity through create, start, resume and visible, so the form exists
        // before the code is typed and the button is clicked.
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        activity.activationCodeInput.setText(code);
        activity.activateButton.performClick();
        return activity;
    }

    /**
     * After a refusal the form must come back with the typed code kept and the button enabled
     * again, labelled activate rather than activating.
     */
    void assertFormBack(LoaderActivity activity) {
        assertTrue(shown(activity, R.id.activationLinearLayout));
        assertEquals(CODE, activity.activationCodeInput.getText().toString());
        assertTrue(activity.activateButton.isEnabled());
        assertEquals(app.getString(R.string.activate), activity.activateButton.getText().toString());
    }

    @Test
    public void firstStartShowsTheFormWithLinksWithoutUnderline() {
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        assertTrue(shown(activity, R.id.instructions) && shown(activity, R.id.activationLinearLayout));
        assertFalse(shown(activity, R.id.loadingRelativeLayout) || shown(activity, R.id.errorMessageRelativeLayout));
        Spanned instructions = (Spanned) ((TextView) activity.findViewById(R.id.instructions)).getText();
        // Every link span must draw without underline, and at least one must exist so the loop
        // cannot pass with nothing to check.
        URLSpan[] links = instructions.getSpans(0, instructions.length(), URLSpan.class);
        assertTrue(links.length > 0);
        for (URLSpan link : links) {
            TextPaint paint = new TextPaint();
            link.updateDrawState(paint);
            assertFalse(paint.isUnderlineText());
        }
        assertEquals(app.getString(R.string.activate), activity.activateButton.getText().toString());
        // Just showing the form sends no request.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aCodeNotTenLongIsNotSent() throws Exception {
        // A five-digit code gets the validation toast and leaves the button enabled; the 200 ms
        // pause gives a request that should not have started time to arrive before checking that
        // none did.
        LoaderActivity activity = activate("12345");
        assertEquals(app.getString(R.string.valid_ten_digit), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.activateButton.isEnabled());
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void refusalsShowTheirDialogsAndBringTheFormBack() throws Exception {
        LoaderActivity activity = activate(CODE);
        // While the request runs the button is disabled and shows the activating label.
        assertEquals(app.getString(R.string.activating), activity.activateButton.getText().toString());
        assertFalse(activity.activateButton.isEnabled());
        Dialog dialog = nextDialog(null);
        // The request body holds the code as a quoted string value and has an appVersion field.
        assertTrue(server.requests.get(0).contains("\"" + CODE + "\""));
        assertTrue(server.requests.get(0).contains("appVersion"));
        // Without a refusal set up, the server's answer leads to the invalid-code dialog, with
        // title and message taken from the app's own strings.
        assertEquals(app.getString(R.string.invalid_code), text(dialog, R.id.alertTitle));
        assertEquals(app.getString(R.string.invalid_message), text(dialog, android.R.id.message));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFormBack(activity);

        // A message with HTML tags is rendered, so the bold tags vanish from the dialog's text.
        server.refuseAsInvalid("Code <b>unknown</b>");
        activity.activateButton.performClick();
        dialog = nextDialog(dialog);
        assertEquals("Code unknown", text(dialog, android.R.id.message));
        assertFormBack(activity);

        // An expired refusal shows the server's message unchanged.
        server.refuseAsExpired("Expired on 1 May");
        activity.activateButton.performClick();
        dialog = nextDialog(dialog);
        assertEquals("Expired on 1 May", text(dialog, android.R.id.message));
        assertFormBack(activity);
        // Each click after a refusal sends a new request, three in all.
        assertEquals(3, server.requests.size());
    }

    @Test
    public void noNetworkShowsTheDialogOrWaitsThenRetries() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the shadow's active network makes the activity see the device as offline; the
        // original network info is kept so it can be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activate(CODE);
        // Offline, the code is not sent and the no-network dialog is already showing without any
        // wait.
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("No Network Connection", text(first, R.id.alertTitle));

        // With the code saved, the next start skips the form and waits for a connection instead.
        prefs.edit().putString("activation_code", CODE).commit();
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        assertTrue(text(activity, R.id.loadingMessageTextview).startsWith("Waiting for internet connection ... "));
        // Moving the looper clock 31 seconds ahead while still offline ends the wait: the error
        // screen shows and a second no-network dialog replaces the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shown(activity, R.id.errorMessageRelativeLayout));
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals("No Network Connection", text(ShadowDialog.getLatestDialog(), R.id.alertTitle));
        // Nothing was sent while offline.
        assertTrue(server.requests.isEmpty());

        // After the network is restored, tapping retry sends the saved code.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.retryButton).performClick();
        await(() -> server.requests.size() == 1);
        assertTrue(server.requests.get(0).contains(CODE));
    }

    @Test
    public void aFailedConnectionWithoutNetworkShowsTheErrorScreen() throws Exception {
        // Port 0 picks a free loopback port, and closing the socket when the try block ends leaves
        // nothing listening there, so the activation connection fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(Builder.ADDRESS_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        LoaderActivity activity = activate(CODE);
        // The network is removed only after the click, so the failed connection is judged as
        // having no network: the error screen with its message and no dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        await(() -> shown(activity, R.id.errorMessageRelativeLayout));
        assertEquals("There is no network connection. please connect to a network and click try again.",
                text(activity, R.id.errorMessageTextView));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aSavedCodeActivatesWithoutTheForm() throws Exception {
        // The socket accepts the connection (backlog 1) but never answers, which holds the request
        // open so the loading screen can be checked mid-request; the 10 s timeout bounds the
        // accept.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(Builder.ADDRESS_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort() + "/");
            silent.setSoTimeout(10000);
            prefs.edit().putString("activation_code", CODE).commit();
            LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
            try (Socket request = silent.accept()) {
                InputStream in = request.getInputStream();
                StringBuilder received = new StringBuilder();
                // Reads byte by byte until the code appears or the stream ends; the starting value
                // 0 is appended once and does not affect the contains check.
                for (int c = 0; c != -1 && !received.toString().contains(CODE); c = in.read()) {
                    received.append((char) c);
                }
                assertTrue(received.toString().contains(CODE));
                // Idling after the request arrived applies the UI updates posted so far before
                // checking that the form and instructions are hidden and the loading screen shows.
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(shown(activity, R.id.activationLinearLayout) || shown(activity, R.id.instructions));
                assertTrue(shown(activity, R.id.loadingRelativeLayout));
            }
        }
    }

    @Test
    public void aDeepLinkReplacesTheSavedCode() {
        // A deep link carrying a ten-digit code fills the form with that code, deletes the saved
        // code and shows the form rather than activating at once.
        prefs.edit().putString("activation_code", "5555555555").commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("solvavia://activate/" + CODE));
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class, link).setup().get();
        assertEquals(CODE, activity.activationCodeInput.getText().toString());
        assertFalse(prefs.contains("activation_code"));
        assertTrue(shown(activity, R.id.activationLinearLayout));

        prefs.edit().putString("activation_code", "5555555555").commit();
        // A link with "12ab" as its code is ignored, and the saved code stays.
        link.setData(Uri.parse("solvavia://activate/12ab"));
        Robolectric.buildActivity(LoaderActivity.class, link).setup();
        assertEquals("5555555555", prefs.getString("activation_code", null));
    }

    @Test
    public void backTwiceCloses() {
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // The same back press is sent twice: the first only shows the toast, and the second
        // finishes the activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("One more click to exit the app", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateRequiredDownloadsAndHandsTheFileToTheInstaller() throws Exception {
        // The temporary directory serves as both the external storage and the public directory, so
        // the downloaded file lands where the test can read it back.
        Path storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // A 10000-byte body whose last byte is non-zero makes a truncated download fail the byte
        // comparison.
        byte[] apk = new byte[10000];
        apk[9999] = 7;
        // The update requirement takes precedence, so the first dialog is the update prompt, not
        // the expired refusal.
        server.requireUpdate(apk);
        server.refuseAsExpired("Expired");
        LoaderActivity activity = activate(CODE);
        Dialog dialog = nextDialog(null);
        assertEquals(app.getString(R.string.new_update), text(dialog, R.id.alertTitle));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the update asks for WRITE_EXTERNAL_STORAGE with request code 1; Robolectric
        // records both the request and the permission intent it starts.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // Granting the permission starts the download, and await waits until the install intent
        // appears.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points through the app's file provider at Download/update.apk, and
        // the file holds exactly the served bytes.
        assertEquals("com.pa.solvavia.provider", install.getData().getAuthority());
        assertEquals("/external_files/Download/update.apk", install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(storage.resolve("Download/update.apk")));
        // After the download the progress bar is full, the loading text says updates are
        // installing, and the activity finishes.
        assertEquals(100, activity.playlistProgressBar.getProgress());
        assertEquals("Installing Updates ...", text(activity, R.id.loadingMessageTextview));
        assertTrue(activity.isFinishing());
        // The file name comes from the URL's path, also when its query holds a slash.
        new AppUpdater(activity, activity).startUpdate(server.url("/update.apk?v=1/2"));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Same content URI as the first download, so the query's slash did not change the file
        // name.
        assertEquals(install.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
