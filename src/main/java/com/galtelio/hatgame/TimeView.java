/*
 * Text view that shows a time in seconds and holds a play and pause indicator as its right
 * compound drawable.
 */
package com.galtelio.hatgame;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public final class TimeView extends TextView {
    public TimeView(Context context) {
        super(context);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.timeViewStyle);
    }

    public void setTime(long ms) {
        // Zero-padded to four characters with one decimal, so 5300 ms shows as 05.3.
        setText(String.format("%04.1f", ms / 1000f));
    }

    public LevelListDrawable getPlayPause() {
        return (LevelListDrawable) getCompoundDrawables()[2];
    }
}
