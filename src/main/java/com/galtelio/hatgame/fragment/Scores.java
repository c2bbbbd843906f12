/*
 * Shows two teams' names and scores for one game and keeps the score text current while the
 * fragment is started. setGame must be called before onStart, which reads the machine.
 * onCreateView finds the views through initViews, onStart fills them in and registers as a score
 * listener, and onStop unregisters. onDestroyView drops the view arrays, so later score callbacks
 * are ignored.
 */
package com.galtelio.hatgame.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.TeamNameView;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstTeam;

import java.util.Iterator;

/**
 * The widget for displaying the scores of a game to the player
 */
public class Scores extends SherlockFragment implements ConstGameMachine.ScoreListener {
	ConstGameMachine machine;
	TeamNameView teams[];
	TextView scores[];
	
	@Override
	public void onScorePoint(int teamIndex, int newScore) {
		// scores is null before onCreateView and after onDestroyView. teamIndex must be 0 or 1, or
		// the array access throws.
		if (scores != null)
			scores[teamIndex].setText(String.valueOf(newScore));
	}

	@Override
	public void onLosePoint(int teamIndex, int newScore) {
		// A lost point shows the new total the same way as a scored one.
		onScorePoint(teamIndex, newScore);
	}
	
	/**
	 * Looks up the team name and score views in the given root view
	 */
	protected void initViews(View root) {
		teams = new TeamNameView[2];
		teams[0] = (TeamNameView) root.findViewById(R.id.Scores_field_team0);
		teams[1] = (TeamNameView) root.findViewById(R.id.Scores_field_team1);
		
		
		scores = new TextView[2];
		scores[0] = (TextView) root.findViewById(R.id.Scores_field_score0);
		scores[1] = (TextView) root.findViewById(R.id.Scores_field_score1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_scores, container, false);
		initViews(result);
		return result;
	}
	@Override
	public void onStart() {
		// Only the first two teams in iteration order are shown. With fewer than two teams, next()
		// throws NoSuchElementException.
		Iterator<ConstTeam> i = machine.teams().iterator();
		teams[0].setTeam(i.next());
		teams[1].setTeam(i.next());
		machine.addScoreListener(this);
		scores[0].setText(String.valueOf(machine.getScore(0)));
		scores[1].setText(String.valueOf(machine.getScore(1)));
		super.onStart();
	}
	@Override
	public void onStop() {
		// This undoes the registration made in onStart.
		machine.removeScoreListener(this);
		super.onStop();
	}
	@Override
	public void onDestroyView() {
		teams = null;
		scores = null;
		super.onDestroyView();
	}
	
	/**
	 * Sets the game to follow
	 * @param machine the game whose scores are shown
	 */
	public void setGame(ConstGameMachine machine) {
		this.machine = machine;
	}
}
