/*
 * Runs the two-team game setup screen, with a team name header and a drag-sortable player list for
 * each team. Each list ends in an add-player button. Clicks on team names, players and add buttons
 * go to the host activity through Owner. The game machine is supplied by setGame and read in
 * onStart, which binds a TeamAdapter to each list. While started, the fragment listens to the
 * machine. On player list changes it refreshes the adapters, header visibility, the prerequisites
 * message and the start button.
 */
package com.galtelio.hatgame.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.mobeta.android.dslv.DragSortListView;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.TeamAdapter;
import com.galtelio.hatgame.TeamNameView;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.ConstTeam;

public final class GameEdit extends SherlockFragment implements View.OnClickListener,
		ConstGameMachine.TransitListener {
	/**
	 * Implemented by the host activity to open the add, edit-player and edit-team screens.
	 * onAttach takes it only if the activity implements it; otherwise owner stays null.
	 */
	public interface Owner {
		void startAddPlayer(int team);
		void startEditPlayer(ConstPlayer player);
		void startEditTeam(ConstTeam team);
	};
	Owner owner;
	/**
	 * Set through setGame. It must be set before onStart, which reads its teams and registers this
	 * fragment as a listener.
	 */
	ConstGameMachine machine;
	/**
	 * Per-team views indexed by team number 0 and 1. They are created in onCreateView and cleared
	 * in onDestroyView.
	 */
	DragSortListView[] lists;
	Button[] addButtons;
	TeamNameView[] teams;
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View result = inflater.inflate(R.layout.fragment_game_edit, container, false);
		
		final View btButton = result.findViewById(R.id.add_device);
		// getDefaultAdapter returns null on devices without Bluetooth, so the add-device button is
		// hidden there.
		if(BluetoothAdapter.getDefaultAdapter() == null)
			btButton.setVisibility(View.GONE);

		teams = new TeamNameView[2];
		teams[0] = (TeamNameView)result.findViewById(R.id.GameSetup_team0);
		teams[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				owner.startEditTeam(machine.getTeam(0));
			}
		});
		teams[1] = (TeamNameView)result.findViewById(R.id.GameSetup_team1);
		teams[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				owner.startEditTeam(machine.getTeam(1));
			}
		});

		lists = new DragSortListView[2];
		lists[0] = (DragSortListView)result.findViewById(R.id.GameSetup_players0);
		lists[1] = (DragSortListView)result.findViewById(R.id.GameSetup_players1);
		
		//add buttons
		addButtons = new Button[2];
		for(int i = 0; i < 2; ++i) {
			addButtons[i] = new Button(result.getContext());
			addButtons[i].setText(R.string.add_player);
			addButtons[i].setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.add_person), null, null, null);
			// The Integer tag carries the team index, so the single shared onClick can tell which
			// team's button was pressed.
			addButtons[i].setTag(Integer.valueOf(i));
			addButtons[i].setOnClickListener(this);
			
			final FrameLayout fl = new FrameLayout(container.getContext());
			fl.addView(addButtons[i]);
			// As a footer, the add button sits after the last player row of each team's list.
			lists[i].addFooterView(fl);
			
			lists[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View v,
						final int position, final long id) {
					// The clicked list identifies the team, and position is the player's index
					// within it. For example, the third row of the second list edits
					// machine.getTeam(1).getPlayer(2).
					int i; 
					//determine which team is clicked
					for(i = 0; i < lists.length; ++i)
						if(lists[i] == parent)
							break;
					assert i != lists.length;
					//start edit activity
					owner.startEditPlayer(machine.getTeam(i).getPlayer(position));
				}
				
			});
		}
		
		return result;
	}

	@Override
	public void onAttach(final Activity activity) {
		if(activity instanceof Owner)
			owner = (Owner)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		owner = null;
		super.onDetach();
	}
	
	@Override
	public void onDestroyView() {
		// Drops the view references so they do not outlive the view; onCreateView rebuilds them.
		teams = null;
		lists = null;
		addButtons = null;
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		int idx = 0;
		// Teams fill slots 0 and 1 in the order machine.teams() yields them. Each TeamAdapter is
		// also the list's drop listener, so drag-and-drop reorders reach it.
		for(final ConstTeam t : machine.teams()) {
			teams[idx].setTeam(t);
			final TeamAdapter ta = new TeamAdapter(machine, t, TeamAdapter.Mode.edit);
			lists[idx].setAdapter(ta);
			lists[idx].setDropListener(ta);
			++idx;
		}
		// Registered here and removed in onStop, so onPlayerListChanged only runs while the
		// fragment is started and its views exist.
		machine.addTransitListener(this);
		updateHeaders();
		super.onStart();
	}
	
	@Override
	public void onStop() {
		machine.removeTransitListener(this);
		super.onStop();
	}

	@Override
	public void onClick(final View v) {
		final int teamIndex = (Integer)v.getTag();
		if((owner != null) && (machine != null))
			owner.startAddPlayer(teamIndex);
	}
	
	public void setGame(final ConstGameMachine machine) {
		this.machine = machine;
	}
	
	private void updateHeaders() {
		final View[] headers = new View[] {
				getView().findViewById(R.id.GameSetup_header0),
				getView().findViewById(R.id.GameSetup_header1)
			};
		
		// With no players at all, both headers are removed. Otherwise an empty team's header
		// becomes INVISIBLE and keeps its space. For example, 3 players all in team 0 shows header
		// 0 and hides header 1.
		if(machine.getNumberOfPlayers() == 0)
			for(int i = 0; i < 2; ++i)
				headers[i].setVisibility(View.GONE);
		else
			for(int i = 0; i < 2; ++i) {
				final boolean show = machine.getTeam(i).numberOfPlayers() != 0;
				headers[i].setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}

		final TextView prereqs = (TextView)getView().findViewById(R.id.GameEdit_prerequisites);
		final boolean needMorePlayers = machine.countEmptyTeams() != 0;
		final boolean needMoreNames = machine.countUnreadyPlayers() != 0;
		// The message is the prerequisites text followed by one or both reasons. With one empty
		// team and every name ready, only the players reason is appended.
		if(needMorePlayers || needMoreNames) {
			String notEnoughPlayers = getResources().getString(R.string.GameEdit_prereq_players);
			String notEnoughNames = getResources().getString(R.string.GameEdit_prereq_names);
			final StringBuilder buf = new StringBuilder(getResources()
					.getString(R.string.GameEdit_prerequisites));
			if(needMorePlayers)
				buf.append(notEnoughPlayers);
			if(needMoreNames)
				buf.append(notEnoughNames);
			prereqs.setText(buf);
			prereqs.setVisibility(View.VISIBLE);
		} else
			prereqs.setVisibility(View.GONE);
		
		//update the start button after a short delay
		final View startGame = getView().findViewById(R.id.start);
		// canGameStart is read when the Runnable runs 200 ms later, not at the time of this call.
		startGame.postDelayed(new Runnable() {
			@Override
			public void run() {
				startGame.setEnabled(machine.canGameStart());
			}
		}, 200);
	}

	/**
	 * Only player list changes affect this screen, so the game-flow callbacks do nothing.
	 */
	@Override
	public void onTurnReady(final ConstGameMachine.ConstRoundMachine.ConstTurnMachine turn) {
	}

	@Override
	public void onTurnFinish(final ConstGameMachine.ConstRoundMachine.ConstTurnMachine prev,
			final ConstPlayer nextPlayer) {
	}

	@Override
	public void onRoundFinish(final ConstGameMachine.ConstRoundMachine prev,
			final ConstGameMachine.GameState next) {
	}

	@Override
	public void onPlayerListChanged() {
		// The list's input adapter is the TeamAdapter set in onStart; any header/footer wrapper
		// around it is peeled back.
		for(final DragSortListView list : lists) {	
			ListAdapter adapter = list.getInputAdapter();
			//unpack header/footer adapter wrapper(s)
			while(adapter instanceof WrapperListAdapter)
				adapter = ((WrapperListAdapter)adapter).getWrappedAdapter();
			((TeamAdapter)adapter).notifyDataSetChanged();
		}
		updateHeaders();
	}

	@Override
	public void onGameStart(final ConstPlayer firstPlayer) {
	}
	
	@Override
	public void onGameOver(final ConstGameMachine gm) {
	}
}
