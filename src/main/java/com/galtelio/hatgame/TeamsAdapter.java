/*
 * Spinner adapter over a list of teams, held by reference rather than copied. The closed spinner
 * view and each dropdown row are both TeamNameViews inflated from two different layouts, and
 * binding subscribes the view to its team's changes.
 */
package com.galtelio.hatgame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtelio.hatgame.logic.Team;

import java.util.List;

public final class TeamsAdapter extends BaseAdapter {
    private List<Team> teams;

    public TeamsAdapter(List<Team> teams) {
        this.teams = teams;
    }

    public int getCount() {
        return teams.size();
    }

    public Object getItem(int position) {
        return teams.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public TeamNameView getView(int position, View convertView, ViewGroup parent) {
        TeamNameView result;
        // instanceof is false for null, so this also covers the case with nothing to reuse.
        if (convertView instanceof TeamNameView)
            result = (TeamNameView) convertView;
        else {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // The cast requires the layout's root element to be a TeamNameView.
            result = (TeamNameView) inflater.inflate(R.layout.view_team_spinner_item, null);
        }
        result.setTeam(teams.get(position));
        return result;
    }

    public TeamNameView getDropDownView(int position, View convertView, ViewGroup parent) {
        TeamNameView result;
        if (convertView instanceof TeamNameView)
            result = (TeamNameView) convertView;
        else {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Same reuse and binding as getView, differing only in the layout that is inflated.
            result = (TeamNameView) inflater.inflate(R.layout.view_team_spinner_dropdown_item, null);
        }
        result.setTeam(teams.get(position));
        return result;
    }
}
