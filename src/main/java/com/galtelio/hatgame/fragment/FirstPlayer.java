/*
 * Shows the player who takes the first turn, together with that player's team in a list. The
 * player comes from the arguments Bundle. The fragment adds the next_player options menu. Choosing
 * the turn_help item asks the host GamePlay activity to show the tutorial, and any other item goes
 * to the superclass.
 */
package com.galtelio.hatgame.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galtelio.hatgame.PlayerNameView;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.TeamAdapter;
import com.galtelio.hatgame.activity.GamePlay;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.Player;

public final class FirstPlayer extends SherlockFragment {
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View result = inflater.inflate(R.layout.fragment_first_player, container, false);

		// The caller must store a ConstPlayer in the arguments under the key
		// Player.class.getSimpleName(), which is "Player".
		final ConstPlayer player = (ConstPlayer)getArguments()
				.getSerializable(Player.class.getSimpleName());

		final PlayerNameView field = (PlayerNameView)result.findViewById(R.id.player_name);
		field.setPlayer(player);
		
		final ListView playerList = (ListView)result.findViewById(R.id.player_list);
		playerList.setAdapter(new TeamAdapter(player.getTeam()));

		// Without this call, onCreateOptionsMenu is never invoked and the turn_help item never
		// appears.
		setHasOptionsMenu(true);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean handled;
		if(item.getItemId() == R.id.turn_help) {
			// The cast requires the hosting activity to be a GamePlay.
			GamePlay act = (GamePlay)getActivity();
			act.showTutorial();
			handled = true;
		} else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.next_player, menu);
	}
}
