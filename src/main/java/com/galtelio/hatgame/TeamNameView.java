/*
 * Text view that shows a team's name in the team's colour and keeps both current by listening to
 * that team for changes. It follows at most one team at a time, and in the layout editor it shows
 * a red sample instead.
 */
package com.galtelio.hatgame;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galtelio.hatgame.logic.ConstTeam;

public final class TeamNameView extends TextView implements ConstTeam.ChangeListener {
    private void maybePreview() {
        if (isInEditMode()) {
            this.setText("Red");
            this.setTextColor(Color.RED);
        }
    }

    public TeamNameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maybePreview();
    }

    public TeamNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maybePreview();
    }

    public TeamNameView(Context context) {
        super(context);
        maybePreview();
    }

    public void setTeam(ConstTeam t) {
        String name = t.getName();
        int colour = t.getColour();
        this.setText(name);
        this.setTextColor(colour);
        // Subscribes so that later name or colour changes on the team redraw this view, and stops
        // following the team it showed before.
        if (team != null)
            team.removeChangeListener(this);
        team = t;
        t.addChangeListener(this);
    }
    private ConstTeam team;

    public void onTeamChange(ConstTeam t) {
        // Reads from the team passed in, which is the one this view registered with in setTeam.
        this.setText(t.getName());
        this.setTextColor(t.getColour());
    }
}
