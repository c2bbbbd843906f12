/*
 * Mutable team with an ID, name, colour, player list and a weak listener list. setName marks the
 * team renamed and notifies listeners, and mergeNames reconciles two teams' names.
 */
package com.galtelio.hatgame.logic;

import android.util.Log;

import com.galtelio.hatgame.WeakList;

import java.io.Serializable;
import java.util.ArrayList;

public final class Team extends ConstTeam implements Serializable {
	
	
	/**
	 * Gives both teams one name. A renamed team's name wins over one that was never renamed. If
	 * both or neither were renamed, the lexically greater name is copied over, so "Blues" against
	 * "Reds" leaves both as "Reds", and equal names are left alone.
	 */
	static void mergeNames(Team lhs, Team rhs) {
		try {
			if (lhs.isRenamed == rhs.isRenamed) {
				switch (Integer.signum(lhs.getName().compareTo(rhs.getName()))) {
					case -1:
						lhs.setName(rhs.getName());
						break;
					case 1:
						rhs.setName(lhs.getName());
						break;
				}
			} else if (lhs.isRenamed)
				rhs.setName(lhs.getName());
			else if (rhs.isRenamed)
				lhs.setName(rhs.getName());
		} catch (BadNameExn e) {
			/* Exception safety - we don't know what happened; pretend like this is a 
				 force-abort with unknown consequences. */
			Log.e(Team.class.getSimpleName(), "Somehow mergeNames has been passed a Team with an " +
					"illegal name", e);
		}
	}
	
	Team(int id, String name, int colour) {
		super(id);
		members  = new ArrayList<Player>(2);
		this.name   = name;
		this.colour = colour;
		
		listeners = new WeakList<>();
	}
	
	void setName(String newName) throws BadNameExn {
		if (newName.equals(""))
			throw new BadNameExn(newName);
		name = newName;
		isRenamed = true;
		
		notifyTeamChange();
	}
	
	public Iterable<Player> players() {
		return members;
	}
	
	@Override
	public Player getPlayer(int i) throws IndexOutOfBoundsException {
		return members.get(i);
	}
	
	void removePlayer(ConstPlayer p) {
		members.remove(p);
	}
	
	void add(ConstPlayer p) {
		members.add((Player)p);
	}
	
	/**
	 * Removes and then reinserts, so `to` indexes the list after the removal: [A,B,C] moved from 0
	 * to 2 gives [B,C,A].
	 */
	void reorderPlayer(int from, int to) {
		members.add(to, members.remove(from));
	}
	
	
	
	public final static class BadNameExn extends Exception {
		public BadNameExn(String newName) {
			super(newName);
		}
	}
}
