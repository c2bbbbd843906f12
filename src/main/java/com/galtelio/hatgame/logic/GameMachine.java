package com.galtelio.hatgame.logic;

import android.content.res.Resources;

import com.galtelio.Text;
import com.galtelio.hatgame.WrongRoundExn;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the interface between the GUI and the game logic (specifically ConstGameMachine). All
 * methods which control some state of the game go through a GameMachine.
 */
public class GameMachine extends ConstGameMachine implements Serializable {
	protected RoundMachine roundMachine;
	
	/**
	 * Creates a round machine of the refined type GameMachine.RoundMachine.
	 */
	protected RoundMachine instantiateRoundMachine(PlayerSelector firstPlayer) {
		return new RoundMachine(firstPlayer);
	}
	
	protected RoundMachine instantiateRoundMachine(PlayerSelector firstPlayer, LinkedList<Name> old) {
		return new RoundMachine(firstPlayer, old);
	}
	
	@Override
	public RoundMachine getRoundMachine() {
		return roundMachine;
	}
	
	@Override
	protected void resetRoundMachine() {
		roundMachine = null;
	}
	
	@Override
	public void withLock(Receiver receiver) {
		// Since GameMachine doesn't have a lock, just apply the Receiver directly
		receiver.run(this);
	}
	
	/*
	 * Constructors
	 */
	public GameMachine(Resources res) {
		super(res);
	}
	
	
	/*
	 * General game control methods (start round, finish game, etc)
	 */
	public void handleNoMorePlayers() throws NotEnoughPlayersExn, WrongRoundExn {
		// Players may only be added before the game starts, so this check prevents a round from
		// starting with fewer players than canGameStart() requires.
		if (!canGameStart())
			throw new NotEnoughPlayersExn();
		
		// Scores hold one slot per team and are reset on every start. roundMachine must be
		// assigned before notifyGameStart reads its current player.
		scores = new int[numTeams];
		round = GameState.describe;
		roundMachine = instantiateRoundMachine(new PlayerSelector(rng));
		notifyGameStart(roundMachine.getCurrentPlayer());
		
	}
	
	/**
	 * Same as the public overload, except the first round is built from the given names instead of
	 * a fresh deck.
	 */
	protected void handleNoMorePlayers(LinkedList<Name> oldNames)
			throws NotEnoughPlayersExn, WrongRoundExn {
		if (!canGameStart())
			throw new NotEnoughPlayersExn();
		
		scores = new int[numTeams];
		round = GameState.describe;
		roundMachine = instantiateRoundMachine(new PlayerSelector(rng), oldNames);
		
		notifyGameStart(roundMachine.getCurrentPlayer());
	}
	
	public void handlePlayerReady() throws IllegalStateException {
		if (roundMachine == null)
			throw new IllegalStateException(
					"GameMachine tried to handle PlayerReady with no active round");
		
		// The round may hand back a different RoundMachine once it has finished, so the result
		// must replace the field.
		roundMachine = roundMachine.handlePlayerReady();
		notifyTurnReady(roundMachine.getTurn());
	}
	
	
	/*
	 * Methods that control players and teams
	 */
	
	@Override
	public Team getTeam(int id) {
		return teams.get(id);
	}
	
	@Override
	public Player getPlayerByName(String name) {
		return (Player)super.getPlayerByName(name);
	}
	
	public boolean addPlayer(Player p) throws DuplicateNameExn, Player.BadNameExn, TooManyNamesExn,
			WrongRoundExn {
		assert p != null;
		
		// A player already in the game returns false before the round, duplicate-name or
		// name-count checks run.
		if (!contains(p)) {
			if (round != GameState.setup)
				throw new WrongRoundExn(round);
			
			// Make sure the name is not duplicate
			{
				String newName = p.getName();
				
				for (ConstTeam t : teams) {
					for (ConstPlayer other : t.constPlayers())
						if (other.getName().equals(newName))
							throw new DuplicateNameExn(newName);
				}
			}
			
			// Make sure there are not too many names
			if (p.getNames().size() > namesPerPlayer)
				throw new TooManyNamesExn(p.getNames().size(), namesPerPlayer);
			
			((Team)p.getTeam()).add(p);
			checkIfGameCanStart();
			notifyPlayerListChanged();
			return true;
		} else
			return false;
	}
	
	public boolean addPlayer(RawPlayer raw) throws DuplicateNameExn, Player.BadNameExn, TooManyNamesExn {
		return addPlayer(new Player(this, raw));
	}
	
	public boolean renamePlayer(ConstPlayer p, String _newName) throws DuplicateNameExn,
			Player.BadNameExn {
		assert p != null;
		assert _newName != null;
		
		// The name is normalized before the equality and duplicate checks, so names differing only
		// in ways normalize() removes count as equal.
		String newName = Player.normalizeName(_newName);
		
		if (!newName.equals(p.getName())) {
			for (ConstTeam t : teams) {
				for (ConstPlayer other : t.constPlayers())
					if (other.getName().equals(newName))
						throw new DuplicateNameExn(newName);
			}
			((Player)p).setName(newName);
			
			if (contains(p)) {
				notifyPlayerListChanged();
				return true;
			} else
				return false;
		} else
			return false;
	}
	
	/**
	 * Moves p into newTeam's member list only if p is in the game, but always points p at newTeam.
	 * Returns false when p is already on newTeam.
	 */
	public boolean changePlayerTeam(ConstPlayer p, Team newTeam) {
		boolean wasInGame;
		
		if (p.getTeam() == newTeam)
			wasInGame = false; // Irrelevant
		else {
			if (contains(p)) {
				wasInGame = true;
				((Team)p.getTeam()).removePlayer(p);
				newTeam.add(p);
			} else
				wasInGame = false;
			((Player)p).setTeam(newTeam.getID(), newTeam);
			
			checkIfGameCanStart();
			notifyPlayerListChanged();
		}
		return wasInGame;
	}
	
	public void reorderPlayer(ConstTeam team, int from, int to) {
		reorderPlayer(team.getID(), from, to);
	}
	
	/**
	 * from and to are positions in the team's member list. Out-of-range values throw from the
	 * list.
	 */
	public void reorderPlayer(int team, int from, int to) {
		getTeam(team).reorderPlayer(from, to);
		notifyPlayerListChanged();
	}
	
	public void removePlayer(ConstPlayer p) throws WrongRoundExn {
		if (round != GameState.setup)
			throw new WrongRoundExn(round);
		
		((Team)p.getTeam()).removePlayer(p);
		checkIfGameCanStart();
		notifyPlayerListChanged();
	}
	
	public boolean addNames(ConstPlayer whose, String[] names) throws TooManyNamesExn {
		assert round == GameState.setup;
		
		List<Name> oldNames = ((Player)whose).getNames();
		
		// The limit counts every entry in names, including null or empty ones that the loop below
		// skips.
		final int newSize = oldNames.size() + names.length;
		if (newSize > namesPerPlayer) {
			throw new TooManyNamesExn(newSize, namesPerPlayer);
		}
		
		int nAdded = 0;
		for (String newName : names) {
			if (newName == null || newName.length() == 0)
				continue; // Ignore
			// Names are appended to the player's own list, even when the player is not yet in the
			// game.
			oldNames.add(new Name(whose, newName));
			nAdded++;
			
		}
		
		boolean effectful = contains(whose) && nAdded > 0;
		if (effectful) {
			checkIfGameCanStart();
			notifyPlayerListChanged();
		}
		return effectful;
	}
	
	public void renameTeam(Team team, String _newName) throws DuplicateNameExn, Team.BadNameExn {
		String newName = Text.normalize(_newName);
		
		if (!newName.equals(team.getName())) {
			for (ConstTeam t : teams)
				if (t.getName().equals(newName))
					throw new DuplicateNameExn(newName);
			
			// Team.setName notifies team listeners itself, so no player-list notification is sent
			// here.
			team.setName(newName);
		}
	}
	
	/**
	 * Only for the use of stub data.
	 */
	public void fake(GameState stopAfter) {
		try {
			// Create players and teams
			{
				final String[] names = new String[] { "Alex", "Robin", "Sam", "Casey", "Jordan",
						"Morgan" };
				final String[][] nameNames = {
						{ "Bradley Wiggins", "Lady Gaga", "Alan Turing", "HM The Queen" },
						{ "William Shatner", "Isaac Newton", "Sherlock Holmes", "Mr Darcy" },
						{ "Doctor Who", "Tom Daley", "Richard Wagner", "Bilbo Baggins" },
						{ "Tom Cruise", "Tony Hart", "John Wayne", "Sue Perkins" },
						{ "Cyclops", "King Harold", "Blackbeard", "King Ethelred" },
						{ "Thomas the Tank Engine", "Nelly the Elephant",
								"The Grand Old Duke of York", "Lady Penelope" } };
				
				getTeam(0).setName("Sam's Demons");
				getTeam(1).setName("Team Awesome");
				
				for (int i = 0; i < names.length; ++i) {
					final Player p = newPlayer();
					p.setName(names[i]);
					addNames(p, nameNames[i]);
					addPlayer(p);
				}
				assert canGameStart();
			}
			
			if (stopAfter == GameState.setup)
				return;
			handleNoMorePlayers();
			
			// Play through the rounds with made-up scores until the requested state is reached
			{
				// Each entry is the number of guesses made in one turn, taken in order within each
				// round.
				final int[] scores = new int[] { 4, 3, 1, 0, 5, 3, 3, 2, 1, 2 };
				
				while (getRound() != stopAfter) {
					handlePlayerReady();
					final RoundMachine round = getRoundMachine();
					for (int score : scores) {
						RoundMachine.TurnMachine t = round.getTurn();
						t.startTurnWithoutTimer();
						while (score-- > 0) {
							// Each guess is credited with 10 seconds, since the clock is never
							// started.
							t.msRemaining -= 10000;
							t.guessName();
						}
						// A turn that has not run out of names is timed out, and the next player's
						// turn is readied.
						if (t.getState() != TurnState.finished) {
							t.msRemaining = 0;
							t.handleTimeUp();
							handlePlayerReady();
						}
					}
				}
			}
		} catch (Exception e) {
			// Checked exceptions are wrapped, because the scripted data is expected never to fail.
			throw new RuntimeException(e); // Something is very wrong
		}
	}
	
	
	/*
	 * Public exception types
	 */
	public final static class NotEnoughPlayersExn extends Exception {
		NotEnoughPlayersExn() {
			super("Must have at least 2 players to play");
		}
	}
	
	public final static class DuplicateNameExn extends Exception {
		DuplicateNameExn(CharSequence name) {
			super("Duplicate name: '" + name + "'");
		}
	}
	
	public final static class TooManyNamesExn extends Exception {
		TooManyNamesExn(int got, int max) {
			super("One player can only have " + String.valueOf(max) + " names, but the caller passed " + String.valueOf(got));
		}
	}
	
	
	public class RoundMachine extends ConstRoundMachine {
		protected TurnMachine turnMachine;
		
		protected TurnMachine instantiateTurnMachine(PlayerSelector player) {
			return new TurnMachine(player);
		}
		
		protected TurnMachine instantiateTurnMachine(PlayerSelector player, int msRemaining) {
			return new TurnMachine(player, msRemaining);
		}
		
		protected RoundMachine(PlayerSelector first) {
			super(first);
		}
		
		protected RoundMachine(PlayerSelector first, LinkedList<Name> names) {
			super(first, names);
		}
		
		@Override
		public final TurnMachine getTurn() {
			return turnMachine;
		}
		
		/**
		 * Makes all the appropriate state transitions depending on the current game
		 * state when the "ready" button is clicked. This does not make any state assumptions - only
		 * the state is considered when transitioning.
		 * 
		 * @return a round that the machine should adopt as its own new state
		 */
		protected RoundMachine handlePlayerReady() throws IllegalStateException {
			RoundMachine r = this;
			// States other than the three handled here leave this round unchanged.
			switch (getState()) {
				case ready:
				case play:
					// A new turn may only start when there is no turn yet or the last one has
					// finished. Readying mid-turn throws.
					if (turnMachine == null
							|| turnMachine.getState() == TurnState.finished)
						turnMachine = instantiateTurnMachine(currentPlayer);
					else
						throw new IllegalStateException();
					break;
				case finished:
					// A finished round is replaced by a new one with the same current player. Its
					// first turn starts with the time left over from the last turn.
					r = instantiateRoundMachine(currentPlayer);
					r.turnMachine = r.instantiateTurnMachine(currentPlayer, turnMachine.msRemaining);
			}
			return r;
		}
		
		/**
		 * Instances of this class should be in charge of all transitions between the different
		 * states of a Turn that can be represented.
		 */
		public class TurnMachine extends ConstTurnMachine implements TurnDriver {
			PlayerStats stats;
			
			public TurnMachine(PlayerSelector sel, int msRemaining) {
				super(sel, msRemaining);
				// Player.getStats() returns PlayerStats, so this cast matches what Player stores.
				stats = (PlayerStats)getPlayer().getStats();
			}
			
			public TurnMachine(PlayerSelector sel) {
				super(sel);
				stats = (PlayerStats)getPlayer().getStats();
			}
			
			private void startTurnWithoutTimer() {
				// Make sure we are in the appropriate state
				if (state != TurnState.ready && state != TurnState.pause)
					throw new IllegalStateException("Called TurnMachine.startTurn() in the wrong state");
				
				// Set the current name (Only if this is the beginning of the turn)
				if (currentName == null) {
					currentName = unguessedNames.poll();
					currentNameAppeared = msRemaining;
				}
				
				// Set the machine into the state "play"
				state = TurnState.play;
				
				// Start a new clock.
				clock = new TurnClock();
				
				notifyTurnPlay();
			}
			
			@Override
			public String startTurn() throws IllegalStateException {
				startTurnWithoutTimer();
				clock.start();
				return currentName.getName();
			}
			
			/*
			 * TURN PASS
			 */
			@Override
			public String pass() {
				// Only one name can be parked at a time. The first pass parks the current name and
				// draws the next one from the deck.
				if (passedName == null) {
					passedName = currentName;
					currentName = unguessedNames.poll();
					if (currentName == null) {
						// We are out of names, so don't shuffle
						currentName = passedName;
						passedName = null;
					} else {
						passedName.handlePass();
						// Time is measured as a countdown. For example, a name that appeared at
						// 50000 ms and is passed at 42000 ms stores 8000 ms.
						passedNameMS = currentNameAppeared - msRemaining;
						currentNameAppeared = msRemaining;
						
						notifyPass();
					}
				} else {
					// A second pass swaps the current and parked names, and each keeps its
					// accumulated time.
					currentName.handlePass();
					Name tmpName = currentName;
					int tmpTimeElapsed = currentNameAppeared - msRemaining;
					
					currentName = passedName;
					// Adding the stored time back makes the returning name's elapsed time carry on
					// from where it stopped.
					currentNameAppeared = msRemaining + passedNameMS;
					
					passedName = tmpName;
					passedNameMS = tmpTimeElapsed;
					
					notifyPass();
				}
				return getCurrentName();
			}
			
			/*
			 * TURN GUESS NAME
			 */
			@Override
			public String guessName() throws IllegalStateException {
				if (state != TurnState.play)
					throw new IllegalStateException("Called TurnMachine.guessName() while not in state \"play\"");
				
				// Update turn data
				score++;
				// Also update the game-wide score of this team
				scores[team]++;
				
				// Tell the name that it has been guessed and update player stats
				currentName.handleGuess(currentNameAppeared - msRemaining);
				stats.handleGuessName();
				
				// Finally shift to the next name
				lastName = currentName;
				currentName = unguessedNames.poll();
				currentNameAppeared = msRemaining;
				
				if (currentName == null) {
					// When the deck is empty, the parked name comes back before the turn can
					// finish.
					if (passedName != null) {
						currentName = passedName;
						currentNameAppeared = msRemaining + passedNameMS;
						
						passedName = null;
						passedNameMS = 0;
						
						notifyLastName();
					} else {
						// We got all the names!
						state = TurnState.finished;
						clock.cancel(); // Stop the time
						// The turn length is the time actually used, because the turn ended early.
						stats.handleTurnEnd(totalTurnLengthMS - msRemaining);
						handleNoMoreNames(msRemaining, currentPlayer);
					}
				} else if (unguessedNames.isEmpty() && passedName == null) {
					notifyLastName();
				}
				
				notifyScorePoint(score);
				return getCurrentName();
			}
			
			@Override
			public void undoGuessName() throws IllegalStateException {
				// Make sure that we have a name to undo
				if (lastName == null)
					throw new IllegalStateException("Called TurnMachine.undoGuessName() with no guessed name to undo");
				
				// Update turn data
				score--;
				scores[team]--;
				
				// Give back the time spent on the undone name
				currentNameAppeared = msRemaining + lastName.undoGuess();
				stats.undoGuessName();
				
				notifyUndoScorePoint(score);
				
				// Finally, shift to the previous name
				if (currentName == null) {
					// When no name is on display, the undone name is recorded as a timed-out turn
					// and shuffled back into the deck instead of being shown.
					lastName.handleTimeUp(currentNameAppeared);
					shuffleIn(lastName);
				} else {
					unguessedNames.addFirst(currentName);
					currentName = lastName;
				}
				// Clearing lastName allows only one undo in a row.
				lastName = null;
			}
			
			@Override
			protected void handleTimeUp() {
				// A timed-out turn counts the full turn length toward the player's time played.
				stats.handleTurnEnd(totalTurnLengthMS);
				super.handleTimeUp();
			}
			
			/*
			 * TURN PAUSE
			 */
			@Override
			public void pause() throws IllegalStateException {
				if (state != TurnState.play)
					throw new IllegalStateException("Called TurnMachine.pause() while not in state \"play\"");
				state = TurnState.pause;
				// The paused clock is dropped, and startTurnWithoutTimer creates a new one on
				// resume.
				clock.cancel();
				clock = null;
				
				notifyTurnPause(msRemaining);
			}
		}
	}
}
