/*
 * Inflates the how-to-play layout and fills its text view with the how_to_play string resource.
 * Html.fromHtml parses that string, so markup in it shows as styled text.
 */
package com.galtelio.hatgame.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galtelio.hatgame.R;

public final class HowToPlay extends SherlockFragment {
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View result = inflater.inflate(R.layout.fragment_how_to_play, container, false);
		final TextView v = (TextView) result.findViewById(R.id.help_view);
		final String html = getResources().getString(R.string.how_to_play);
		v.setText(Html.fromHtml(html));
		return result;
	}
}
