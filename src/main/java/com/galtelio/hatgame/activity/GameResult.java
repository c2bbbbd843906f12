/*
 * Shows the end-of-game results and starts a new game from the start button. When the layout has a
 * pager, the results are three swipeable pages (final scores, player stats, name stats) mirrored
 * by action bar tabs. The pager and the tabs update each other, and the isChangingTab flag stops
 * each listener from echoing the change back. The start button is enabled one second after each
 * resume, and the pending enable is dropped on pause. A new game abandons the current one,
 * installs a fresh SharedGameMachine and dispatches it, calling shareSyncable first under the
 * network lock when a network exists.
 */
package com.galtelio.hatgame.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ScrollView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.fragment.FinalScore;
import com.galtelio.hatgame.fragment.NameStats;
import com.galtelio.hatgame.fragment.PlayerStats;
import com.galtelio.hatgame.network.SharedGameMachine;

public final class GameResult extends GameActivity
        implements ActionBar.TabListener {
    /**
     * The delayed enable for the start button, kept so onPause can remove it before it fires.
     */
    private Runnable enabler;
    /**
     * True while one side of the pager/tab pair is updating the other, so the callback it triggers
     * does nothing.
     */
    private boolean isChangingTab = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_result);
        // This instance only supplies the tab count and titles. The pager is given its own Adapter
        // instance.
        final Adapter adapter = new Adapter();

        final ActionBar bar = getSupportActionBar();
        bar.setSubtitle(R.string.GameResult_subtitle);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // A layout without a pager gets neither the adapter nor the tabs.
        if (pager != null) {
            pager.setAdapter(new Adapter());
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The flag is set before selecting the tab so the resulting onTabSelected is
                    // ignored. The finally block clears it even if the call throws.
                    if (!isChangingTab) try {
                        isChangingTab = true;
                        getSupportActionBar().setSelectedNavigationItem(position);
                    } finally {
                        isChangingTab = false;
                    }
                }
            });

            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            for (int i = 0; i < adapter.getCount(); i++) {
                bar.addTab(bar.newTab()
                        .setText(adapter.getPageTitle(i))
                        .setTabListener(this)
                );
            }
        }
    }

    @Override
    protected void onResume() {
        final View button = findViewById(R.id.start);
        // A new runnable each resume, posted with a 1000 ms delay, enables the start button.
        enabler = new Runnable() {
            @Override
            public void run() {
                button.setEnabled(true);
            }
        };
        button.postDelayed(enabler, 1000);

        super.onResume();
    }

    @Override
    protected void onPause() {
        final View button = findViewById(R.id.start);
        // Removing the pending runnable stops the button from being enabled while the activity is
        // paused.
        if (enabler != null)
            button.removeCallbacks(enabler);

        super.onPause();
    }

    /**
     * The current game is abandoned first. Without a network, the fresh machine is set and
     * dispatched directly. With one, the same steps run under the network lock, and shareSyncable
     * is called between setting and dispatching.
     */
    public void clickNewGame(View v) {
        abandon();
        if (network == null) {
            setMachine(new SharedGameMachine(getResources()), Source.fresh);
            Dispatcher.dispatchMachine(this);
        } else {
            network.withLock(new Runnable() {
                @Override
                public void run() {
                    setMachine(new SharedGameMachine(getResources()), Source.fresh);
                    network.shareSyncable();

                    Dispatcher.dispatchMachine(GameResult.this);
                }
            });
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Mirrors the pager listener: the flag makes the pager's onPageSelected, raised by
        // setCurrentItem, skip re-selecting the tab.
        if (!isChangingTab) try {
            isChangingTab = true;
            final ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setCurrentItem(tab.getPosition(), true);
        } finally {
            isChangingTab = false;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tapping the current tab scrolls the view with id scroll back to the top, if the layout
        // has one.
        final ScrollView scroller = (ScrollView) findViewById(R.id.scroll);
        if (scroller != null)
            scroller.fullScroll(ScrollView.FOCUS_UP);
    }


    /**
     * Three fixed pages. Each fragment is created with setRetainInstance(true) and given the
     * current machine.
     */
    private class Adapter extends FragmentPagerAdapter {
        public Adapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            final SherlockFragment fragment;

            switch (position) {
                case 0: {
                    final FinalScore score = new FinalScore();
                    fragment = score;
                    score.setRetainInstance(true);
                    score.setGame(getMachine());
                    break;
                }
                case 1: {
                    final PlayerStats stats = new PlayerStats();
                    fragment = stats;
                    stats.setRetainInstance(true);
                    stats.setGame(getMachine());
                    break;
                }
                case 2: {
                    final NameStats stats = new NameStats();
                    fragment = stats;
                    stats.setRetainInstance(true);
                    stats.setGame(getMachine());
                    break;
                }
                default:
                    // Positions outside 0 to 2 throw.
                    throw new IndexOutOfBoundsException();
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence text;
            // Titles follow the same order as getItem, so tab i and page i match.
            switch (position) {
                case 0:
                    text = getResources().getText(R.string.Scores_title);
                    break;
                case 1:
                    text = getResources().getText(R.string.PlayerStats_title);
                    break;
                case 2:
                    text = getResources().getText(R.string.NameStats_title);
                    break;
                default:
                    throw new IndexOutOfBoundsException();
            }
            return text;
        }
    }
}
