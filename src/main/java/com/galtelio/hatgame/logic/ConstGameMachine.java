/*
 * Models the read-only side of a team name-guessing game. Players enter names during setup, and
 * the game then moves through the describe, one_word and mime rounds until it is finished. A round
 * machine holds a shuffled pool of every player's names. A turn machine runs one player's timed
 * turn on a CountDownTimer, and a PlayerSelector alternates teams while cycling players within
 * each team. Events go out through TurnListener, TransitListener and ScoreListener lists, which
 * are transient and rebuilt empty after deserialization. Subclasses supply the current round
 * machine, its reset and locked access.
 */
package com.galtelio.hatgame.logic;

import android.content.res.Resources;
import android.os.CountDownTimer;

import com.galtelio.ConstifyIterable;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.TeamsAdapter;
import com.galtelio.hatgame.WeakList;
import com.galtelio.hatgame.WrongRoundExn;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public abstract class ConstGameMachine implements Serializable {
	/** The number of names that players must input before the game can start */
	protected static final int namesPerPlayer = 4;
	/** Number of teams */
	protected static final int numTeams = 2;

	/**
	 * handleNoMoreNames advances the rounds in this declared order, and isInProgress treats only
	 * describe, one_word and mime as play.
	 */
	static public enum GameState {
		setup, describe, one_word, mime, finished
	}

	/**
	 * onRoundFinish receives the round that has already been advanced. onTurnFinish receives the
	 * ended turn and the player chosen after the selector advanced.
	 */
	static public interface TransitListener {
		void onRoundFinish(ConstRoundMachine rounds, GameState nextRound);
		void onTurnReady(ConstRoundMachine.ConstTurnMachine turn);
		void onPlayerListChanged();
		void onGameStart(ConstPlayer firstPlayer);
		void onGameOver(ConstGameMachine game);
		void onTurnFinish(ConstRoundMachine.ConstTurnMachine turn, ConstPlayer nextPlayer);
	}

	/**
	 * This flag is recomputed by checkIfGameCanStart, including in readObject, so it never needs
	 * to be serialized. It is read only during setup.
	 */
	private transient boolean gameCanStart = false;

	static public interface ScoreListener {
		void onScorePoint(int team, int newTeamScore);
		void onLosePoint(int team, int newTeamScore);
	}

	static public interface Receiver {
		void run(GameMachine gameMachine);
	}

	static public interface TurnListener {
		void onTimerTick(int msRemaining);
		void onTurnFinish();
		void onTurnPlay();
		void onTurnPause(long msRemaining);
		void onPass();
		void onLastName();
		void onScorePoint(int newScore);
		void onUndoScorePoint(int newScore);
	}

	/**
	 * Controls game rounds and their synchronization
	 */
	public abstract class ConstRoundMachine implements Serializable {
		/**
		 * The state is derived rather than stored. With no turn yet it is ready, and it is
		 * finished only when the pool is empty and the current turn has finished. Between turns,
		 * when names remain, it stays play.
		 */
		public RoundState getState() {
			if (getTurn() == null)
				return RoundState.ready;
			else {
				if (unguessedNames.isEmpty()
						&& getTurn().getState() == TurnState.finished)
					return RoundState.finished;
				else
					return RoundState.play;
			}
		}
		public ConstPlayer getCurrentPlayer() {
			return currentPlayer.get();
		}
		public abstract ConstTurnMachine getTurn();
		public GameState which() {
			return round;
		}

		/**
		 * Gives an abstracted handle on the current turn
		 */
		public abstract class ConstTurnMachine implements Serializable,
				ConstTurnDriver {
			/**
			 * The clock is created lazily in addListener, and only while the turn is in play. A
			 * deserialized turn in play therefore restarts its timer from msRemaining once a
			 * listener attaches.
			 */
			protected transient TurnClock clock;

			private transient WeakList<TurnListener> listeners;

			protected TurnState state;
			//the names
			protected Name currentName, lastName, passedName;
			/**
			 * currentNameAppeared and passedNameMS are the values handed to Name.handleTimeUp for
			 * the names still out when time runs out.
			 */
			protected int score, currentNameAppeared, passedNameMS;

			/**
			 * The clock counts down from msRemaining as it stands at creation and ticks every 100
			 * ms. Because each tick overwrites msRemaining, a clock built later resumes where the
			 * previous one stopped.
			 */
			public final class TurnClock extends CountDownTimer {
				protected TurnClock() {
					super(msRemaining, 100);
				}
				@Override
				public void onFinish() {
					// The last tick can leave a small positive value, so msRemaining is zeroed
					// before the turn is wrapped up.
					msRemaining = 0;
					handleTimeUp();
				}
				@Override
				public void onTick(long millisUntilFinished) {
					msRemaining = (int) millisUntilFinished;
					for (TurnListener listener : listeners)
						listener.onTimerTick(msRemaining);
				}
			}

			protected final ConstPlayer player;
			protected final int team;
			protected final int totalTurnLengthMS;
			protected int msRemaining;

			/**
			 * The player and team index are copied out now, so advancing the shared selector later
			 * does not change whose turn this is.
			 */
			ConstTurnMachine(PlayerSelector player, int milliseconds) {
				assert player != null;
				state = TurnState.ready;
				this.player = player.get();
				this.team = player.getTeamIndex();
				totalTurnLengthMS = msRemaining = milliseconds;
				listeners = new WeakList<>(1);
				score = 0;
			}
			ConstTurnMachine(PlayerSelector player) {
				// The default turn length is 60000 ms, one minute.
				this(player, 60000);
			}

			private void writeObject(ObjectOutputStream out) throws IOException {
				out.defaultWriteObject();
			}
			private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
				in.defaultReadObject();
				// Listeners are not serialized, so they start empty and must register again after
				// loading.
				listeners = new WeakList<>();
			}

			@Override
			public void addListener(TurnListener l)
					throws IllegalStateException {
				// The duplicate check runs only when assertions are enabled.
				assert ! listeners.contains(l);
				listeners.add(l);
				if (clock == null && state == TurnState.play) {
					clock = new TurnClock();
					clock.start();
				}
			}
			@Override
			public void removeListener(TurnListener l)
					throws IllegalStateException {
				listeners.remove(l);
			}

			protected void notifyTurnPlay() {
				for (TurnListener l : listeners)
					l.onTurnPlay();
			}
			protected void notifyTurnPause(long msRemaining) {
				for (TurnListener l : listeners)
					l.onTurnPause(msRemaining);
			}
			protected void notifyTurnFinish() {
				for (TurnListener l : listeners)
					l.onTurnFinish();
			}
			protected void notifyPass() {
				for (TurnListener l : listeners)
					l.onPass();
			}
			protected void notifyLastName() {
				for (TurnListener l : listeners)
					l.onLastName();
			}
			protected void notifyScorePoint(int newScore) {
				for (TurnListener l : listeners)
					l.onScorePoint(newScore);
				// The game-level notification reports whatever scores[team] holds at that moment,
				// so the team score should be updated before this is called.
				ConstGameMachine.this.notifyScorePoint(team);
			}
			protected void notifyUndoScorePoint(int newScore) {
				for (TurnListener l : listeners)
					l.onUndoScorePoint(newScore);
				ConstGameMachine.this.notifyLosePoint(team);
			}

			@Override
			public TurnState getState() {
				return state;
			}
			@Override
			public ConstPlayer getPlayer() {
				return player;
			}
			public String getCurrentName() {
				return currentName == null ? null : currentName.getName();
			}
			@Override
			public String getPassedName() {
				return passedName == null ? null : passedName.getName();
			}
			@Override
			public boolean canPass() {
				// Passing is possible while a passed name is being held or while the pool still
				// has names.
				return passedName != null
						|| ! unguessedNames.isEmpty();
			}
			@Override
			public int getScore() {
				return score;
			}
			@Override
			public long getTime() throws IllegalStateException {
				return msRemaining;
			}
			public GameState getRound() {
				return round;
			}
			@Override
			public String getPreviousGuessedName() {
				return lastName == null ? null : lastName.getName();
			}
			public boolean isLocal() { return true; }
			protected void shuffleIn(Name name) {
				// nextInt(size + 1) allows every slot including the end. For example, a pool of 3
				// gives 4 possible positions, 0 through 3.
				int randomPosition = rng.nextInt(unguessedNames.size() + 1);
				unguessedNames.add(randomPosition, name);
			}
			/**
			 * The steps run in this order: mark the turn finished, return the current name and any
			 * passed name to the pool at random positions, notify the turn listeners, then advance
			 * the player and notify the transit listeners. currentName is dereferenced, so it must
			 * be non-null here.
			 */
			protected void handleTimeUp() {
				state = TurnState.finished;
				currentName.handleTimeUp(currentNameAppeared);
				shuffleIn(currentName);
				currentName = null;
				if (passedName != null) {
					passedName.handleTimeUp(passedNameMS);
					shuffleIn(passedName);
					passedName = null;
				}
				for (TurnListener listener : listeners)
					listener.onTurnFinish();
				handleTurnFinished();
			}
		}

		/**
		 * This constructor gathers every player's names in team order, then shuffles them with the
		 * game's shared rng.
		 */
		protected ConstRoundMachine(PlayerSelector firstPlayer) {
			unguessedNames = new LinkedList<>();
			getNames(unguessedNames);
			Collections.shuffle(unguessedNames, rng);
			currentPlayer = firstPlayer;
		}
		/**
		 * This constructor uses the given list itself as the pool, without shuffling it.
		 */
		protected ConstRoundMachine(PlayerSelector firstPlayer,
									LinkedList<Name> names) {
			currentPlayer = firstPlayer;
			unguessedNames = names;
		}

		protected LinkedList<Name> unguessedNames;
		protected PlayerSelector currentPlayer;

		/**
		 * The selector advances before the listeners run, so each listener gets getTurn() together
		 * with the next player to go.
		 */
		private void handleTurnFinished() {
			currentPlayer.advance();
			ConstTurnMachine tm = getTurn();
			for (TransitListener l : transitListeners) {
				l.onTurnFinish(tm, currentPlayer.get());
			}
		}
	}

	static public enum RoundState {
	    /**
		 * The state where the round is ready to start, and is waiting for the start of the first turn
		 */
		ready,
		/**
		 * The state where the turns for this round are taking place
		 */
		play,
		/**
		 * The state where there are no more names to be guessed and the last turn has finished
		 */
		finished;
	}

	/**
	 * Selects players in order from each team
	 */
	public final class PlayerSelector implements Serializable {
		/**
		 * The starting team and a starting index within it are chosen at random, so the starting
		 * team must have at least one player for nextInt. Each other team starts at the same
		 * index, or at 0 if it is too small. For example, start team 1 with 3 players picks index
		 * 2, and team 0 with 2 players gets 0.
		 */
		PlayerSelector(Random rng) {
			currentTeamIndex = rng.nextInt(teams.size());
			nextPlayerPerTeam = new int[teams.size()];
			int i = currentTeamIndex;
			int playersInStartingTeam = getTeam(currentTeamIndex).numberOfPlayers();
			int startingPlayer = rng.nextInt(playersInStartingTeam);
			nextPlayerPerTeam[i] = startingPlayer;
			// The loop walks the teams cyclically from the one after the start and stops on
			// wrapping back. Once startingPlayer drops to 0 it stays 0 for every later team.
			for (;;) {
				i = (i + 1) % nextPlayerPerTeam.length;
				if (i == currentTeamIndex)
					break;
				if (startingPlayer >= getTeam(i).numberOfPlayers()) //in case teams differ in size, start from top of team
					startingPlayer = 0;
				nextPlayerPerTeam[i] = startingPlayer;
			}
		}

		private int currentTeamIndex;
		private int[] nextPlayerPerTeam;

		Player get() {
			return teams.get(currentTeamIndex)
					.getPlayer(nextPlayerPerTeam[currentTeamIndex]);
		}

		int getTeamIndex() {
			return currentTeamIndex;
		}

		/**
		 * This moves the current team to its next player, wrapping at its size, and then hands the
		 * turn to the next team, wrapping at the team count. For example, with 2 teams and team 0
		 * on index 1 of 2, team 0 resets to 0 and team 1 becomes current.
		 */
		ConstPlayer advance() {
			++nextPlayerPerTeam[currentTeamIndex];
			if (nextPlayerPerTeam[currentTeamIndex]
					== teams.get(currentTeamIndex).numberOfPlayers())
				nextPlayerPerTeam[currentTeamIndex] = 0;
			++currentTeamIndex;
			if (currentTeamIndex == teams.size())
				currentTeamIndex = 0;
			return get();
		}
	}

	static public enum TurnState {
		ready,
		pause,
		play,
		finished
	}


	/**
	 * Random number generator
	 */
	protected Random rng = new Random();
	/**
	 * Contains in this enum the current state of the game, so as that
	 * methods can be more easily called in the correct order (e.g. you can only start the game,
	 * etc.)
	 */
	protected GameState round = GameState.setup;

	/**
	 * Transients
	 */
	protected transient WeakList<TransitListener> transitListeners;
	protected transient WeakList<ScoreListener> scoreListeners;

	/**
	 * The teams in the game. Invariant: all elements non-null.
	 */
	protected List<Team> teams;
	/**
	 * The scores are indexed by team index and read by getScore and the score notifications.
	 */
	protected int[] scores;

	/**
	 * The team-name and colour resource arrays need at least numTeams entries. Entry i becomes the
	 * team with id i.
	 */
	public ConstGameMachine(Resources r) {
		teams = new ArrayList<>(numTeams);
		final String[] teamNames = r.getStringArray(R.array.teams);
		final int[] colours = r.getIntArray(R.array.team_colours);
		for (int i = 0; i < numTeams; ++i)
			teams.add(new Team(i, teamNames[i], colours[i]));
		transitListeners = new WeakList<>(4);
		scoreListeners = new WeakList<>(numTeams);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		transitListeners = new WeakList<>(4);
		scoreListeners = new WeakList<>(numTeams);
		// The start flag is transient, so it is recomputed from the loaded teams.
		checkIfGameCanStart();
	}
	
	/**
	 * Adds a new listener for state transition events (give this to your Activity!)
	 * Assertion: listener is new
	 * @throws java.lang.NullPointerException if the listener is null
	 */
	public void addTransitListener(TransitListener listener) throws NullPointerException {
		assert ! transitListeners.contains(listener);
		if (listener == null)
			throw new NullPointerException();
		transitListeners.add(listener);
	}
	/** Removes a listener for state transition events */
	public void removeTransitListener(TransitListener listener) {
		transitListeners.remove(listener);
	}
	/**
	 * Adds a new listener for score events
	 * Assertion: listener is new
	 */
	public void addScoreListener(ScoreListener listener) {
		assert ! scoreListeners.contains(listener);
		if (listener == null)
			throw new NullPointerException();
		scoreListeners.add(listener);
	}
	/** Removes a listener for score events */
	public void removeScoreListener(ScoreListener listener) {
		scoreListeners.remove(listener);
	}
	protected void notifyPlayerListChanged() {
		for (TransitListener l : transitListeners) {
			l.onPlayerListChanged();
		}
	}
	protected void notifyGameStart(ConstPlayer firstPlayer) {
		for (TransitListener l : transitListeners) {
			l.onGameStart(firstPlayer);
		}
	}
	/**
	 * By this point handleNoMoreNames has already moved round on, so listeners see the upcoming
	 * round.
	 */
	protected void notifyRoundFinish() {
		for (TransitListener l : transitListeners)
			l.onRoundFinish(getRoundMachine(), round);
	}
	protected void notifyGameOver() {
		for (TransitListener l : transitListeners)
			l.onGameOver(this);
	}
	protected void notifyTurnReady(ConstRoundMachine.ConstTurnMachine turn) {
		for (TransitListener l : transitListeners)
			l.onTurnReady(turn);
	}
	protected void notifyScorePoint(int team) {
		for (ScoreListener l : scoreListeners)
			l.onScorePoint(team, scores[team]);
	}
	protected void notifyLosePoint(int team) {
		for (ScoreListener l : scoreListeners)
			l.onLosePoint(team, scores[team]);
	}


	/**
	 * Each exhausted pool moves describe to one_word, and one_word to mime, followed by a
	 * round-finish notice. After mime the game is finished: game-over is notified, the round
	 * machine is reset and the round-finish notice is skipped. Any other state throws
	 * WrongRoundExn.
	 */
	protected void handleNoMoreNames(long remainingTime, PlayerSelector selector) {
		switch (round) {
			case describe:
				round = GameState.one_word;
				break;
			case one_word:
				round = GameState.mime;
				break;
			case mime:
				round = GameState.finished;
				notifyGameOver();
				resetRoundMachine();
				return;
			default:
				throw new WrongRoundExn(round);
		}
		notifyRoundFinish();
	}
	protected abstract void resetRoundMachine();

	/**
	 * Outside setup the flag is left untouched. In setup it becomes true only if every team has at
	 * least one player and every player holds exactly namesPerPlayer names. Any early return
	 * leaves it false.
	 */
	protected void checkIfGameCanStart() {
		if (round == GameState.setup) {
			gameCanStart = false;

			for (ConstTeam t : teams) {
				if (t.numberOfPlayers() < 1)
					return;
				for (ConstPlayer p : t.constPlayers()) {
					if (p.getNumberOfNames() != namesPerPlayer)
						return;
				}
			}
			gameCanStart = true;
		}
	}

	public abstract ConstRoundMachine getRoundMachine();

	public final int getNamesPerPlayer() {
		return namesPerPlayer;
	}
	/**
	 * The game is fresh only while no team has been renamed or has members.
	 */
	public boolean isFresh() {
		for (ConstTeam t : teams)
			if (! t.isFresh())
				return false;
		return true;
	}
	/**
	 * Whether every team has players and every player has entered all names.
	 * @throws WrongRoundExn if the game is not in setup
	 */
	public boolean canGameStart() throws WrongRoundExn {
		if (round != GameState.setup)
			throw new WrongRoundExn(round);
		return gameCanStart;
	}
	public int countEmptyTeams() {
		int result = 0;
		for (ConstTeam t : teams) {
			if (t.numberOfPlayers() == 0)
				++result;
		}
		return result;
	}
	/**
	 * This counts players holding fewer than namesPerPlayer names.
	 */
	public int countUnreadyPlayers() {
		int result = 0;
		for (ConstTeam t : teams)
			for (ConstPlayer p : t.constPlayers())
				if (p.getNumberOfNames() < namesPerPlayer)
					++result;
		return result;
	}
	public Iterable<ConstTeam> teams() {
		return new ConstifyIterable<>(teams);
	}
	public int getNumberOfTeams() {
		return numTeams;
	}
	public TeamsAdapter getTeamsAdapter() {
		return new TeamsAdapter(teams);
	}
	/**
	 * Names are appended in team order, then player order, and the output is not cleared first.
	 */
	public void getNames(Collection<? super Name> output) {
		for (ConstTeam t : teams)
			for (ConstPlayer p : t.constPlayers())
				for (Name n : p.names())
					output.add(n);
	}
	/**
	 * This asks the player's own team rather than searching this game's team list.
	 */
	public boolean contains(ConstPlayer p) {
		return p.getTeam().contains(p);
	}

	/**
	 * Returns the number of players in the game
	 */
	public int getNumberOfPlayers() {
		int result = 0;
		for (ConstTeam t : teams)
			result += t.numberOfPlayers();
		return result;
	}

	/**
	 * Extracts a player based on the name, or null if not found. (Note that different players may
	 * have the same name.)
	 */
	public ConstPlayer getPlayerByName(String name) {
		// This returns the first match in team order, comparing with equals on the stored name
		// without normalizeName.
		for (ConstTeam t : teams)
			for (ConstPlayer p : t.constPlayers())
				if (p.getName().equals(name))
					return p;
		return null;
	}

	/**
	 * Returns the number of names the player has left to enter (0 meaning none left)
	 */
	public int getNamesLeftFor(ConstPlayer whose) {
		return getNamesPerPlayer() - whose.getNumberOfNames();
	}

	public ConstTeam getTeam(int i) {
		return teams.get(i);
	}

	/**
	 * The player goes to the team with the fewest players, and the strict comparison sends ties to
	 * the lowest index. Sizes 2 and 2 give team 0, while sizes 3 and 2 give team 1.
	 */
	public Player newPlayer() {
		int leastPlayers = Integer.MAX_VALUE;
		int team = 0;
		for (int i = 0; i < numTeams; ++i) {
			ConstTeam t = teams.get(i);
			int p = t.numberOfPlayers();
			if (p < leastPlayers) {
				team = i;
				leastPlayers = p;
			}
		}
		return new Player(team, teams.get(team));
	}

	public GameState getRound() {
		return round;
	}

	public int getScore(int team) {
		return scores[team];
	}

	public boolean isInProgress() {
		switch (round) {
			case describe:
			case mime:
			case one_word:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Executes a function with the game machine
	 */
	public abstract void withLock(Receiver machine);
}
