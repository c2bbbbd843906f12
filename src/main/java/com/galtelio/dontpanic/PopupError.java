/*
 * Shows an error message in a popup window. The popup drops below an anchor view when that anchor
 * is on screen, and otherwise is placed within a top-level container by a gravity. The content
 * view is inflated once per instance and reused by every show call. Text, anchor and gravity are
 * read when show runs, so the setters must be called before it. make bundles construction with
 * setting the text and anchor.
 */
package com.galtelio.dontpanic;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

public class PopupError {
    public static PopupError make(View top_level_container,
            CharSequence format, View anchor) {
        PopupError p = new PopupError(top_level_container);
        p.setText(format);
        p.setAnchor(anchor);
        return p;
    }

    public PopupError(View top_level_container) {
        this.container = top_level_container;
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        content = inflater.inflate(R.layout.view_error_popup, null);
        popup = new PopupWindow(context);
    }

    View container;

    CharSequence text;

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    View anchor;

    public View getAnchor() {
        return anchor;
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    /**
     * Used only when the popup is not attached to the anchor.
     */
    int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void dismiss() {
        popup.dismiss();
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        popup.setOnDismissListener(onDismissListener);
    }

    View content;
    PopupWindow popup;

    public void show() {
        TextView messageView = (TextView) content.findViewById(R.id.message);
        messageView.setText(getText());

        popup.setContentView(content);
        Rect screen = new Rect();
        container.getWindowVisibleDisplayFrame(screen);

        // AT_MOST caps the popup at three quarters of the visible frame. On a 1080 by 1920 frame
        // the content measures at most 810 by 1440, and a smaller message keeps its own size.
        content.measure(MeasureSpec.makeMeasureSpec((int) (screen.width() * .75), MeasureSpec.AT_MOST), MeasureSpec
                .makeMeasureSpec((int) (screen.height() * .75), MeasureSpec.AT_MOST));

        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        popup.setWidth(w);
        popup.setHeight(h);
        // A background drawable is set alongside outside touchability, which PopupWindow relies on
        // for touches outside it to dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setOutsideTouchable(true);

        // A null or hidden anchor falls back to placing the popup in the container by gravity.
        if (anchor == null || !anchor.isShown()) {
            popup.showAtLocation(container, gravity, 0, 0);
        } else {
            popup.showAsDropDown(anchor);
        }
    }
}
