// Stand-in for the Google Play Games services client (sign-in, achievements, leaderboards,
// events, saved games) that ArmActivity calls. Sign-in always succeeds as a local player; what
// the game records is kept in memory, where tests can read it; the "show ... UI" calls show
// nothing; the saved game keeps the last bytes saved.
package velnerel.stub;

import java.util.HashMap;
import java.util.HashSet;

public class PlayGames {
	public static boolean bSignedIn;
	public static final HashSet<String> unlocked = new HashSet<String>();
	// achievement id -> steps, leaderboard id -> best score, event id -> total
	public static final HashMap<String, Integer> increments = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> scores = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> events = new HashMap<String, Integer>();
	public static byte[] savedGame;
	// the last UI asked for: "achievements", "savedGames" or the leaderboard id
	public static String lastShown;

	public static void signIn() {
		bSignedIn = true;
	}

	public static void signOut() {
		bSignedIn = false;
	}

	public static boolean isSignedIn() {
		return bSignedIn;
	}

	// Like the real client, nothing is recorded while signed out.
	public static void unlock(String id) {
		if (bSignedIn)
			unlocked.add(id);
	}

	public static void increment(String id, int n) {
		if (bSignedIn)
			increments.put(id, n + (increments.containsKey(id) ? increments.get(id) : 0));
	}

	public static void submitScore(String id, int score) {
		if (bSignedIn && (!scores.containsKey(id) || scores.get(id) < score))
			scores.put(id, score);
	}

	public static void submitEvent(String id, int n) {
		if (bSignedIn)
			events.put(id, n + (events.containsKey(id) ? events.get(id) : 0));
	}

	public static void showAchievements() {
		lastShown = "achievements";
	}

	public static void showLeaderboard(String id) {
		lastShown = id;
	}

	public static void showSavedGames() {
		lastShown = "savedGames";
	}

	public static void save(byte[] data) {
		if (bSignedIn)
			savedGame = data;
	}

	/**
	 * The last bytes saved, or null.
	 */
	public static byte[] load() {
		return bSignedIn ? savedGame : null;
	}
}
