/*
 * Extends the game state machine so that local changes are sent to the other devices in a Group
 * and replayed there. Each overridden mutator first runs the base logic. Then, when a group is set
 * and the call did not itself come from the network, it wraps the same call in a serializable
 * Update and passes it to Group.share. Receivers run updates through applyUpdate, whose
 * isApplyingUpdate flag keeps the replayed calls from being shared again. Updates identify players
 * by name and teams by ID, since object references differ between devices. The round and turn
 * subclasses record which node owns the current turn, and only that node acts when its own timer
 * runs out.
 */
package com.galtelio.hatgame.network;

import android.content.res.Resources;
import android.util.Log;

import com.galtelio.hatgame.WrongRoundExn;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.ConstPlayerStats;
import com.galtelio.hatgame.logic.GameMachine;
import com.galtelio.hatgame.logic.Name;
import com.galtelio.hatgame.logic.Player;
import com.galtelio.hatgame.logic.RawPlayer;
import com.galtelio.hatgame.logic.Team;

import java.util.LinkedList;

public final class SharedGameMachine extends GameMachine implements Syncable {
	/**
	 * Inside this class the name Update means this nested type, which ties every update built here
	 * to SharedGameMachine.
	 */
	private abstract static class Update extends com.galtelio.hatgame.network.Update {
		@Override
		public Class<?> getApplicableClass() {
			return SharedGameMachine.class;
		}
	}

	/**
	 * Transient, so a deserialized machine has no group until setGroup is called again. While it
	 * is null, every override behaves like the plain GameMachine and shares nothing.
	 */
	protected transient Group network;
	// Set while a remote update is applied, so that its changes are not shared again.
	private transient boolean isApplyingUpdate;

	public SharedGameMachine(Resources r) {
		super(r);
	}

	private void shareUpdate(Update u) {
		network.share(u);
	}

	@Override
	public void applyUpdate(com.galtelio.hatgame.network.Update u) throws OutOfSync {
		// The flag is cleared in finally, so a failing update does not leave sharing switched off.
		// Any exception from the replayed call reaches the caller as OutOfSync.
		isApplyingUpdate = true;
		try {
			u.performLocally(this);
		} catch (Exception e) {
			throw new OutOfSync(e);
		} finally {
			isApplyingUpdate = false;
		}
	}

	@Override
	public void withLock(final Receiver r) {
		// With a group, the receiver runs inside the group's lock. Without one it runs at once on
		// the calling thread.
		if (network != null) {
			Runnable wrapper = new Runnable() {
				@Override
				public void run() {
					r.run(SharedGameMachine.this);
				}
			};
			network.withLock(wrapper);
		} else {
			r.run(this);
		}
	}

	@Override
	protected RoundMachine instantiateRoundMachine(PlayerSelector firstPlayer) {
		return new SharedRoundMachine(firstPlayer);
	}

	@Override
	protected RoundMachine instantiateRoundMachine(PlayerSelector firstPlayer, LinkedList<Name> names) {
		return new SharedRoundMachine(firstPlayer, names);
	}

	/**
	 * The cast holds because both factory methods above create SharedRoundMachine. The result may
	 * be null when no round exists, which setGroup checks for.
	 */
	protected SharedRoundMachine getSharedRoundMachine() {
		return (SharedRoundMachine) super.getRoundMachine();
	}

	@Override
	public boolean addPlayer(Player player) throws DuplicateNameExn, Player.BadNameExn, TooManyNamesExn {
		boolean isEffectful = super.addPlayer(player);
		// The update is shared only when the base call reports a change. Calls that throw never
		// reach this point.
		if (network != null && isEffectful && !isApplyingUpdate) {
			// The update carries a RawPlayer built from the player, not this device's Player
			// object.
			final RawPlayer r = new RawPlayer(player);
			Update u = new Update() {
				@Override
				public void performLocally(SharedGameMachine target) throws Player.BadNameExn, DuplicateNameExn, TooManyNamesExn {
					target.addPlayer(r);
				}
			};
			
			shareUpdate(u);
		}
		
		return isEffectful;
	}

	@Override
	public boolean renamePlayer(ConstPlayer player, final String newName) throws DuplicateNameExn, Player.BadNameExn {
		// The name is read before the rename because the receiver still knows the player by the
		// old name. Reading it afterwards would look up a name the receiver does not have yet.
		final String oldName = player.getName();
		
		boolean isEffectful = super.renamePlayer(player, newName);
		if (network != null && isEffectful && !isApplyingUpdate) {
			Update u = new Update() {
				@Override
				public void performLocally(SharedGameMachine target) throws Player.BadNameExn, DuplicateNameExn {
					ConstPlayer p = target.getPlayerByName(oldName);
					target.renamePlayer(p, newName);
				}
			};
			
			shareUpdate(u);
		}
		
		return isEffectful;
	}

	@Override
	public boolean changePlayerTeam(ConstPlayer player, Team newTeam) {
		boolean isEffectful = super.changePlayerTeam(player, newTeam);
		if (network != null && isEffectful && !isApplyingUpdate) {
			final String name = player.getName();
			// The team is sent as its ID and resolved with getTeam on the receiver.
			final int index = newTeam.getID();
			Update u = new Update() {
				@Override
				public void performLocally(SharedGameMachine target) {
					ConstPlayer p = target.getPlayerByName(name);
					Team t = target.getTeam(index);
					target.changePlayerTeam(p, t);
				}
			};
			
			shareUpdate(u);
		}
		
		return isEffectful;
	}

	@Override
	public boolean addNames(ConstPlayer whose, final String[] names) throws TooManyNamesExn {
		boolean isEffectful = super.addNames(whose, names);
		if (network != null && isEffectful && !isApplyingUpdate) {
			final String name = whose.getName();
			Update u = new Update() {
				@Override
				public void performLocally(SharedGameMachine target) throws TooManyNamesExn {
					ConstPlayer p = target.getPlayerByName(name);
					target.addNames(p, names);
				}
			};
			
			shareUpdate(u);
		}
		
		return isEffectful;
	}

	@Override
	public void reorderPlayer(final int team, final int from, final int to) {
		super.reorderPlayer(team, from, to);
		// The base call returns no result, so a move onto the same index is the only case treated
		// as a no-op and left unshared.
		if (network != null && !isApplyingUpdate && from != to) {
			Update u = new Update() {
				@Override
				public void performLocally(SharedGameMachine target) {
					target.reorderPlayer(team, from, to);
				}
			};
			
			shareUpdate(u);
		}
	}

	@Override
	public void removePlayer(ConstPlayer player) throws WrongRoundExn {
		super.removePlayer(player);
		
		final String name = player.getName();
		
		// Removal is shared whenever the base call returns normally. The receiver finds the player
		// by name.
		if (network != null && !isApplyingUpdate) {
			Update u = new Update() {
				@Override
				public void performLocally(SharedGameMachine target) {
					ConstPlayer p = target.getPlayerByName(name);
					target.removePlayer(p);
				}
			};
			
			shareUpdate(u);
		}
	}

	@Override
	public void renameTeam(Team team, final String newName) throws DuplicateNameExn, Team.BadNameExn {
		super.renameTeam(team, newName);
		// Team renames are shared after every successful base call, with no no-op check.
		if (network != null && !isApplyingUpdate) {
			final int i = team.getID();
			Update u = new Update() {
				@Override
				public void performLocally(SharedGameMachine target) throws Exception {
					Team t = target.getTeam(i);
					target.renameTeam(t, newName);
				}
			
			};
			
			shareUpdate(u);
		}
	}

	/**
	 * Advances the round as if a player were ready here, but records the given remote node as the
	 * turn owner. It then notifies listeners. When this runs from applyUpdate, notifyTurnReady
	 * does not share the event back.
	 */
	public void handleRemotePlayerReady(Node owner) throws IllegalStateException {
		if (roundMachine == null) {
			throw new IllegalStateException("GameMachine tried to handle RemotePlayerReady with no active round");
		}
		
		roundMachine = ((SharedRoundMachine) roundMachine).handleRemotePlayerReady(owner);
		notifyTurnReady(roundMachine.getTurn());
	}

	@Override
	protected void notifyGameStart(ConstPlayer firstPlayer) {
		super.notifyGameStart(firstPlayer);
		
		// Receivers start the game through handleNoMorePlayers. A WrongRoundExn is logged and
		// rethrown, so applyUpdate reports it as OutOfSync.
		if (network != null && !isApplyingUpdate) {
			Update u = new Update() {
				@Override
				public void performLocally(SharedGameMachine target) throws NotEnoughPlayersExn {
					try {
						target.handleNoMorePlayers();
					} catch (WrongRoundExn e) {
						Log.e(SharedGameMachine.class.getName(), "Got WrongRoundExn applying GameStart", e);
						throw e;
					}
				}
			};
			
			shareUpdate(u);
		}
	}

	@Override
	protected void notifyTurnReady(final ConstGameMachine.ConstRoundMachine.ConstTurnMachine turn) {
		super.notifyTurnReady(turn);
		
		if (network != null && !isApplyingUpdate) {
			// The sender's node is captured so that receivers record it as the owner of the new
			// turn.
			final Node owner = network.thisNode();
			Update u = new Update() {
				@Override
				public void performLocally(SharedGameMachine target) {
					target.handleRemotePlayerReady(owner);
				}
			};
			
			shareUpdate(u);
		}
	}
	
	@Override
	public void setGroup(Group g) {
		// Assigning the same group again does nothing. A turn that began before any group was set
		// has no owner, so it is given this node as owner.
		if (network != g) {
			network = g;
			SharedRoundMachine srm = getSharedRoundMachine();
			if (srm != null) {
				SharedRoundMachine.SharedTurnMachine stm = srm.getSharedTurn();
				if (stm != null && stm.owner == null) {
					stm.owner = g.thisNode();
				}
			}
		}
	}
		
	protected final class SharedRoundMachine extends RoundMachine {
		protected SharedRoundMachine(PlayerSelector firstPlayer) {
	        super(firstPlayer);
		}

		protected SharedRoundMachine(PlayerSelector firstPlayer, LinkedList<Name> names) {
	        super(firstPlayer, names);
		}

		@Override
        protected SharedTurnMachine instantiateTurnMachine(PlayerSelector player) {
			return new SharedTurnMachine(player);
		}

		@Override
		protected TurnMachine instantiateTurnMachine(PlayerSelector player, int remainingTime) {
			return new SharedTurnMachine(player, remainingTime);
		}
		
	    public SharedTurnMachine getSharedTurn() {
	    	return (SharedTurnMachine) super.getTurn();
	    }

		@Override
		protected RoundMachine handlePlayerReady() throws IllegalStateException {
			// A turn started here is owned by this node when a group is set. Without a group the
			// owner stays null, which isLocal also treats as local.
			RoundMachine result = super.handlePlayerReady();
			if (network != null) {
				((SharedTurnMachine) result.getTurn()).owner = network.thisNode();
			}
			return result;
		}

		/**
		 * Performs the same round step as handlePlayerReady, but calls the base version directly
		 * so the owner becomes the given remote node instead of this one.
		 */
		protected RoundMachine handleRemotePlayerReady(Node owner) throws IllegalStateException {
			RoundMachine result = super.handlePlayerReady();
			((SharedTurnMachine) result.getTurn()).owner = owner;
			return result;
		}
				
		protected final class SharedTurnMachine extends TurnMachine {
			/**
			 * The node whose clock governs this turn. Null means no owner has been recorded.
			 */
			private Node owner;

			protected SharedTurnMachine(PlayerSelector player) {
		        super(player);
			}

			protected SharedTurnMachine(PlayerSelector player, int msRemaining) {
		        super(player, msRemaining);
			}

			@Override
			public boolean isLocal() {
				// Example: with owner set to node A, and on node B network.thisNode() is B, so
				// only A returns true.
				return owner == null || network == null || network.thisNode().equals(owner);
			}

		    /**
		     * Receiver side of a time-up: it stops the local clock, zeroes the time and runs the
		     * base time-up. Last, it overwrites the player's stats with those the owner sent.
		     */
		    private void handleRemoteTimeUp(ConstPlayerStats stats) {
		        clock.cancel();
		        setTime(0);
		        super.handleTimeUp();
		        ((Player) getPlayer()).setStats(stats);
		    }

			@Override
			protected void handleTimeUp() {
				// Non-owning nodes ignore their own timer and wait for the owner's update, so the
				// turn ends on the owner's clock.
				if (this.isLocal()) {
					super.handleTimeUp();
			    	if (network != null && !isApplyingUpdate) {
			    		final ConstPlayerStats stats = this.getPlayer().getStats();
			    		Update u = new Update() {
			    			@Override
			    			public void performLocally(SharedGameMachine target) {
			    				SharedTurnMachine turn = (SharedTurnMachine) target.getRoundMachine().getTurn();
			    				turn.handleRemoteTimeUp(stats);
			    			}
			    		};
                        shareUpdate(u);
			    	}
				}
			}
			
			@Override
	        public String startTurn() throws IllegalStateException {
	        	String result = super.startTurn();
	        			        		
	        	if (network != null && !isApplyingUpdate) {
	        		Update u = new Update() {
	        			@Override
	        			public void performLocally(SharedGameMachine target) {
	        				TurnMachine turn = target.getRoundMachine().getTurn();
	        				turn.startTurn();
	        			}
	        		};
	                shareUpdate(u);
	        	}
	        	
	        	return result;
	        }

			@Override
	        public String pass() {
	        	String result = super.pass();
	        			        		
	        	if (network != null && !isApplyingUpdate) {
	        		// msRemaining is read after the base call. Receivers set this exact time
	        		// before replaying pass, which keeps their clocks aligned with the sender's.
	        		final int ms = msRemaining;
	        		
	        		Update u = new Update() {
	        			@Override
	        			public void performLocally(SharedGameMachine target) {
	        				SharedTurnMachine turn = target.getSharedRoundMachine().getSharedTurn();
	        				turn.setTime(ms);
	        				turn.pass();
	        			}
	        		};
                    shareUpdate(u);
	        	}
	        	
	        	return result;
	        }
			
			@Override
	        public String guessName() throws IllegalStateException {
	        	String result = super.guessName();
	        			        		
	        	if (network != null && !isApplyingUpdate) {
	        		final int ms = msRemaining;
	        		
	        		Update u = new Update() {
	        			@Override
	        			public void performLocally(SharedGameMachine target) {
	        				SharedTurnMachine turn = target.getSharedRoundMachine().getSharedTurn();
	        				turn.guessName();
        					// The sender's time is copied only when the replayed guess finishes
        					// the turn. Otherwise the receiver keeps its own remaining time.
        					if (turn.getState() == TurnState.finished) {
        						turn.setTime(ms);
        					}
	        			}
	        		};
                    shareUpdate(u);
	        	}
	        	
	        	return result;
	        }			
			
			@Override
			public void undoGuessName() throws IllegalStateException {
	            super.undoGuessName();
	        			        		
	        	if (network != null && !isApplyingUpdate) {
	        		final int ms = msRemaining;
	        		
	        		Update u = new Update() {
	        			@Override
	        			public void performLocally(SharedGameMachine target) {
	        				SharedTurnMachine turn = target.getSharedRoundMachine().getSharedTurn();
	        				// The time is set before the undo is replayed, so the receiver starts
	        				// from the sender's remaining time.
	        				turn.setTime(ms);
	        				turn.undoGuessName();
	        			}
	        		};
                    shareUpdate(u);
	        	}
			}
	
			@Override
	        public void pause() throws IllegalStateException {
				super.pause();
				
	        	if (network != null && !isApplyingUpdate) {
	        		final int ms = msRemaining;
	        		
	        		Update u = new Update() {
	        			@Override
	        			public void performLocally(SharedGameMachine target) {
	        				SharedTurnMachine turn = (SharedTurnMachine) target.getRoundMachine().getTurn();
	        				// The time is copied before pausing, so the paused turn shows the same
	        				// remaining time on every node.
	        				turn.setTime(ms);
	        				turn.pause();
	        			}
	        		};
                    shareUpdate(u);
	        	}
			}
			
			/**
			 * Called only by handleRemoteTimeUp and the replayed updates above, to copy the
			 * sender's remaining time.
			 */
			private void setTime(int ms) {
				this.msRemaining = ms;
			}
		}
	}
}
