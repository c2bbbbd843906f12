/*
 * EditText that shows a clear button as its right compound drawable while it holds text, and keeps
 * its content on a single line of text. A text watcher turns each newline into a space and shows
 * or hides the button after every edit. A touch listener clears the field when a touch ends over
 * the button. The button's visibility is kept only in the compound drawables: it counts as shown
 * when the right slot holds this exact drawable, and the other three slots are passed through
 * untouched.
 */
package com.galtelio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.galtelio.hatgame.R;

public class ClearableEditText extends EditText {    
    public ClearableEditText(Context context) {
        super(context);
        createView(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createView(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // super fills outAttrs first, so the flag is cleared afterwards to override what the base
        // class chose.
        InputConnection result = super.onCreateInputConnection(outAttrs);
        // let the keyboard show its action button even for multi-line input
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return result;
    }

    private Drawable clearButton;

    private void createView(Context ctx) {
        Resources res = getResources();
        clearButton = res.getDrawable(R.drawable.backspace);
        // setCompoundDrawables draws with the drawable's own bounds, so without these the button
        // would have zero size.
        clearButton.setBounds(0, 0, clearButton.getIntrinsicWidth(), clearButton.getIntrinsicHeight());
        
        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // eliminate all newlines and replace them with spaces
                for (int i = 0, length = s.length(); i < length; ++i)
                    if (s.charAt(i) == '\n')
                        s.replace(i, i+1, " ", 0, 1);
                
                setClearVisibility(s.length() != 0);
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });

        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (isClearVisible()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The hit test uses x only: with width 400, right padding 10 and a
                        // 48-pixel button, a release at any x above 342 clears the field.
                        if ((getWidth() - getPaddingRight() - clearButton.getIntrinsicWidth()) < event.getX()) {
                            clear();
                            setClearVisibility(false);
                            requestFocus();
                        }
                    }
                }
                // Returning false lets EditText still handle the touch as usual, such as placing
                // the cursor.
                return false;
            }
        });
        
        // Text given at construction is set by the superclass before the watcher is attached, so
        // the initial visibility has to be set here.
        setClearVisibility(getText().length() != 0);
    }

    private boolean isClearVisible() {
        // The comparison is by identity, so any other drawable in the right slot counts as not
        // visible.
        return getCompoundDrawables()[2] == clearButton;
    }

    private void setClearVisibility(boolean is_visible) {
        Drawable[] compoundDrawables = getCompoundDrawables();
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], is_visible ? clearButton : null, compoundDrawables[3]);
    }

    public void clear() {
        setText("");
    }
}
