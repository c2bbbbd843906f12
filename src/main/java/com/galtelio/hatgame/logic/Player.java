package com.galtelio.hatgame.logic;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a single player.
 */
public final class Player extends ConstPlayer implements Serializable {
	/**
	 * Instantiates a "blank" player. Used in the GUI code for players that are in the setup stage.
	 */
	public Player(int teamIndex, ConstTeam team) {
		this.team = team;
		this.data = new RawPlayer(teamIndex);
	}
	
	/**
	 * Instantiates a player according to a "raw" description of that player. Typically used for 
	 * GUI players who have passed enough validity checks to be added to the game.
	 */
	public Player(GameMachine machine, RawPlayer imported) throws BadNameExn {
		// Copy the raw data's important fields
		data = new RawPlayer(imported);
		
		// The team is looked up by the index stored in the raw data.
		team = machine.getTeam(data.team);
		
		// The names come as strings.
		for (String n : data.names)
			names.add(new Name(this, n));
	}
	
	
	
	void setName(String newName) throws BadNameExn {
		assert newName != null;
		
		// Only the empty string is rejected here. Normalization is left to callers such as
		// renamePlayer.
		if (newName.equals(""))
			throw new BadNameExn();
		
		data.setName(newName);
	}
	
	/**
	 * Changes which team the player is on.
	 */
	void setTeam(int teamIndex, Team team) {
		data.team = teamIndex;
		this.team = team;
	}
	
	public void setNoob(boolean noob) {
		data.setNoob(noob);
	}
	
	/**
	 * Returns the player's internal list of names; changes to it affect the player.
	 */
	public List<Name> getNames() {
		return names;
	}
	
	@Override
	public PlayerStats getStats() {
		return stats;
	}
	
	public void setStats(ConstPlayerStats stats) {
		// Read-only stats are copied into a PlayerStats, so TurnMachine's cast of getStats()
		// always holds.
		if (stats instanceof PlayerStats)
			this.stats = (PlayerStats)stats;
		else
			this.stats = new PlayerStats(stats);
	}
	
	public final class BadNameExn extends Exception {
		private BadNameExn() {}
	}
}
