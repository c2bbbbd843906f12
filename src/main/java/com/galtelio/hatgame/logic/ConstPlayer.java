package com.galtelio.hatgame.logic;

import com.galtelio.Text;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A player's raw data, team, entered names and stats. The names list is sized for namesPerPlayer.
 */
public abstract class ConstPlayer implements Serializable {
	protected RawPlayer data;
	protected ConstTeam team;
	protected final List<Name> names = new ArrayList<Name>(ConstGameMachine.namesPerPlayer);
	protected PlayerStats stats = new PlayerStats();
	
	/**
	 * Given a player name, returns its normalized form
	 * @param name The player name
	 * @return The normalized name
	 */
	static public String normalizeName(String name) {
		return Text.normalize(name);
	}
	
	@Override
	public String toString() { return getName(); }
	
	/**
	 * Returns the player's name
	 */
	public String getName() {
		return data.getName();
	}

	/**
	 * Read from the raw data, not from the team object.
	 */
	public int getTeamIndex() {
		return data.team;
	}

	public Iterable<Name> names() {
		return names;
	}
	public ConstTeam getTeam() {
		return team;
	}
	public boolean isNoob() {
		return data.isNoob();
	}
	public int getTeamColour() { return team.getColour(); }
	public int getNumberOfNames() { return names.size(); }
	public ConstPlayerStats getStats() { return stats; }
}
