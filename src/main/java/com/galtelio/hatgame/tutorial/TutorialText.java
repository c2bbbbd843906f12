package com.galtelio.hatgame.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.galtelio.hatgame.R;

/**
 * Displays the text the tutorial speaks to the user in order to explain how the player has to
 * interact with the turn, and how to understand what the system presents to him.
 */
public final class TutorialText extends SherlockFragment {
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
		  final Bundle savedInstanceState) {
		final View result = inflater.inflate(R.layout.fragment_tutorial, container, false);

		// The intro text is set only on first creation.
		if (savedInstanceState == null) {
			final TextSwitcher text = (TextSwitcher) result.findViewById(R.id.text);
			final CharSequence stepText =
				  getResources().getTextArray(R.array.TurnTutorial_text)[FakeTurn.TutorialStep.intro.ordinal()];
			text.setCurrentText(stepText);
		}

		return result;
	}

	/** Sets the text to be displayed in the given {@code step} without animation */
	public void setCurrentText(final FakeTurn.TutorialStep step) {
		// getView() is null outside the fragment's view lifetime, so callers must wait until
		// onCreateView has run.
		final TextSwitcher text = (TextSwitcher) getView().findViewById(R.id.text);
		// The array needs an entry for every TutorialStep in enum order; a shorter array throws
		// ArrayIndexOutOfBoundsException here.
		final CharSequence stepText =
			  getResources().getTextArray(R.array.TurnTutorial_text)[step.ordinal()];
		text.setCurrentText(stepText);
	}

	/** Sets the text to be displayed in the given {@code step} with animation for updating */
	public void setText(final FakeTurn.TutorialStep step) {
		final TextSwitcher text = (TextSwitcher) getView().findViewById(R.id.text);
		assert text != null;

		final CharSequence stepText =
			  getResources().getTextArray(R.array.TurnTutorial_text)[step.ordinal()];
		assert stepText != null;
		text.setText(stepText);
	}
}
