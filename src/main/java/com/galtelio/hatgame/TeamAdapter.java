/*
 * List adapter over one team's players, working in one of two fixed modes. List mode shows each
 * name as a bare PlayerNameView with medium text. Edit mode inflates a row with the name and its
 * count of names, and colours the count while the machine reports names still left for that
 * player. As a drop listener for a DragSortListView, it turns a drag into a reorder applied to the
 * machine under its lock.
 */
package com.galtelio.hatgame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.ConstTeam;
import com.galtelio.hatgame.logic.GameMachine;

public final class TeamAdapter extends BaseAdapter implements DragSortListView.DropListener {
    public enum Mode {
        list,
        edit
    }

    private final ConstTeam team;
    private final ConstGameMachine machine;
    private final Mode mode;

    public TeamAdapter(ConstTeam t) {
        assert t != null;
        this.team = t;
        this.mode = Mode.list;
        // Without a machine only list mode works, because edit rows and drop both call the
        // machine.
        this.machine = null;
    }

    public TeamAdapter(ConstGameMachine machine, ConstTeam t, Mode mode) {
        this.team = t;
        this.machine = machine;
        this.mode = mode;
    }

    public int getCount() {
        return team.numberOfPlayers();
    }

    public ConstPlayer getItem(int position) {
        return team.getPlayer(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ConstPlayer player = getItem(position);
        View view;
        switch (mode) {
        case edit: {
            ViewGroup group;
            // Edit rows are RelativeLayouts and list rows are PlayerNameViews, so the type check
            // keeps a row of the other kind from being reused.
            if (convertView != null && convertView instanceof RelativeLayout)
                group = (ViewGroup) convertView;
            else {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                group = (ViewGroup) inflater.inflate(R.layout.view_player_name_number, null);
            }
            view = group;
            // Relies on the row layout's child order: child 0 is the count and child 1 is the
            // name.
            PlayerNameView pnv = (PlayerNameView) group.getChildAt(1);
            pnv.setPlayer(player, PlayerNameView.ColourMode.normal);
            TextView tv = (TextView) group.getChildAt(0);
            tv.setText(String.format("%d", player.getNumberOfNames()));
            // The count is red while getNamesLeftFor is nonzero. Otherwise the text appearance is
            // reapplied, as a recycled row may still be red.
            if (machine.getNamesLeftFor(player) != 0)
                tv.setTextColor(0xffcc0000);
            else
                tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Small);
            break;
        }
        default:
            PlayerNameView pnv;
            if (convertView != null && convertView instanceof PlayerNameView)
                pnv = (PlayerNameView) convertView;
            else
                pnv = new PlayerNameView(parent.getContext());
            pnv.setPlayer(player, PlayerNameView.ColourMode.normal);
            // Reapplied on each bind so that a reused view takes on the medium appearance.
            pnv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Medium);
            view = pnv;
            break;
        }
        return view;
    }

    public boolean isEmpty() {
        return team.numberOfPlayers() == 0;
    }

    public boolean areAllItemsEnabled() {
        switch (mode) {
        case edit:
            // Rows are enabled in edit mode only, so list-mode rows cannot be clicked; isEnabled
            // gives this same answer for every position.
            return true;
        default:
            return false;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return areAllItemsEnabled();
    }

    public void drop(final int from, final int to) {
        // The adapter holds only a read-only view of the machine, so the change goes through
        // withLock, whose receiver is handed a mutable GameMachine.
        machine.withLock(new ConstGameMachine.Receiver() {
            public void run(GameMachine gm) {
                gm.reorderPlayer(team, from, to);
            }
        });
    }
}
