/*
 * Provides a read-only team view holding an id, a name, a colour, a rename flag and its members.
 * Subclasses call notifyTeamChange to tell registered ChangeListeners about edits. Listeners are
 * transient, so readObject recreates them empty and observers must register again after loading.
 */
package com.galtelio.hatgame.logic;

import com.galtelio.ConstifyIterable;
import com.galtelio.hatgame.WeakList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public abstract class ConstTeam implements Serializable {
	public ConstTeam(int id) {
		this.id = id;
	}
	
	static public interface ChangeListener {
		void onTeamChange(ConstTeam team);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		listeners = new WeakList<>();
	}
	
	/**
	 * Listeners are added without a duplicate check.
	 */
	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
	protected void notifyTeamChange()
	{
		for (ChangeListener l : listeners)
			l.onTeamChange(this);
	}
	
	public int getID() {
		return id;
	}
	private int id;
	public boolean isFresh() {
		// A team is fresh only if it was never renamed and has no members;
		// ConstGameMachine.isFresh requires this of every team.
		return (! isRenamed)&& members.isEmpty();
	}
	public String getName() {
		return name;
	}
	public int getColour() {
		return colour;
	}
	public Iterable<ConstPlayer> constPlayers() {
		// The view iterates the live member list typed as ConstPlayer, so members cannot be
		// altered through it.
		return new ConstifyIterable<ConstPlayer, Player>(members);
	}
	public ConstPlayer getPlayer(int index)
			throws IndexOutOfBoundsException {
		return members.get(index);
	}
	public int numberOfPlayers() {
		return members.size();
	}
	protected boolean contains(ConstPlayer p) {
		return members.contains(p);
	}
	protected String name;
	protected boolean isRenamed = false;
	protected int colour;
	protected List<Player> members;
	protected transient WeakList<ChangeListener> listeners;
}
