/*
 * Runs the game-setup screen, showing one fragment at a time in R.id.container and sharing one
 * game machine (getMachine()) among them. On first creation it adds GameEdit. The how-to-play and
 * name-entry screens replace whatever is shown and are pushed on the back stack, and team editing
 * opens as a dialog fragment. Changes to the machine run inside withLock receivers. Problems are
 * reported either as a modal AlertDialogFragment or as a popup anchored to the view at fault. A
 * back-stack listener shows the up arrow whenever the stack is not empty.
 */
package com.galtelio.hatgame.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtelio.dontpanic.PopupError;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.fragment.GameEdit;
import com.galtelio.hatgame.fragment.HowToPlay;
import com.galtelio.hatgame.fragment.NameEntry;
import com.galtelio.hatgame.fragment.TeamEdit;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.ConstTeam;
import com.galtelio.hatgame.logic.GameMachine;
import com.galtelio.hatgame.logic.Player;
import com.galtelio.hatgame.logic.Team;

public class GameSetup extends GameActivity
implements GameEdit.Owner, TeamEdit.Owner, FragmentManager.OnBackStackChangedListener
{
    /**
     * The popup now showing, or null. Its dismiss listener clears the field, so a non-null value
     * always means a popup is still on screen.
     */
    private PopupError popup;

    /**
     * Reports an error in a modal dialog. The message goes in the fragment's arguments under
     * "message", the key AlertDialogFragment reads, so the dialog can be rebuilt if the activity
     * is recreated.
     */
    private void showError(String message)
    {
        AlertDialogFragment dlg = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        dlg.setArguments(args);
        dlg.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Any earlier popup is dismissed before the new one is made, so at most one error popup shows
     * at a time.
     */
    private void showError(CharSequence message, View anchor)
    {
        if (popup != null) {
            popup.dismiss();
        }
        popup = PopupError.make(findViewById(R.id.container), message, anchor);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                popup = null;
            }
        });
        popup.show();
    }

    /**
     * Fragments are looked up by their simple class names, the same tags used when they were
     * added. On recreation the restored NameEntry and GameEdit are found this way and given the
     * machine again.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_setup);

        GameEdit ge;
        // The listener is registered on every creation, since the fragment manager outlives the
        // activity only through its saved state, not through its listeners.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState == null) {
            ge = new GameEdit();
            FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
            txn.add(R.id.container, ge, GameEdit.class.getSimpleName());
            txn.commit();
        } else {
            NameEntry ne = (NameEntry) getSupportFragmentManager().findFragmentByTag(NameEntry.class.getSimpleName());
            if (ne != null) {
                ne.setGameState(getMachine());
            }
            ge = (GameEdit) getSupportFragmentManager().findFragmentByTag(GameEdit.class.getSimpleName());
        }
        // On recreation ge is null if no GameEdit was restored under its tag.
        if (ge != null) {
            ge.setGame(getMachine());
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.activity_game_setup, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        if (item.getItemId() == R.id.menu_how_to_play) {
            // Tapping the item again while the guide is already showing adds no second copy.
            if (getSupportFragmentManager().findFragmentByTag(HowToPlay.class.getSimpleName()) == null) {
                final FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
                HowToPlay dialog = new HowToPlay();
                // The guide replaces the current screen and is pushed on the back stack, so Back
                // or up returns to the screen it covered.
                txn.replace(R.id.container, dialog, HowToPlay.class.getSimpleName());
                txn.addToBackStack(null);
                txn.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                txn.commit();
            }
            handled = true;
        } else if (item.getItemId() == R.id.share) {
            startActivity(getShareTrialIntent(getResources()));
            handled = true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up pops one screen. At the root onBackStackChanged hides the up arrow, so this runs
            // only when there is something to pop.
            getSupportFragmentManager().popBackStack();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * A new player is built from the team index and that team, then edited through the same path
     * as an existing player.
     */
    public void startAddPlayer(int teamIndex) {
        startEditPlayer(new Player(teamIndex, getMachine().getTeam(teamIndex)));
    }

    /**
     * The machine and player are handed to NameEntry directly, not through arguments. The slide-in
     * animation and back-stack entry let Back slide back to the previous screen.
     */
    public void startEditPlayer(ConstPlayer player) {
        NameEntry ne = new NameEntry();
        ne.setGameState(getMachine());
        ne.setPlayer(player);
        FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        txn.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
        txn.replace(R.id.container, ne, NameEntry.class.getSimpleName());
        txn.addToBackStack(null);
        txn.commit();
    }

    /**
     * The team travels serialized in the arguments. show() commits the transaction, which was put
     * on the back stack first, so Back dismisses the dialog and the up arrow appears while it is
     * open.
     */
    public void startEditTeam(ConstTeam t)
    {
        TeamEdit te = new TeamEdit();
        Bundle args = new Bundle();
        args.putSerializable(Team.class.getSimpleName(), t);
        te.setArguments(args);
        FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        txn.addToBackStack(null);
        te.show(txn, TeamEdit.class.getSimpleName());
    }

    /**
     * The name is read from the field before the lock is taken. The dialog closes only on a
     * successful rename. On a bad or duplicate name, a popup anchored to the name field explains
     * the problem and the dialog stays open for another try.
     */
    public void saveTeamChange(final Team team, final TextView nameField, final DialogFragment caller)
    {
        final String newName = nameField.getText().toString();
        getMachine().withLock(new ConstGameMachine.Receiver() {
            public void run(GameMachine gm) {
                try {
                    gm.renameTeam(team, newName);
                    caller.dismiss();
                } catch (Team.BadNameExn exn) {
                    String message = GameSetup.this.getResources().getString(R.string.TeamEdit_bad_name);
                    showError(message, nameField);
                } catch (GameMachine.DuplicateNameExn exn) {
                    String message = GameSetup.this.getResources().getString(R.string.TeamEdit_duplicate_team);
                    showError(message, nameField);
                }
            }
        });
    }

    /**
     * Under the lock, calls handleNoMorePlayers and then trySave. If handleNoMorePlayers throws
     * NotEnoughPlayersExn, trySave is not reached and the exception's message is shown in a modal
     * dialog.
     */
    public void clickStart(final View v)
    {
        getMachine().withLock(new ConstGameMachine.Receiver() {
            public void run(GameMachine gm) {
                try {
                    gm.handleNoMorePlayers();
                    trySave();
                } catch (GameMachine.NotEnoughPlayersExn e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    @Override public void onBackStackChanged()
    {
        // With no entries, GameEdit is the only screen, so the up arrow is hidden and the home
        // button disabled.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            this.getSupportActionBar().setHomeButtonEnabled(false);
        } else {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * A static nested class, so the framework can recreate it through its no-argument constructor.
     */
    public static class AlertDialogFragment extends DialogFragment
    {
        /**
         * An optional extra dismissal callback, which stays null unless a caller sets it.
         */
        DialogInterface.OnDismissListener theOnDismissListener;
        @Override public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getArguments().getString("message"))
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK closes through the fragment, so the fragment manager drops the
                        // fragment along with the dialog.
                        AlertDialogFragment.this.dismiss();
                    }
                });

            // Create the AlertDialog object and return it
            Dialog result = builder.create();
            return result;
        }

        @Override public void onDismiss(DialogInterface dialog)
        {
            super.onDismiss(dialog);
            // The base class's dismissal handling runs first, and then the optional listener is
            // called.
            if (theOnDismissListener != null) {
                theOnDismissListener.onDismiss(dialog);
            }
        }
    }

}
