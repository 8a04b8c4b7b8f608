package com.ralvorix.lineapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: launches the app under Robolectric as a phone's launcher would and
 * prints what the screen shows. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Marked as a test only so the Robolectric runner will start it; it asserts nothing.
     */
    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry, so this follows whichever activity the
        // manifest names.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed on so the activity sees what a launcher would send.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("WebView shows: " + shadowOf(webView).getLastLoadedUrl());
        // The cast requires the launcher activity to be an AppCompatActivity with an action bar.
        System.out.println("Action bar title: "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }
}
