/*
 * Prints where MainActivity loads and which overlays show after a full setup, so one intent can be
 * tried from the command line without a device.
 */
package co.telnofen.bxsdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher or `adb shell am start -n co.telnofen.bxsdkdemo/.MainActivity
 * --es url URL` does, with Robolectric as the device:
 * mvn -q test -Dtest=StartApp -Durl=URL [-Dgotoqq=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // A missing -Durl puts a null extra; Boolean.getBoolean is true only when the property
        // equals true, ignoring case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", System.getProperty("url"))
                .putExtra("gotoqq", Boolean.getBoolean("gotoqq"));
        // setup runs the whole lifecycle up to visible, unlike the partial start in
        // MainActivityTest.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        com.tencent.smtt.sdk.WebView webView = activity.findViewById(R.id.webview);
        System.out.println("loading: " + shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
        System.out.println("spinner shows: " + activity.findViewById(R.id.spin_kit).isShown());
        System.out.println("error panel shows: " + activity.findViewById(R.id.net_error).isShown());
    }
}
