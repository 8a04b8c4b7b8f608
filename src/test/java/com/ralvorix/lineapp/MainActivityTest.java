/*
 * Drives MainActivity under Robolectric and checks its behaviour through the shadows of its
 * WebView, the application and the audio service. Each test starts with launch, which builds a
 * fully set-up activity and stores the activity, its WebView and the JavaScript object registered
 * as lineapp, so the helpers act on whatever launch last produced. Page events are simulated by
 * passing PageRequest objects to the WebView's chrome client, by broadcasts through the
 * application, or by calling the bridge directly. Results are read back from recorded page loads,
 * evaluated scripts and permission requests. A test that relaunches or recreates the activity must
 * refresh webView before using the helpers again.
 */
package com.ralvorix.lineapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Single-resource array that PageRequest reports as requested; tests compare granted arrays
     * with it to confirm the whole request was granted.
     */
    private static final String[] AUDIO = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};

    /**
     * Shared application. Files, granted permissions and receivers set up on it last across
     * launches within one test, and several tests depend on that.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private MainActivity.JavaScriptInterface bridge;

    /**
     * setup() runs create, start, resume and visible, so the first page is loaded and resume-time
     * receivers are registered before any assertion. Calling it again replaces all four fields
     * with a fresh activity.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // If nothing is registered under the name lineapp, this yields null and every later bridge
        // call throws NullPointerException.
        bridge = (MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("lineapp");
    }

    /** What the page's WebView hands the chrome client; it records the answer. */
    private static class PageRequest extends PermissionRequest {
        final Uri origin;
        /**
         * Stays null until grant is called, so null means the request was denied or is still
         * unanswered.
         */
        String[] granted;
        boolean denied;

        PageRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return AUDIO; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * The chrome client is called synchronously. On return the request may already be granted or
     * denied, or it may be pending while the activity asks the system for permission.
     */
    private PageRequest askFromPage(String origin) {
        PageRequest request = new PageRequest(origin);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    /**
     * Every script the activity sends is expected in this wrapped form, so a page error is
     * reported back through lineapp.onError. Only the last evaluated script is compared.
     */
    private void assertPageTold(String call) {
        assertEquals("try{" + call + "}catch(error){lineapp.onError(error.message)};",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Advancing the main looper by 1100 ms lets the receiver run and also lets the delayed
        // page notification fire, which comes about a second after the broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void startLoadsLoginPageAndAdminPageWhenAdminFileIsThere() throws Exception {
        launch();
        assertEquals("https://www.app-host.example/login", shadowOf(webView).getLastLoadedUrl());

        // Creating the flag file in the app's external downloads directory switches the next
        // launch to the admin login. createNewFile returns false if the file already exists, and
        // that would fail the assertion.
        File downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(new File(downloads, "admin.txt").createNewFile());
        launch();
        assertEquals("https://www.app-host.example/admin/login", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void microphoneIsGrantedOnlyToTheAppOriginOnceTheSystemAllowsIt() {
        launch();
        // Any origin other than the app host is denied at once, with no system permission prompt.
        PageRequest foreign = askFromPage("https://other.example");
        assertTrue(foreign.denied);
        assertNull(foreign.granted);

        PageRequest own = askFromPage("https://www.app-host.example");
        // The app-host origin triggers a RECORD_AUDIO request with code 101, and the page request
        // waits for the result.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // A denied result leaves the pending page request unanswered, and a later granted result
        // with the same code then grants it.
        activity.onRequestPermissionsResult(101, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(own.granted);
        activity.onRequestPermissionsResult(101, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(AUDIO, own.granted);

        // Only the absence of an exception is checked here: a granted result reaching the
        // recreated activity, which holds no pending page request.
        MainActivity turned = controller.recreate().get();
        turned.onRequestPermissionsResult(101, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        webView = turned.findViewById(R.id.webView);

        // Once the permission is held, a new app-host request is granted immediately without
        // asking the system.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(AUDIO, askFromPage("https://www.app-host.example").granted);
    }

    @Test
    public void bluetoothPermissionIsAskedAtStartOnlyWhenNotHeld() {
        launch();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10006, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH}, asked.requestedPermissions);

        // After BLUETOOTH is granted, a fresh launch makes no request, so the new activity's last
        // requested permission is null.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void switchSpeakerRoutesAudioAndRemembersTheCode() {
        launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Rows pair with codes: W is wired, B is Bluetooth SCO, S is speakerphone, and H turns all
        // three flags off.
        String[] codes = {"W", "B", "H", "S"};
        boolean[][] routes = {
                // wired, Bluetooth SCO, speakerphone
                {true, false, false},
                {false, true, false},
                {false, false, false},
                {false, false, true},
        };
        for (int i = 0; i < codes.length; i++) {
            bridge.switchSpeaker(codes[i]);
            assertEquals(codes[i], bridge.getHeadSet());
            assertArrayEquals(codes[i], routes[i], new boolean[]{
                    audio.isWiredHeadsetOn(), audio.isBluetoothScoOn(), audio.isSpeakerphoneOn()});
        }

        // An unknown code is still stored as the headset code, and the route falls back to
        // speakerphone.
        bridge.switchSpeaker("X");
        assertEquals("X", bridge.getHeadSet());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void devicesListBluetoothAndWiredOnlyWhenConnected() throws Exception {
        launch();
        // With nothing connected, only the Headset and Speaker entries are listed.
        assertEquals("{\"Headset\":\"H\",\"Speaker\":\"S\"}", bridge.getDevices());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is listed only when the headset profile is connected and the adapter is
        // enabled. Disabling the adapter hides it even while the profile is connected.
        shadowOf(adapter).setProfileConnectionState(BluetoothHeadset.HEADSET, BluetoothHeadset.STATE_CONNECTED);
        shadowOf(adapter).setEnabled(false);
        assertFalse(new JSONObject(bridge.getDevices()).has("Bluetooth"));
        shadowOf(adapter).setEnabled(true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        JSONObject devices = new JSONObject(bridge.getDevices());
        assertEquals("B", devices.getString("Bluetooth"));
        assertEquals("W", devices.getString("Wired"));
    }

    @Test
    public void headsetAndBluetoothChangesSelectTheRouteAndTellThePage() {
        launch();
        Intent headset = new Intent("android.intent.action.HEADSET_PLUG");
        Intent bluetooth = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // Receivers are expected to be registered on resume and removed on pause: none matches
        // after pause and exactly one after resume.
        controller.pause();
        assertFalse(shadowOf(app).hasReceiverForIntent(headset));
        controller.resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(headset).size());

        // Unplug and disconnect broadcasts while on speaker leave the route unchanged and send no
        // script.
        bridge.switchSpeaker("S");
        broadcast(new Intent(headset).putExtra("state", 0));
        broadcast(new Intent(bluetooth).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0));
        assertEquals("S", bridge.getHeadSet());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // Plugging in switches the route to W at once. idle() runs only tasks that are due now, so
        // the page has not been told until the looper advances 1100 ms.
        app.sendBroadcast(new Intent(headset).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("W", bridge.getHeadSet());
        assertNull("the page is told a second later", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertPageTold("headsetAttached(true)");

        // Unplugging moves the route to H, not back to the earlier S.
        broadcast(new Intent(headset).putExtra("state", 0));
        assertEquals("H", bridge.getHeadSet());
        assertPageTold("headsetAttached(false)");

        // Connection state 2 counts as connected and 0 as disconnected; each one changes the route
        // and tells the page.
        broadcast(new Intent(bluetooth).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 2));
        assertEquals("B", bridge.getHeadSet());
        assertPageTold("bluetoothAttached(true)");

        broadcast(new Intent(bluetooth).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0));
        assertEquals("H", bridge.getHeadSet());
        assertPageTold("bluetoothAttached(false)");
    }

    @Test
    public void backGoesBackInThePageBeforeLeaving() {
        launch();
        // With two history entries the first back press goes back in the page. The second press is
        // expected to finish the activity, so the goBack count stays at 1.
        shadowOf(webView).pushEntryToHistory("https://www.app-host.example/login");
        shadowOf(webView).pushEntryToHistory("https://www.app-host.example/calls");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void certificateErrorCancelsTheLoad() {
        launch();
        // A one-element array lets the anonymous handler set a flag the test can read, since
        // captured locals must be effectively final.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // A null SslError is passed, so the client is expected to cancel without reading the
        // error.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
        assertTrue(cancelled[0]);
    }
}
