/*
 * Lets the user enter one player's name, a noob flag, a team and the names that player puts into
 * the hat, then saves them to the game model. The caller must call setGameState and setPlayer
 * before the fragment starts, because onStart reads both the model and editedPlayer. setEditTexts
 * builds one editor per name the model says the player still owes. The Next and Done buttons both
 * go through saveChanges, which writes everything under the model's lock. On success it either
 * resets the screen for a fresh player through nextPlayer or leaves by popping the back stack.
 * Model errors are shown as a popup anchored at the player name field, or as a toast.
 */
package com.galtelio.hatgame.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galtelio.ClearableEditText;
import com.galtelio.dontpanic.PopupError;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.WrongRoundExn;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.GameMachine;
import com.galtelio.hatgame.logic.Player;

/**
 * UI element exposing text fields to enter names and set the team.
 */
public final class NameEntry extends SherlockFragment {

    /**
     * One editor per name still owed, rebuilt by setEditTexts; each editor's view id is its index,
     * so id 0 is always the first name field.
     */
    private ClearableEditText[] nameFields;
    private Spinner teamField;
    /**
     * Model supplied by setGameState; onCreateView's restore path and onStart both dereference it.
     */
    private ConstGameMachine state;
    /**
     * Error popup now on screen, or null; its dismiss listener and onPause both reset it to null.
     */
    private PopupError popup;
    private Button nextPlayerButton;
    private Button doneButton;
    private ClearableEditText playerNameField;
    
    // Data waiting for saving
    private ConstPlayer editedPlayer;
    
    // Restored from instance state
    private boolean restored = false;
    /**
     * Set when a save fails because of the player name, and cleared again in onResume.
     */
    private boolean isCorrectingPlayerName = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the remove-player item appears.
        setHasOptionsMenu(true);
        View result = inflater.inflate(R.layout.fragment_name_entry, container, false);

        // Add event handlers
        nextPlayerButton = (Button)result.findViewById(R.id.NameEntry_next);
        nextPlayerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                saveChanges(ThenWhat.newPlayer);
            }
        });
        doneButton = (Button)result.findViewById(R.id.NameEntry_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                saveChanges(ThenWhat.finish);
            }
        });
        
        // Find fields
        playerNameField = (ClearableEditText)result.findViewById(R.id.player_name);
        assert playerNameField != null;
        // Re-evaluates the Next button on every edit, so it is enabled only while the player name
        // is non-empty.
        playerNameField.addTextChangedListener(new TextChangedEnabler());

        teamField = (Spinner) result.findViewById(R.id.team_name);
        teamField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, final int position, long id) {
                // The team choice goes straight into the model under its lock; the spinner
                // position is passed to getTeam, and onStart selects position getTeam().getID(),
                // so positions and team IDs are treated as the same numbers.
                state.withLock(new ConstGameMachine.Receiver() {

                    @Override
                    public void run(GameMachine gm) {
                        gm.changePlayerTeam(editedPlayer, gm.getTeam(position));                    
                    }
                    
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
            
        });

        CheckBox box = (CheckBox)result.findViewById(R.id.NameEntry_noob);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHint(isChecked);
            }
        });

        // Restore data
        if (savedInstanceState != null) {
            // Cast to Player because saveChanges later casts editedPlayer to Player to modify it.
            editedPlayer = (Player) savedInstanceState.getSerializable("editedPlayer");
            setEditTexts(result);

            // Tells onStart not to rebuild the fields and overwrite them with the player's stored
            // values.
            restored = true;
        }
        return result;
    }
    
    @Override
    public void onDestroyView() {
        // Allow views to be GCed immediately
        nextPlayerButton = null;
        doneButton = null;
        playerNameField = null;
        nameFields = null;
        teamField = null;
        
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // The adapter is set on every start, and the selection uses the team ID as the spinner
        // position.
        teamField.setAdapter(state.getTeamsAdapter());
        teamField.setSelection(editedPlayer.getTeam().getID());

        // Passing null makes updateButtonState read the current text of the name field.
        updateButtonState(null);

        // The fields are built once per view, so a start after onStop keeps what was typed.
        if (!restored && nameFields == null) {
            // Builds the fields for the player's owed names, then copies the stored name and noob
            // flag into the form.
            setEditTexts(getView());
            playerNameField.setText(editedPlayer.getName());
            ((CheckBox) getView().findViewById(R.id.NameEntry_noob)).setChecked(editedPlayer.isNoob());
        }
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (isCorrectingPlayerName) {
            isCorrectingPlayerName = false;
        }
    }
    
    @Override
    public void onPause() {
        // The popup is dismissed and dropped before pausing, so a later showError does not try to
        // dismiss it again.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Uses the same key that onCreateView reads back.
        out.putSerializable("editedPlayer", editedPlayer);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.name_entry, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Removing the player and leaving the screen run inside the same locked block, so the
        // model change comes before the back stack pop.
        if (item.getItemId() == R.id.remove_player) {
            state.withLock(new ConstGameMachine.Receiver() {
                @Override
                public void run(GameMachine gm) {
                    gm.removePlayer(editedPlayer);
                    FragmentActivity fa = getActivity();
                    fa.getSupportFragmentManager().popBackStack();
                }
            });
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    private void showError(CharSequence message, View anchor) {
        // Dismiss previous popup
        if (popup != null) {
            popup.dismiss();
        }
        popup = PopupError.make(getView(), message, anchor);
        // Clearing the field on dismiss keeps showError and onPause from touching a popup that is
        // already gone.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup = null;
            }
        });

        popup.show();
    }

    private String[] getNames() {
        // One string per field, in field order; a field left empty gives an empty string.
        String[] names = new String[nameFields.length];
        for (int i = 0; i < nameFields.length; i++) {
            names[i] = nameFields[i].getText().toString();
        }

        return names;
    }

    /**
     * TargetApi covers setNextFocusForwardId, which older platforms lack; the NoSuchMethodError
     * catch below handles those.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setEditTexts(View root) {
        // For example, a player who owes 3 names gets 3 fields whose hints are built from the
        // arguments (1, 3), (2, 3) and (3, 3).
        int numNames = state.getNamesLeftFor(editedPlayer);
        
        // Show requirements hint
        TextView enter_names_hint = (TextView) root.findViewById(R.id.NameEntry_enter_names);
        // When the count is 0 a different prompt is shown and the loop below creates no fields.
        if (numNames == 0) {
            enter_names_hint.setText(R.string.NameEntry_no_more_names);
        } else {
            enter_names_hint.setText(R.string.NameEntry_enter_names);
        }

        // Add name entry text fields
        LinearLayout layout = (LinearLayout) root.findViewById(R.id.names);
        // Old fields are removed first so that rebuilding for a new player does not stack new
        // editors under the old ones.
        if (nameFields != null) {
            layout.removeAllViews();
            nameFields = null;
        }
        nameFields = new ClearableEditText[numNames];
        for (int i = 0; i < nameFields.length; i++) {
            nameFields[i] = new ClearableEditText(getActivity());
            // Index-based ids let the focus calls below point at the first name field with id 0.
            nameFields[i].setId(i);
            String hint = getResources().getString(R.string.NameEntry_name_n_of_k, i + 1, numNames);
            nameFields[i].setHint(hint);
            layout.addView(nameFields[i]);
        }

        // Move focus from the player name field to the first name field.
        try {
            playerNameField.setNextFocusForwardId(0);
        } catch (NoSuchMethodError ex) {
            // Do nothing
        }
        // This focus-down setting is applied on every platform, even where the forward-focus call
        // was skipped.
        playerNameField.setNextFocusDownId(0);
    }

    private void updateHint(boolean show) {
        View hintField = getView().findViewById(R.id.hint);
        // The hint is shown only when the box is checked and the player still owes at least one
        // name.
        show = show && (state.getNamesLeftFor(editedPlayer) != 0);
        hintField.setVisibility( show ? View.VISIBLE : View.GONE );
    }
    
    /**
     * Enables or disables the "Next" button depending on the
     * player name text length.
     * 
     * @param s
     *              The text field's contents or {@code null} to get them.
     */
    private void updateButtonState(CharSequence s) {
        // playerNameField is null between onDestroyView and the next onCreateView, and then
        // nothing is updated.
        if (playerNameField != null) {
            s = (s != null) ? s : playerNameField.getText();
            // Only the Next button depends on the name; Done stays enabled so the screen can
            // always be left.
            boolean enabled = s.length() != 0;
            nextPlayerButton.setEnabled(enabled);
        }
    }

    public void setGameState(ConstGameMachine machine) {
        state = machine;
    }
    
    public void setPlayer(ConstPlayer p) {
        // Meant to be called once per fragment; later players come from nextPlayer.
        assert editedPlayer == null;
        this.editedPlayer = p;
    }
    
    /**
     * Prepares this view for a new player.
     */
    public void nextPlayer() {
        // Clear fields
        playerNameField.clear();
        // Clears the previous player's names before setEditTexts rebuilds the list for the new
        // player.
        for (ClearableEditText field : nameFields) {
            field.clear();
        }
        CheckBox noobField = (CheckBox) getView().findViewById(R.id.NameEntry_noob);
        noobField.setChecked(false);
        
        // The model creates the next player, and the spinner then shows that player's team.
        editedPlayer = state.newPlayer();
        teamField.setSelection(editedPlayer.getTeam().getID());
        
        playerNameField.requestFocus();
        // Rebuilds the name fields because the new player may owe a different number of names.
        setEditTexts(getView());
        
        // Scroll to the top
        ScrollView scroller = (ScrollView) getView().findViewById(R.id.scroller);
        if (scroller != null) {
        	scroller.scrollTo(0, 0);
        }
    }
    
    private void saveChanges(final ThenWhat next) {
        // Save player name
        final CharSequence playerName = playerNameField.getText();
        // With a blank name, Next does nothing and Done hides the keyboard and leaves without
        // saving anything.
        if (playerName == null || playerName.length() == 0) {
            // Silently ignore illegal input with blank player name
            if (next == ThenWhat.finish) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                
                getActivity().getSupportFragmentManager().popBackStack();
            }
            return;
        }

        // Save noob checkbox
        CheckBox noobField = (CheckBox) getView().findViewById(R.id.NameEntry_noob);
        // Form values are read before taking the lock and captured as finals for the receiver.
        final boolean isNoob = noobField.isChecked();

        // Save names
        final String[] names = getNames();

        // Register the player with the model
        state.withLock(new ConstGameMachine.Receiver() {
            @Override
            public void run(GameMachine gm) {
                Player p = (Player) editedPlayer;
                p.setNoob(isNoob);
                try {
                    // Renaming, adding names and registering run in this order; an exception at
                    // any step skips the remaining steps and the navigation below.
                    gm.renamePlayer(p, playerName.toString());
                    gm.addNames(p, names);
                    
                    gm.addPlayer(p);
                    
                    // No exception happened
                    switch (next) {
                    case newPlayer:
                        nextPlayer();
                        break;
                    case finish:
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        
                        getActivity().getSupportFragmentManager().popBackStack();
                        break;
                    }
                } catch (GameMachine.DuplicateNameExn e) {
                    // A duplicate or bad name is reported at the name field so the user can
                    // correct it and press the button again.
                    String message = getResources().getString(R.string.NameEntry_duplicate_player);
                    isCorrectingPlayerName = true;
                    showError(message, playerNameField);
                } catch (GameMachine.TooManyNamesExn e) {
                    // Should never happen
                    Log.e(NameEntry.class.getSimpleName(), "Player managed to enter too many names");
                } catch (Player.BadNameExn e) {
                    String message = getResources().getString(R.string.NameEntry_bad_name);
                    isCorrectingPlayerName = true;
                    showError(message, playerNameField);
                } catch (WrongRoundExn e) {
                    // WrongRoundExn is only reported as a short toast, and the screen stays open.
                    Toast t = Toast.makeText(getActivity(), R.string.NameEntry_game_started, Toast.LENGTH_SHORT);
                    t.show();
                }

            }
        });
    }
    
    /**
     * What saveChanges does after a successful save: reset the form for another player, or leave
     * the screen.
     */
    private enum ThenWhat {
        newPlayer,
        finish
    }
    
    /**
     * Watches the player name field and passes each new text to updateButtonState.
     */
    private class TextChangedEnabler implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            updateButtonState(s);
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }
}
