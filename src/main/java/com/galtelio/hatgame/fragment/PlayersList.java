/*
 * Lists the game's players with their scores and a marker for the current player, using an adapter
 * built in setGame. The fragment listens for game transitions from onStart to onStop, so setGame
 * must come before onStart. When a turn finishes it tells the adapter who plays next, scrolls to
 * that player and redraws. At game over it does the same with null, which skips the scroll.
 */
package com.galtelio.hatgame.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.galtelio.hatgame.PlayersAdapter;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;

public final class PlayersList extends SherlockListFragment implements ConstGameMachine.TransitListener {
    ConstGameMachine machine;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        
        // Replaces the default list background with the list_right drawable.
        result.setBackgroundResource(R.drawable.list_right);
        
        return result;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // This registration is paired with the removal in onStop, so the listener is active only
        // while the fragment is started.
        machine.addTransitListener(this);
    }
    
    @Override
    public void onStop() {
        machine.removeTransitListener(this);
        super.onStop();
    }
    
    public void setGame(ConstGameMachine game) {
        // When the game is replaced, the listener is detached from the old machine first.
        if (machine != null) {
            machine.removeTransitListener(this);
        }
        machine = game;
        
        // The display flags are combined with a bitwise OR, so both score and current-player
        // marking are on.
        PlayersAdapter adapter = new PlayersAdapter(game, PlayersAdapter.show_score | PlayersAdapter.show_current);
        setListAdapter(adapter);
    }
    
    /**
     * smoothScrollToPosition is missing on older platforms. NoSuchMethodError is caught, and the
     * visible rows are still redrawn.
     */
    @SuppressLint("NewApi")
    private void handleChangePlayer(ConstPlayer player) {
        PlayersAdapter adapter = (PlayersAdapter)getListAdapter();
        // The adapter learns of the new current player before the position is looked up and the
        // rows are redrawn; null means there is no current player.
        adapter.handleChangePlayer(player);
        
        // Scroll to the player
        if (player != null) {
            int position = adapter.getPositionOf(player);
            try {
                getListView().smoothScrollToPosition(position);
            } catch (NoSuchMethodError ex) {
                // Ignore
            }
        }
        // Visible rows are redrawn in every case, including when there is no player or the scroll
        // call is unavailable.
        getListView().invalidateViews();
    }

    @Override
    public void onTurnFinish(ConstGameMachine.ConstRoundMachine.ConstTurnMachine prev, ConstPlayer nextPlayer) {
        handleChangePlayer(nextPlayer);
    }

    @Override
    public void onGameStart(ConstPlayer firstPlayer) {
        // Nothing
    }

    @Override
    public void onTurnReady(ConstGameMachine.ConstRoundMachine.ConstTurnMachine turn) {
        // Nothing
    }

    @Override
    public void onRoundFinish(ConstGameMachine.ConstRoundMachine prev, ConstGameMachine.GameState next) {
        // Nothing
    }

    @Override
    public void onGameOver(ConstGameMachine gm) {
        // Passing null at game over clears the current marker without scrolling.
        handleChangePlayer(null);
    }

    @Override
    public void onPlayerListChanged() {
        // Nothing
    }
}
