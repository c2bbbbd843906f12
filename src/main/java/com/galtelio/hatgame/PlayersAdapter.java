/*
 * List adapter that flattens all teams into one list, with each team row followed by the rows of
 * its players. Bit flags passed at construction choose the extras: team scores, per-player names
 * per minute, and a highlight on the current player. With score display on, it registers as a
 * score listener on the machine and redraws every row on each score change, reading scores back
 * from the machine rather than from the event. The highlighted player is taken from the round
 * machine at construction and later replaced through handleChangePlayer.
 */
package com.galtelio.hatgame;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.ConstTeam;

import java.util.NoSuchElementException;

public final class PlayersAdapter extends BaseAdapter implements ConstGameMachine.ScoreListener {
    /**
     * Flags combine by bitwise OR; for example, show_score | show_current is 3.
     */
    public static final int show_score = 0x1;
    public static final int show_current = 0x2;
    public static final int show_player_score = 0x4;

    private final ConstGameMachine machine;
    private final int displayFlags;
    private View[] teamViews;

    public PlayersAdapter(ConstGameMachine mach, int whatToShow) {
        this.machine = mach;
        this.displayFlags = whatToShow;

        if (showsScore())
            machine.addScoreListener(this);

        // Indexed by team ID, so IDs must lie between 0 and the number of teams minus one.
        teamViews = new View[machine.getNumberOfTeams()];

        if (showsCurrent())
            highlightedPlayer = getCurrentPlayer();
    }

    public int getCount() {
        return machine.getNumberOfPlayers() + machine.getNumberOfTeams();
    }

    /**
     * Walks the teams, subtracting each team's own row and its player rows. With team A of 2
     * players and team B of 1, position 3 passes A (3 to 2, then 2 to 0) and returns B, while
     * position 5 runs past the end and throws.
     */
    public Object getItem(int position) {
        for (ConstTeam team : machine.teams()) {
            if (position == 0)
                return team;
            position--;

            if (position < team.numberOfPlayers())
                return team.getPlayer(position);
            position -= team.numberOfPlayers();
        }
        throw new IndexOutOfBoundsException();
    }

    private boolean showsScore() {
        return (displayFlags & show_score) != 0;
    }

    private boolean showsCurrent() {
        return (displayFlags & show_current) != 0;
    }

    private boolean showsPlayerScore() {
        return (displayFlags & show_player_score) != 0;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is enabled, so rows cannot be clicked or selected.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Types 0 and 1 match getViewTypeCount, so ListView only hands back a convertView of the
        // same kind, and the casts in getView depend on that.
        Object item = getItem(position);
        final int viewType;
        if (item instanceof ConstTeam)
            viewType = 0;
        else if (item instanceof ConstPlayer)
            viewType = 1;
        else
            throw new IndexOutOfBoundsException();
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        final View result;
        if (item instanceof ConstTeam) {
            ConstTeam t = (ConstTeam) item;
            int teamId = t.getID();
            if (convertView != null)
                result = convertView;
            else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                result = inflater.inflate(R.layout.view_team_separator, null);
            }
            TeamNameView view = (TeamNameView) result.findViewById(R.id.team_name);
            view.setTeam(t);

            if (showsScore()) {
                TextView scoreField = (TextView) result.findViewById(R.id.score);
                scoreField.setVisibility(View.VISIBLE);
                // When scores are not shown, the field keeps the visibility the layout gives it.
                scoreField.setText(String.format("%d", machine.getScore(teamId)));
            }
            teamViews[teamId] = result;
        } else if (item instanceof ConstPlayer) {
            final ConstPlayer p = (ConstPlayer) item;
            if (convertView != null)
                result = convertView;
            else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                result = inflater.inflate(R.layout.view_player_name_number, null);
                result.setMinimumHeight(0);
            }
            PlayerNameView view = (PlayerNameView) result.findViewById(R.id.player_name);
            view.setPlayer(p);

            if (showsPlayerScore()) {
                TextView scoreField = (TextView) result.findViewById(R.id.score);
                scoreField.setVisibility(View.VISIBLE);
                float namesPerMinute = p.getStats().getNamesPerMinute();
                // When the rate is NaN, the field is emptied, as a recycled row may hold another rate.
                if (!Float.isNaN(namesPerMinute))
                    scoreField.setText(String.format("%.1f", namesPerMinute));
                else
                    scoreField.setText("");
            }

            if (showsCurrent()) {
                // Both branches set the background, so a recycled row never keeps a highlight from
                // another player.
                if (p.equals(highlightedPlayer))
                    highlightView(result);
                else
                    unhighlightView(result);
            }
        } else {
            throw new IndexOutOfBoundsException();
        }

        return result;
    }

    private ConstPlayer getCurrentPlayer() {
        ConstGameMachine.ConstRoundMachine round = machine.getRoundMachine();
        // With no round in progress, no player is highlighted.
        return round != null ? round.getCurrentPlayer() : null;
    }

    public void onScorePoint(int teamIndex, int newScore) {
        assert showsScore();
        // The arguments are not used, because getView reads every score from the machine again.
        notifyDataSetChanged();
    }

    public void onLosePoint(int teamIndex, int newScore) {
        onScorePoint(teamIndex, newScore);
    }

    public int getPositionOf(ConstPlayer player) {
        // A linear scan that calls getItem for each position, so the cost grows with the square of
        // the row count. A player not in any team throws NoSuchElementException.
        for (int i = 0, n = getCount();; ++i) {
            if (i == n)
                throw new NoSuchElementException();
            if (player.equals(getItem(i)))
                return i;
        }
    }

    private void unhighlightView(View v) {
        v.setBackgroundDrawable(null);
        v.invalidate();
    }

    private void highlightView(View v) {
        v.setBackgroundResource(R.color.list_item_activated);
        v.invalidate();
    }

    private ConstPlayer highlightedPlayer;

    public void handleChangePlayer(ConstPlayer player) {
        // Ignored unless show_current was set, in which case no redraw happens.
        if (showsCurrent()) {
            highlightedPlayer = player;
            notifyDataSetChanged();
        }
    }
}
