package com.nornedor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of the status_bar layout, added to the WindowManager as the overlay window.
 */
public class StatusBarParentView extends FrameLayout {
    public StatusBarParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
