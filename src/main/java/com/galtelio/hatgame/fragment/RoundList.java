package com.galtelio.hatgame.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;

/**
 * @brief Rounds of the game and current round display
 * 
 * Shows the current round of the game.<br>
 * <br>
 * This class supports two layouts. If the layout has a text switcher, the
 * name of the current round is shown in it. Otherwise the layout lists the
 * round descriptions, enables the current one and marks it with an arrow.
 * 
 * @remark The round arrow is a view named R.id.marker that is aligned to the
 * top of the current round's description
 */
public final class RoundList extends SherlockFragment
	implements ConstGameMachine.TransitListener {
	
	private ConstGameMachine machine;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getView() still returns null inside onCreateView, so the new view is passed to updateGUI
		// directly.
		View result = inflater.inflate(R.layout.fragment_round_list, container, false);
		// If no game is set yet, the view stays empty until setGame registers and renders it.
		if (machine != null) {
			machine.addTransitListener(this);
			updateGUI(machine.getRound(), result);
		}
		return result;
	}
	
	@Override
	public void onDestroyView() {
		if (machine != null) {
			machine.removeTransitListener(this);
		}
		super.onDestroyView();
	}
	
	/**
	 * Sets the game whose rounds are displayed
	 * @param game the game to follow
	 */
	public void setGame(ConstGameMachine game) {
		if (machine != null) {
			machine.removeTransitListener(this);
		}
		machine = game;
		// Without a view, the game is only stored. onCreateView registers the listener and renders
		// later, so updateGUI always has a root.
		if (getView() != null) {
			game.addTransitListener(this);
			updateGUI(game.getRound(), null);
		}
	}
	
	/**
	 * Renders the given round
	 * @param round the round to show
	 * @param root the fragment's view, or null to use getView()
	 */
	private void updateGUI(ConstGameMachine.GameState round, View root) {
		if (root == null)
			root = getView();
		assert (root != null);
		TextSwitcher switcher = (TextSwitcher) root.findViewById(R.id.switcher);
		if (switcher != null) {
			int res= 0;		//indicates no string was selected by the switch statement
			switch (round) {
			case describe:
				res = R.string.round_describe;
				break;
			case one_word:
				res = R.string.round_one_word;
				break;
			case mime:
				res = R.string.round_mime;
				break;
			default:
				break;
			}
			// A round with no name of its own falls to the default branch and clears the switcher.
			if (res != 0)
				switcher.setText(getResources().getText(res));
			else
				switcher.setText("");
		}
		else {
			//layout listing all round descriptions
			View descDescribe = root.findViewById(R.id.description_describe);
			View descOneWord = root.findViewById(R.id.description_one_word);
			View descMime = root.findViewById(R.id.description_mime);
			View thisDesc = null;
			switch (round) {
			case describe: 
				thisDesc = descDescribe;
				break;
			case one_word:
				thisDesc = descOneWord;
				break;
			case mime:
				thisDesc = descMime;
				break;
			default:
				break;
			}
			// Exactly one description is enabled, or none when the round is not one of the three.
			descDescribe.setEnabled(round == ConstGameMachine.GameState.describe);
			descOneWord.setEnabled(round == ConstGameMachine.GameState.one_word);
			descMime.setEnabled(round == ConstGameMachine.GameState.mime);
			View marker = root.findViewById(R.id.marker);
			// With no description to point at, the arrow is hidden so it does not stay beside the
			// previous round.
			if (thisDesc == null) {
				marker.setVisibility(View.INVISIBLE);
			}
			else {
				marker.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams) marker.getLayoutParams();
				
			    // A later call replaces the ALIGN_TOP anchor, so the arrow moves instead of
			    // gathering rules.
			    layout.addRule(RelativeLayout.ALIGN_TOP, thisDesc.getId());
				// Assigning the params again requests a new layout so the moved arrow is drawn in
				// place.
				marker.setLayoutParams(layout);
				marker.invalidate();
			}
		}
	}

	@Override
	public void onRoundFinish(ConstGameMachine.ConstRoundMachine prev, ConstGameMachine.GameState next) {
		updateGUI(next, null);
	}

	@Override
	public void onGameStart(ConstPlayer first) {}

	@Override
	public void onTurnReady(ConstGameMachine.ConstRoundMachine.ConstTurnMachine tm) {}

	@Override
	public void onTurnFinish(ConstGameMachine.ConstRoundMachine.ConstTurnMachine prev, ConstPlayer next) {}

	@Override
	public void onGameOver(ConstGameMachine gm) {
		// The final state is shown as reported by the game.
		updateGUI(gm.getRound(), null);
	}

	@Override
	public void onPlayerListChanged() {}

}
