/*
 * Fills a table with one row per name in the game, ordered by total seconds from most to least.
 * Each row shows the owner, the name, its turns, its seconds per guess and its total seconds. The
 * rows are filled in onCreateView if setGame has already been called, or else straight from
 * setGame once a view exists.
 */
package com.galtelio.hatgame.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galtelio.hatgame.PlayerNameView;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.Name;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Name-based statistics.
 */
public class NameStats extends SherlockFragment {
    ConstGameMachine machine;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_name_stats, container, false);
        
        if (machine != null) {
            populateTable(result);
        }
        
        return result;
    }
    
    private void populateTable(View root) {
        TableLayout table = (TableLayout)root.findViewById(R.id.table);
        LayoutInflater inflater = LayoutInflater.from(table.getContext());
        
        // The capacity is players times names per player, used only as a size hint.
        ArrayList<Name> names = new ArrayList<Name>(machine.getNumberOfPlayers() * machine.getNamesPerPlayer());
        machine.getNames(names);
        Collections.sort(names, new Comparator<Name>() {
            @Override
            public int compare(Name lhs, Name rhs) {
                // Comparing rhs minus lhs sorts in descending order: for totals 12 and 30,
                // compare(12, 30) returns 18, so 30 comes first.
                return rhs.getTotalSeconds() - lhs.getTotalSeconds();
            }
        });

        for (Name n : names) {
            View row = inflater.inflate(R.layout.view_name_stats_row, table, false);
            
            PlayerNameView player = (PlayerNameView) row.findViewById(R.id.player_name);
            // A row layout may omit the player view, so it is checked before use.
            if (player != null) {
                player.setPlayer(n.getOwner());
            }
            
            TextView name = (TextView) row.findViewById(R.id.name);
            name.setText(n.getName());
            
            TextView turns = (TextView) row.findViewById(R.id.turns);
            turns.setText(String.format("%d", n.getTurns()));
            
            TextView sGuess = (TextView) row.findViewById(R.id.s_per_guess);
            // Seconds per guess are shown to one decimal place.
            sGuess.setText(String.format("%.1f", n.getSecondsPerGuess()));
            
            TextView time = (TextView) row.findViewById(R.id.total_s);
            time.setText(String.format("%d", n.getTotalSeconds()));
            
            table.addView(row);
        }
    }

    public void setGame(ConstGameMachine game) {
        machine = game;
        
        // Without a view, onCreateView fills the table later from the stored machine.
        if (getView() != null) {
            populateTable(getView());
        }
    }
}
