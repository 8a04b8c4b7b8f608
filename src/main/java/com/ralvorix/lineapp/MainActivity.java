/*
 * Shows a web page in a WebView, exposes a JavaScript bridge named lineapp that switches audio
 * routes, and passes the page's microphone requests on to Android runtime permissions. At startup
 * readStorage picks the start URL: it loads the admin variant if a file named admin.txt sits in
 * the app's external downloads folder. The field selectedRoute is shared by the bridge, which sets
 * it when the page picks a route, and by MusicIntentReceiver, which resets it when a headset or
 * Bluetooth device connects or disconnects and then calls bluetoothAttached or headsetAttached in
 * the page one second later. The field myRequest carries a page permission request across the
 * system permission dialog until onRequestPermissionsResult grants it.
 */
package com.ralvorix.lineapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the last page permission request that passed the origin check, so that
     * askForPermission or onRequestPermissionsResult can grant it later; it is overwritten by each
     * new request and not cleared after a grant.
     */
    private PermissionRequest myRequest;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 101;
    private WebView mWebView;
    private String url = "https://www.app-host.example{{place}}/login";
    private static final int PERMISSION_REQUEST_CODE = 1;
    private Context appContext = null;
    /**
     * Route codes used by switchSpeaker, getHeadSet and the receiver: "W" wired, "B" Bluetooth
     * SCO, "H" with SCO, speaker and wired flags all off, "S" speakerphone.
     */
    private String selectedRoute = "H";

    private MusicIntentReceiver myReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appContext = getApplicationContext();

        mWebView = findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        // This is the package's own WebViewClient, which cancels loads that hit an SSL error, not
        // the android.webkit base class.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Requests whose scheme, host or port differ from the app URL are denied before
                // they are stored, so myRequest only holds requests from the app's own origin.
                if (!isAppOrigin(request.getOrigin())) {
                    request.deny();
                    return;
                }
                myRequest = request;
                Log.d("Permission", String.valueOf(request.getResources()));
                // Only AUDIO_CAPTURE leads to askForPermission, but any later grant passes every
                // resource the request listed.
                for (String permission : request.getResources()) {
                    switch (permission) {
                        case "android.webkit.resource.AUDIO_CAPTURE": {
                            askForPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                            break;
                        }
                    }
                }
            }
        });
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(true);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowContentAccess(true);
        // Replaces the whole user agent, so the page sees just "LineApp" and not the default
        // WebView string.
        webSettings.setUserAgentString("LineApp");
        // callJavaScript's catch block calls lineapp.onError, so it depends on this exact bridge
        // name.
        mWebView.addJavascriptInterface(new JavaScriptInterface(this), "lineapp");
        // Must come after the WebView is set up, since readStorage ends by loading the start page
        // into it.
        readStorage();

        // The answer to this request arrives in onRequestPermissionsResult with code 10006, where
        // it is only logged.
        if (!checkPermission()) {
            requestPermission();
        }

        // The receiver is created here but registered in onResume, once for each of the two
        // actions, and unregistered in onPause.
        myReceiver = new MusicIntentReceiver();
    }

    private boolean isAppOrigin(Uri origin) {
        Uri app = Uri.parse(url.replace("{{place}}", ""));
        return origin != null
                && app.getScheme() != null && app.getScheme().equalsIgnoreCase(origin.getScheme())
                && app.getHost() != null && app.getHost().equalsIgnoreCase(origin.getHost())
                && app.getPort() == origin.getPort();
    }

    public void onResume() {
        IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        registerReceiver(myReceiver, filter);
        IntentFilter filter2 = new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        registerReceiver(myReceiver, filter2);
        super.onResume();
    }

    /**
     * One unregister call removes the receiver for both filters, because both were registered with
     * the same instance.
     */
    public void onPause() {
        unregisterReceiver(myReceiver);
        super.onPause();
    }


    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH);
        if (result == PackageManager.PERMISSION_GRANTED) {

            return true;

        } else {

            return false;

        }
    }

    private void requestPermission() {

        // A request is made only when no rationale is due; otherwise no dialog is shown and
        // nothing is asked.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH)) {

            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH}, 10006);

        }

    }

    /**
     * Looks only at the top level of the directory and matches the exact, case-sensitive name
     * admin.txt, then replaces the placeholder to choose the page, as described for url.
     */
    private void readStorage() {
        Log.d("Read File", "Readiong File");
        File[] files;
        int i;
        File file = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        Log.d("File", file.getAbsolutePath());
        if (!file.exists()) {
            // getExternalFilesDir may return a path that does not exist yet, so it is created
            // before the listing.
            file.mkdirs();
        }
        /*
         * Get files and/or subdirectories in the valid files directory.
         *  It may be null.
         */
        files = file.listFiles();

        Log.d("Files", "Size: " + files.length);
        boolean adminFileFound = false;
        for (i = 0; i < files.length; i++) {
            Log.d("Files", String.valueOf(files[i].getName().equals("admin.txt")));
            if (files[i].getName().equals("admin.txt")) {
                adminFileFound = true;
            }
        }
        String pageUrl = url;
        Log.d("Flag", String.valueOf(adminFileFound));
        if (adminFileFound) {
            pageUrl = pageUrl.replace("{{place}}", "/admin");
        } else {
            pageUrl = pageUrl.replace("{{place}}", "");
        }
        Log.d("URL", pageUrl);
        mWebView.loadUrl(pageUrl);
    }

    /**
     * Code 1 reloads the start page and then falls through to the audio branch. Code 101 is the
     * microphone request made by askForPermission. Code 10006 is the Bluetooth request from
     * requestPermission.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                readStorage();
                // falls through to the audio grant
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                Log.d("WebView", "PERMISSION FOR AUDIO");
                // Only one permission is requested per code, so only the first result is checked.
                // An empty result array, or no stored request (as in an activity recreated while
                // the system dialog was up), grants nothing.
                if (myRequest != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //granted
                    myRequest.grant(myRequest.getResources());
                }
                break;
            case 10006: {
                Log.d("BlueTooth", "Permission");
                break;
            }
        }
    }

    /**
     * If the permission is already held, the stored page request is granted at once. Otherwise the
     * system is asked with requestCode, and onRequestPermissionsResult grants the request when the
     * answer comes back. When a rationale is due, neither path runs and the page request gets no
     * answer here.
     */
    private void askForPermission(String origin, String permission, int requestCode) {
        Log.d("WebView", "inside askForPermission for" + origin + "with" + permission);

        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                permission) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    permission)) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{permission}, requestCode);
            }
        } else {
            myRequest.grant(myRequest.getResources());
        }
    }

    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * Each known code sets all four AudioManager flags, so one route never stays mixed with
         * another. For example, "B" starts SCO and turns the speaker and wired flags off. Any
         * other string changes no audio setting but is still stored in selectedRoute.
         */
        @JavascriptInterface
        public void switchSpeaker(String set) {
            Log.d("Speaker", set);
            AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            selectedRoute = set;
            if (set.equals("W")) {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
                am.setSpeakerphoneOn(false);
                am.setWiredHeadsetOn(true);
            } else if (set.equals("B")) {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                am.setSpeakerphoneOn(false);
                am.setWiredHeadsetOn(false);
            } else if (set.equals("H")) {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
                am.setSpeakerphoneOn(false);
                am.setWiredHeadsetOn(false);
            } else if (set.equals("S")) {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
                am.setSpeakerphoneOn(true);
                am.setWiredHeadsetOn(false);
            }
        }

        /**
         * Returns whatever was last stored, either by switchSpeaker or by the receiver, which may
         * be a code switchSpeaker does not recognise.
         */
        @JavascriptInterface
        public String getHeadSet() {
            return selectedRoute;
        }

        @JavascriptInterface
        public void onError(String error) {
            Log.d("Web Error", error);
        }

        /**
         * Builds a JSON object whose values are the route codes switchSpeaker accepts. Bluetooth
         * and Wired appear only when detected; Headset and Speaker are always present. With only a
         * wired headset plugged in, the result is something like
         * {"Wired":"W","Headset":"H","Speaker":"S"}.
         */
        @JavascriptInterface
        public String getDevices() {
            AudioManager mAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            JSONObject object = new JSONObject();
            if (isBluetoothHeadsetConnected()) {
                try {
                    object.put("Bluetooth", "B");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mAudioManager.isWiredHeadsetOn()) {
                try {
                    object.put("Wired", "W");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                object.put("Headset", "H");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                object.put("Speaker", "S");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }
    }

    /**
     * True only when an adapter exists, is enabled and has the headset profile connected.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        return btAdapter != null
                && btAdapter.isEnabled()
                && btAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                == BluetoothHeadset.STATE_CONNECTED;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history and leaves the activity only when there
        // is none.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a call like name(arg,...). Strings are single-quoted with each ' escaped; other
     * values use their toString. For example, ("bluetoothAttached", false) gives
     * bluetoothAttached(false). The call is wrapped in try/catch so that page errors come back
     * through lineapp.onError.
     */
    private void callJavaScript(String methodName, Object... params) {
        StringBuilder jsBuilder = new StringBuilder();
        jsBuilder.append(methodName);
        jsBuilder.append("(");
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof String) {
                jsBuilder.append("'").append(p.toString().replace("'", "\\'")).append("'");
            } else {
                jsBuilder.append(p);
            }
            if (i < params.length - 1) {
                jsBuilder.append(",");
            }
        }
        jsBuilder.append(")");

        Log.d("Function", jsBuilder.toString());

        // evaluateJavascript exists from KitKat on; older versions run the same code through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript("try{" + jsBuilder.toString() + "}catch(error){lineapp.onError(error.message)};", null);
        } else {
            mWebView.loadUrl("javascript:try{" + jsBuilder.toString() + "}catch(error){lineapp.onError(error.message);}");
        }
    }

    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
                // A missing extra reads as -1 and falls to the default branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                switch (state) {
                    // Only a disconnect or a connect changes the route. The other states are
                    // only logged.
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        Log.d("Bluetooth", "Bluetooth Disconnected");
                        // The route falls back to "H" only when Bluetooth was the selected route;
                        // any other choice is left as it is.
                        if (selectedRoute.equals("B")) {
                            selectedRoute = "H";
                            // new Handler() binds to the looper of the thread running onReceive,
                            // so the page call runs there one second later.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            callJavaScript("bluetoothAttached", false);
                                        }
                                    },
                                    1000);
                        }
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        Log.d("Bluetooth", "Bluetooth Connected");
                        // A connect always selects "B", whatever the previous route was. Only the
                        // field changes here; no AudioManager call is made, and the page learns of
                        // it through bluetoothAttached(true).
                        selectedRoute = "B";
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        callJavaScript("bluetoothAttached", true);
                                    }
                                },
                                1000);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("Bluetooth", "Bluetooth Turning Off");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("Bluetooth", "Bluetooth On");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("Bluetooth", "Bluetooth Turning On");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.d("Bluetooth", "Bluetooth Off");
                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        Log.d("Bluetooth", "Bluetooth Connecting");
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        Log.d("Bluetooth", "Bluetooth Disconnecting");
                        break;
                    default:
                        Log.d("Bluetooth", String.valueOf(state));
                        Log.d("Bluetooth", "Not Found");
                }
            }
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                // The extra is 0 for unplugged and 1 for plugged; a missing extra reads as -1 and
                // is only logged.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("Headset", "Headset is unplugged");
                        // As with Bluetooth, the route returns to "H" only when the wired route
                        // was the one selected.
                        if (selectedRoute.equals("W")) {
                            selectedRoute = "H";
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            callJavaScript("headsetAttached", false);
                                        }
                                    },
                                    1000);
                        }
                        break;
                    case 1:
                        // A plug-in always selects "W", but as with Bluetooth only the field
                        // changes and the page is told after the delay.
                        selectedRoute = "W";
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        callJavaScript("headsetAttached", true);
                                    }
                                },
                                1000);
                        break;
                    default:
                        Log.d("Headset", "I have no idea what the headset state is");
                }
            }
        }
    }
}
