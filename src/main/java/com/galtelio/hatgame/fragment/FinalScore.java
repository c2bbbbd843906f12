/*
 * Builds the final score screen from its layout, hiding the upgrade view in the full version and
 * showing it otherwise, then passes the view to the inherited initViews before returning it.
 */
package com.galtelio.hatgame.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.activity.GameActivity;

public class FinalScore extends Scores {
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_final_score, container, false);

		//set upgrade view based on version
		final View upgrade = result.findViewById(R.id.upgrade);
		upgrade.setVisibility(GameActivity.isFullVersion(getActivity().getApplicationContext())
			? View.GONE : View.VISIBLE);

		initViews(result);
		return result;
	}
}
