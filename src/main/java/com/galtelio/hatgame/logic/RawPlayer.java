/*
 * Serializable raw description of a player: its name, name strings, noob flag and team index.
 * Copies get their own names list, so editing a copy leaves the source alone.
 */
package com.galtelio.hatgame.logic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class RawPlayer implements Serializable {
	private String name;
	List<String> names;
	
	private boolean noob;
	protected int team;
	
	RawPlayer(int teamIndex) {
		team  = teamIndex;
		names = new ArrayList<String>(ConstGameMachine.namesPerPlayer);
	}
	
	public RawPlayer(RawPlayer player) {
		name  = player.name;
		team  = player.team;
		noob  = player.noob;
		
		if (player.names != null)
			names = new ArrayList<String>(player.names);
	}
	
	public RawPlayer(ConstPlayer player) {
		this(player.data);
		// The name strings are rebuilt from the player's Name objects, replacing the ones copied
		// from its data.
		names.clear();
		for (Name n : player.names())
			names.add(n.getName());
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isNoob() {
		return noob;
	}
	
	public void setNoob(boolean noob) {
		this.noob = noob;
	}
}
