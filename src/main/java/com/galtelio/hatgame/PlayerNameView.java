/*
 * Text view that shows a player's name, in the team colour by default; in the layout editor it
 * shows a sample name so previews have text.
 */
package com.galtelio.hatgame;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galtelio.hatgame.logic.ConstPlayer;

public final class PlayerNameView extends TextView {
    private void maybePreview() {
        if (isInEditMode()) {
            this.setText("Bunny");
        }
    }

    public PlayerNameView(Context context) {
        super(context);
        maybePreview();
    }

    public PlayerNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maybePreview();
    }

    public PlayerNameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maybePreview();
    }

    enum ColourMode {
        normal,
        team
    }
    
    public void setPlayer(ConstPlayer p, ColourMode mode) {
        setText(p.getName());
        // In normal mode the colour is left untouched, so a reused view keeps whatever colour its
        // style or an earlier bind gave it.
        if (mode == ColourMode.team)
            setTextColor( p.getTeamColour());
    }
    
    public void setPlayer(ConstPlayer p) {
        setPlayer(p, ColourMode.team);
    }
}
