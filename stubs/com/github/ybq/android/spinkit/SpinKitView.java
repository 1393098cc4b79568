// Stand-in for the Android-SpinKit library's SpinKitView, which Maven Central does not serve:
// a plain ProgressBar, with the constructor that layout inflation calls.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    /**
     * Passes attrs only to ProgressBar, so SpinKit_Style and SpinKit_Color are ignored; the
     * library's view reads them to draw its animated sprite.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
