package com.galtelio.hatgame.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.fragment.CallerTurn;
import com.galtelio.hatgame.fragment.Turn;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.Player;

/**
 * The presenter unit of the tutorial. It's primary operation is to compose all the sub-units of the
 * tutorial together.
 */
public final class TutorialActivity extends SherlockFragmentActivity {
	/** The {@link FakeTurn} object interacting with the user during the tutorial */
	private FakeTurn machine;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On a fresh start the player comes from the intent extra keyed by Player's simple name.
		if (savedInstanceState == null) {
			final Intent intent = getIntent();
			final ConstPlayer player = (ConstPlayer) intent.getSerializableExtra(Player.class
				  .getSimpleName());

			machine = new FakeTurn(player, getResources());

		} else {
			// The key matches the one written in onSaveInstanceState.
			machine = (FakeTurn) savedInstanceState.getSerializable(FakeTurn.class.getSimpleName());
			// resources is transient, so it is null after deserialization and must be set before
			// any getString call.
			machine.resources = getResources();
		}

		// The fragments are looked up by tag on every creation, so the layout must declare them
		// under these tags. Both links are rebound each time.
		final CallerTurn turn = (CallerTurn) getSupportFragmentManager().findFragmentByTag(
			  Turn.class.getSimpleName());
		turn.setTurn(machine);

		// text is transient too, so it is rebound here after a restore.
		machine.text =
			  (TutorialText) getSupportFragmentManager().findFragmentByTag(
				    TutorialText.class.getSimpleName());
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(FakeTurn.class.getSimpleName(), machine);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				finish();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/** Called when the user wants to end the demonstration of the tutorial */
	@SuppressWarnings("unused")
	public void onEndTutorial(final View v) {
		finish();
	}
}
