/*
 * Runs the in-game screen by choosing which fragment fills the bottom container from the game
 * machine's round and turn state, then swapping it as the machine reports turn and round events.
 * On a fresh start, onCreate reads the round state once and shows FirstPlayer, a caller or
 * observer turn, or RoundOver. After recreation it instead hands the machine back to the fragments
 * the fragment manager restored, finding them by class-name tags. The tutorialIsShowing flag ties
 * showTutorial, onStart and the saved state together so the caller's turn appears once the
 * tutorial closes. Back is refused while a turn is playing, and a locked orientation is released
 * when a round finishes.
 */
package com.galtelio.hatgame.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.fragment.CallerTurn;
import com.galtelio.hatgame.fragment.FirstPlayer;
import com.galtelio.hatgame.fragment.ObserverTurn;
import com.galtelio.hatgame.fragment.PlayersList;
import com.galtelio.hatgame.fragment.RoundList;
import com.galtelio.hatgame.fragment.RoundOver;
import com.galtelio.hatgame.fragment.Scores;
import com.galtelio.hatgame.fragment.Turn;
import com.galtelio.hatgame.fragment.TurnOver;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.GameMachine;
import com.galtelio.hatgame.logic.Player;
import com.galtelio.hatgame.tutorial.TutorialActivity;

public final class GamePlay extends GameActivity {
    /**
     * From API 9 on, the sensor variant is used so the device can still flip between both portrait
     * directions. Older versions fall back to plain portrait.
     */
    private static final int portrait = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ?
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Same choice as for portrait: sensor landscape from API 9, plain landscape before it.
     */
    private static final int landscape = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ?
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    /**
     * Stays true while TutorialActivity is in front, and is saved with the instance state, so that
     * coming back from the tutorial shows the caller's ready turn even if this activity was
     * recreated meanwhile.
     */
    private boolean tutorialIsShowing;
    /**
     * The last pause-to-exit toast, kept so the next back press can cancel it before showing
     * another.
     */
    private Toast backPressedToast = null;


    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_play);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ConstGameMachine machine = getMachine();
        // Game play expects a game already in progress. The assert only fires when assertions are
        // enabled.
        assert machine.isInProgress();

        {
            // Each of these fragments that the manager restored is given the current machine
            // again. On a fresh start none of them exists, so the null checks skip them.
            final RoundList rounds = (RoundList) getSupportFragmentManager().findFragmentByTag(RoundList.class.getSimpleName());
            if (rounds != null)
                rounds.setGame(machine);
        }
        {
            final Scores scores = (Scores) getSupportFragmentManager().findFragmentByTag(Scores.class.getSimpleName());
            if (scores != null)
                scores.setGame(machine);
        }
        {
            final PlayersList pl = (PlayersList) getSupportFragmentManager().findFragmentByTag(PlayersList.class.getSimpleName());
            if (pl != null)
                pl.setGame(machine);
        }

        // Only a fresh creation builds the bottom fragment. After recreation the manager has
        // already restored whatever was there.
        if (savedInstanceState == null) {
            final FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
            final ConstGameMachine.ConstRoundMachine round = machine.getRoundMachine();

            // For example, a round in play whose turn is finished shows FirstPlayer for the
            // round's current player, exactly like a round that is still ready.
            switch (round.getState()) {
                case ready:
                    showFirstPlayer(txn, round.getCurrentPlayer());
                    break;
                case play: {
                    final ConstGameMachine.ConstRoundMachine.ConstTurnMachine turn = round.getTurn();
                    switch (turn.getState()) {
                        case ready:
                        case pause:
                        case play:
                            // showCallerTurn and showObserverTurn commit their own transactions,
                            // separate from txn.
                            if (turn.isLocal())
                                showCallerTurn();
                            else
                                showObserverTurn();
                            break;
                        case finished:
                            showFirstPlayer(txn, round.getCurrentPlayer());
                            break;
                    }
                    break;
                }
                case finished:
                    showRoundOver(round);
                    break;
            }

            // Only showFirstPlayer puts anything into txn. In the other branches it is committed
            // empty.
            txn.commit();
        } else {
            {
                // The Turn tag is shared by CallerTurn and ObserverTurn, so whichever was restored
                // receives the round's current turn.
                final Turn turn = (Turn) getSupportFragmentManager().findFragmentByTag(Turn.class.getSimpleName());
                if (turn != null)
                    turn.setTurn(machine.getRoundMachine().getTurn());
            }
            {
                final TurnOver to = (TurnOver) getSupportFragmentManager().findFragmentByTag(TurnOver.class.getSimpleName());
                if (to != null)
                    to.setState(machine.getRoundMachine().getTurn(), machine.getRoundMachine().getCurrentPlayer());
            }
            {
                final RoundOver ro = (RoundOver) getSupportFragmentManager().findFragmentByTag(RoundOver.class.getSimpleName());
                if (ro != null)
                    ro.setTurn(machine.getRoundMachine().getTurn());
            }
            // Defaults to false when the saved state has no such key.
            tutorialIsShowing = savedInstanceState.getBoolean("tutorialIsShowing", false);
        }
    }

    /**
     * Adds rather than replaces, since it runs only on a fresh creation. It passes the player
     * serialized under the Player class name, and the caller must commit txn.
     */
    private void showFirstPlayer(FragmentTransaction txn, ConstPlayer player) {
        final FirstPlayer firstPlayer = new FirstPlayer();

        final Bundle playerArgs = new Bundle();
        playerArgs.putSerializable(Player.class.getSimpleName(), player);
        firstPlayer.setArguments(playerArgs);

        txn.add(R.id.bottom, firstPlayer, FirstPlayer.class.getSimpleName());
    }

    @Override
    protected void onDestroy() {
        backPressedToast = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reached when returning from the tutorial that showTutorial opened. The flag is cleared
        // first so a later onStart does not replace the turn again. The caller's turn is shown
        // only if one is ready; after the help item of FirstPlayer or TurnOver, that screen stays.
        if (tutorialIsShowing) {
            tutorialIsShowing = false;

            final ConstGameMachine.ConstRoundMachine.ConstTurnMachine turn = getMachine().getRoundMachine().getTurn();
            if (turn != null && turn.getState() == ConstGameMachine.TurnState.ready)
                showCallerTurn();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("tutorialIsShowing", tutorialIsShowing);
    }

    /**
     * Prevent the user from accidentally leaving the current turn by aborting a turn by mistake.
     */
    @Override
    public void onBackPressed() {
        // The round, the turn or both may be null. Any null, or any state other than play, falls
        // through to the normal back handling.
        final ConstGameMachine.ConstRoundMachine rm = getMachine().getRoundMachine();
        if (rm != null) {
            final ConstGameMachine.ConstRoundMachine.ConstTurnMachine tm = rm.getTurn();
            if (tm != null) {
                final ConstGameMachine.TurnState state = tm.getState();
                if (state == ConstGameMachine.TurnState.play) {
                    // Cancelling the previous toast first keeps repeated presses from queueing a
                    // chain of toasts.
                    if (backPressedToast != null)
                        backPressedToast.cancel();

                    backPressedToast = Toast.makeText(this, R.string.pause_to_exit, Toast.LENGTH_SHORT);
                    backPressedToast.show();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * Runs under the machine's lock, which hands the receiver a mutable GameMachine. If
     * handlePlayerReady throws IllegalStateException, the turn screen is still shown unless a
     * Turn-tagged fragment is already present. Caller or observer is picked by turn.isLocal().
     */
    public void clickReady(View v) {
        final ConstGameMachine machine = getMachine();
        machine.withLock(new ConstGameMachine.Receiver() {
            @Override
            public void run(GameMachine gm) {
                try {
                    gm.handlePlayerReady();
                } catch (IllegalStateException e) {
                    // If fails, at least handle the turn.

                    if (getSupportFragmentManager().findFragmentByTag(Turn.class.getSimpleName()) == null) {
                        final ConstGameMachine.ConstRoundMachine.ConstTurnMachine turn = gm.getRoundMachine().getTurn();
                        if (turn.isLocal())
                            showCallerTurn();
                        else
                            showObserverTurn();
                    }
                }
            }
        });
    }

    /**
     * Precondition: no tutorial is already showing. The flag is set before startActivity so
     * onStart shows the caller's turn on return if that turn is ready.
     */
    public void showTutorial() {
        assert tutorialIsShowing == false;

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setClass(this, TutorialActivity.class);
        // The tutorial gets the current player under the Player class name, the same key
        // FirstPlayer's arguments use.
        i.putExtra(Player.class.getSimpleName(), getMachine().getRoundMachine().getCurrentPlayer());

        tutorialIsShowing = true;
        startActivity(i);
    }

    /**
     * Replaces whatever fills the bottom container with a CallerTurn bound to the current turn,
     * sliding in from the right. The Turn tag lets onCreate and clickReady find it later.
     */
    private void showCallerTurn() {
        final FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        final CallerTurn turn = new CallerTurn();
        turn.setTurn(getMachine().getRoundMachine().getTurn());
        txn.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
        txn.replace(R.id.bottom, turn, Turn.class.getSimpleName());
        txn.commit();
    }

    /**
     * Same as showCallerTurn, but with an ObserverTurn, used when the turn is not local.
     */
    private void showObserverTurn() {
        final FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        final ObserverTurn turn = new ObserverTurn();
        turn.setTurn(getMachine().getRoundMachine().getTurn());
        txn.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
        txn.replace(R.id.bottom, turn, Turn.class.getSimpleName());
        txn.commit();
    }

    /**
     * Binds RoundOver to the turn of the round passed in, tagged so onCreate can rebind it after
     * recreation.
     */
    private void showRoundOver(ConstGameMachine.ConstRoundMachine finishedRound) {
        final RoundOver ro = new RoundOver();
        ro.setTurn(finishedRound.getTurn());

        final FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        txn.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
        txn.replace(R.id.bottom, ro, RoundOver.class.getSimpleName());
        txn.commit();
    }

    /**
     * Shows TurnOver for the finished turn and the next player, then passes the event on to the
     * superclass.
     */
    @Override
    public void onTurnFinish(ConstGameMachine.ConstRoundMachine.ConstTurnMachine prev, ConstPlayer nextPlayer) {
        final FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        final TurnOver to = new TurnOver();
        to.setState(prev, nextPlayer);
        txn.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
        txn.replace(R.id.bottom, to, TurnOver.class.getSimpleName());
        txn.commit();

        super.onTurnFinish(prev, nextPlayer);
    }

    @Override
    public void onTurnReady(ConstGameMachine.ConstRoundMachine.ConstTurnMachine turn) {
        // A local turn in the describe round whose current player is a noob opens the tutorial
        // first, and onStart shows the caller's turn on return if it is ready. Other local turns
        // go straight to CallerTurn, and remote ones to ObserverTurn.
        if (turn.isLocal()) {
            final ConstGameMachine machine = getMachine();
            final ConstPlayer p = machine.getRoundMachine().getCurrentPlayer();
            if (machine.getRound() == ConstGameMachine.GameState.describe && p.isNoob()) {
                showTutorial();
            } else {
                showCallerTurn();
            }
        } else {
            showObserverTurn();
        }

        super.onTurnReady(turn);
    }

    @Override
    public void onRoundFinish(ConstGameMachine.ConstRoundMachine prev, ConstGameMachine.GameState next) {
        showRoundOver(prev);
        // Releases any orientation that lockOrientation pinned, once the round is over.
        unlockOrientation();

        super.onRoundFinish(prev, next);
    }

    @Override
    public void onPlayerListChanged() {
        super.onPlayerListChanged();
    }

    /**
     * Pins the current orientation using the sensor-aware constants. A configuration that is
     * neither portrait nor landscape leaves the requested orientation unchanged.
     */
    public void lockOrientation() {
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(portrait);
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(landscape);
    }

    public void unlockOrientation() {
        // Unspecified lets the system choose the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
