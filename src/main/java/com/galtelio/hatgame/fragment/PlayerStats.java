/*
 * Fills a table grouped by team: for each team, a separator row showing the team name, then one
 * row per player with the player's successful-name count and names per minute. The rows are filled
 * in onCreateView if setGame has already been called, or straight from setGame once a view exists.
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
import com.galtelio.hatgame.TeamNameView;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.ConstPlayerStats;
import com.galtelio.hatgame.logic.ConstTeam;

public class PlayerStats extends SherlockFragment {
    ConstGameMachine machine;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_player_stats, container, false);
        
        if (machine != null) {
            populateTable(result);
        }
        
        return result;
    }
    
    private void populateTable(View root) {
        TableLayout table = (TableLayout)root.findViewById(R.id.table);
        LayoutInflater inflater = LayoutInflater.from(table.getContext());
        
        for (ConstTeam t : machine.teams()) {
            View separator = inflater.inflate(R.layout.view_team_separator, table, false);
            
            TeamNameView view = (TeamNameView) separator.findViewById(R.id.team_name);
            view.setTeam(t);
            
            table.addView(separator);
            
            for (ConstPlayer p : t.constPlayers()) {
                View row = inflater.inflate(R.layout.view_player_stats_row, table, false);
                
                ConstPlayerStats stats = p.getStats();
                
                PlayerNameView playerName = (PlayerNameView) row.findViewById(R.id.player_name);
                playerName.setPlayer(p);
                
                TextView scoreField = (TextView) row.findViewById(R.id.score);
                // The score column is the number of names this player got guessed.
                scoreField.setText(String.format("%d", stats.getSuccessfulNames()));
                
                TextView namesPerMinuteField = (TextView) row.findViewById(R.id.names_per_minute);
                final float namesPerMinute = stats.getNamesPerMinute();
                // A NaN rate leaves the field with whatever text the row layout gives it, rather
                // than printing "NaN".
                if (!Float.isNaN(namesPerMinute)) {
                    namesPerMinuteField.setText(String.format("%.1f", namesPerMinute));
                }
                
                table.addView(row);
            }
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
