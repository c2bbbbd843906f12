/*
 * Shows the result of another player's turn. setTurn passes the new driver to handleNewTurn before
 * storing it, so during that call getTurn still returns the previous turn. The ready level is the
 * ordinal of the finished turn state. onStart lists the current player's team, so setTurn must be
 * called before the fragment starts.
 */
package com.galtelio.hatgame.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.TeamAdapter;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstTurnDriver;

/**
 * UI component that shows the results of someone else's turn.
 */
public final class ObserverTurn extends Turn {

    protected ConstTurnDriver state;

    @Override
    protected ConstTurnDriver getTurn() {
        return state;
    }
    
    @Override
    protected int getReadyLevel() {
        return ConstGameMachine.TurnState.finished.ordinal();
    }

    @Override
    public void setTurn(ConstTurnDriver turn) {
        handleNewTurn(turn);
        
        state = turn;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_observer_turn, container, false);
        
        return result;
    }
    
    @Override
    public void onStart() {
        ListView playerList = (ListView)getView().findViewById(R.id.player_list);
        playerList.setAdapter(new TeamAdapter(state.getPlayer().getTeam()));
        
        super.onStart();
    }
}
