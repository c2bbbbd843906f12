/*
 * Lets the clue-giving player run a turn through a TurnDriver. A tap on the timer view starts or
 * pauses the turn, the guessed and pass buttons move to the next name, and undo takes back the
 * last guess while paused. After each change both buttons are disabled and a posted Runnable
 * re-enables them 500 ms later, based on the turn state at that moment. The timer is blocked from
 * clicks for the same time. The instance is retained, so its TurnDriver outlives view recreation.
 * View fields are cleared in onDestroyView and rebuilt in onCreateView, and the screen orientation
 * stays locked while play is running.
 */
package com.galtelio.hatgame.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.activity.GamePlay;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstTurnDriver;
import com.galtelio.hatgame.logic.TurnDriver;

public final class CallerTurn extends Turn
{
    private TextView nameField;
    private View guessed;
    private Button pass;
    protected TurnDriver state;
    /**
     * Milliseconds used for both the button delay and the timer click delay.
     */
    private static final int buttonDisableTime = 500;

    protected ConstTurnDriver getTurn() { return state; }
    /**
     * The number of TurnState constants, which is one more than the highest ordinal among them.
     */
    protected int getReadyLevel() { return ConstGameMachine.TurnState.values().length; }

    /**
     * Runs when the delay ends and re-reads the state then, so buttons stay disabled if the turn
     * was paused or finished in the meantime. Pass also needs canPass().
     */
    private final Runnable buttonEnabler = new Runnable() {
        public void run() {
            boolean isPlay = state.getState() == ConstGameMachine.TurnState.play;
            pass.setEnabled(isPlay && state.canPass());
            guessed.setEnabled(isPlay);
        }
    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_caller_turn, container, false);
        nameField = (TextView) result.findViewById(R.id.Turn_field_name);
        assert nameField != null;

        final View time = result.findViewById(R.id.Turn_timer);
        time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The timer becomes clickable again only when playPauseEnabler runs, so a quick
                // double tap cannot start and then at once pause the turn.
                time.setClickable(false);
                time.postDelayed(playPauseEnabler, buttonDisableTime);
                startOrPause();
            }
        });

        guessed = result.findViewById(R.id.Turn_button_guessed);
        guessed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                assert nameField != null;
                assert state != null;
                // Null means no names are left, so the timer view is shown as finished instead of
                // showing a new name.
                String nextName = state.guessName();
                if (nextName != null) {
                    nameField.setText(nextName);
                    updateButtons();
                } else {
                    updatePlayPauseButton(ConstGameMachine.TurnState.finished);
                }
            }
        });
        pass = (Button) result.findViewById(R.id.Turn_button_pass);
        pass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                assert nameField != null;
                assert state != null;
                // When pass yields no name, the screen is left as it is.
                String nextName = state.pass();
                if (nextName != null) {
                    nameField.setText(nextName);
                    updateButtons();
                }
            }
        });

        View undoButton = result.findViewById(R.id.undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Undo is visible only after a pause that had a previous guess. Undoing hides it
                // and its label again and returns to the paused text.
                state.undoGuessName();
                v.setVisibility(View.GONE);
                View lastNameLabel = getView().findViewById(R.id.Turn_last_guessed);
                lastNameLabel.setVisibility(View.GONE);
                nameField.setText(R.string.Turn_paused);
            }
        });
        // Retaining the instance keeps state across recreation. setTurn asserts that state is
        // still null, so a turn is set only once per instance.
        setRetainInstance(true);
        return result;
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        // The retained instance outlives its views, so references to them are dropped here.
        nameField = null;
        guessed = null;
        pass = null;
    }

    @Override public void onStart()
    {
        super.onStart();
        updatePlayPauseButton(state.getState());
    }

    @Override public void onPause()
    {
        pause();
        // Pending delayed Runnables are removed so they do not touch the views after the fragment
        // leaves the screen.
        timeField.removeCallbacks(playPauseEnabler);
        guessed.removeCallbacks(buttonEnabler);
        super.onPause();
    }

    @Override public void onResume()
    {
        // onPause may have removed a pending playPauseEnabler, which would leave the timer
        // unclickable, so clicks are re-enabled here.
        timeField.setClickable(true);
        super.onResume();
    }

    @Override public void onTurnPlay()
    {
        super.onTurnPlay();
        updateButtons();
        ((GamePlay) getActivity()).lockOrientation();
    }

    @Override public void onTurnPause(long msRemaining)
    {
        super.onTurnPause(msRemaining);
        pass.setText(R.string.pass);
        updateButtons();
        ((GamePlay) getActivity()).unlockOrientation();
    }

    @Override public void onTurnFinish()
    {
        super.onTurnFinish();
        nameField.setText("");
        updateButtons();
        ((GamePlay) getActivity()).unlockOrientation();
    }

    @Override public void setTurn(ConstTurnDriver state) {
        // The turn must be a TurnDriver, since this fragment changes it. Buttons are refreshed
        // only when the view exists, which a non-null pass shows.
        TurnDriver turn = (TurnDriver) state;
        assert this.state == null;
        handleNewTurn(turn);
        this.state = turn;
        if (pass != null) {
            updateButtons();
        }
    }

    /**
     * Example: a guess at time 0 disables both buttons, and at 500 ms they are re-enabled if the
     * turn is still in play. Pass is enabled only if canPass() also holds then. Its label shows
     * the passed name when there is one, otherwise the plain pass text.
     */
    private void updateButtons() {
        boolean isPlay = state.getState() == ConstGameMachine.TurnState.play;
        // An earlier pending enabler is removed, so each call restarts one full 500 ms window
        // instead of letting an older one fire early.
        guessed.removeCallbacks(buttonEnabler);
        pass.setEnabled(false);
        guessed.setEnabled(false);
        guessed.postDelayed(buttonEnabler, buttonDisableTime);
        if (isPlay && state.canPass()) {
            String passedName = state.getPassedName();
            if (passedName != null) {
                pass.setText(passedName);
            } else {
                pass.setText(R.string.pass);
            }
        } else {
            pass.setText(R.string.pass);
        }
    }

    private void pause()
    {
        // Acts only during play. If a name was guessed before, it is shown with its label and undo
        // button, otherwise the paused text.
        if (state != null && state.getState() == ConstGameMachine.TurnState.play) {
            state.pause();
            String prevName = state.getPreviousGuessedName();
            if (prevName != null) {
                View lastNameLabel = getView().findViewById(R.id.Turn_last_guessed);
                lastNameLabel.setVisibility(View.VISIBLE);
                View undoButton = getView().findViewById(R.id.undo);
                undoButton.setVisibility(View.VISIBLE);
                nameField.setText(prevName);
            } else {
                nameField.setText(R.string.Turn_paused);
            }
        }
    }

    private final Runnable playPauseEnabler = new Runnable() {
        public void run() {
            timeField.setClickable(true);
        }
    };

    private void startOrPause() {
        if (state != null) {
            ConstGameMachine.TurnState current = state.getState();
            // From pause or ready the turn starts and its first name is shown. In any other state
            // pause() is called, which does nothing unless the turn is in play.
            if (current == ConstGameMachine.TurnState.pause ||
                current == ConstGameMachine.TurnState.ready)
            {
                View lastNameLabel = getView().findViewById(R.id.Turn_last_guessed);
                lastNameLabel.setVisibility(View.GONE);
                View undoButton = getView().findViewById(R.id.undo);
                undoButton.setVisibility(View.GONE);
                nameField.setText(state.startTurn());
            } else {
                pause();
            }
            // A turn that sends no play or pause callbacks (the tutorial's) still gets its buttons.
            updateButtons();
        }
    }
}
