// Stand-in for the Google Play Games services client (sign-in, achievements, leaderboards,
// events, saved games) that ArmActivity calls. Sign-in always succeeds as a local player; what
// the game records is kept in memory, where tests can read it; the saved game keeps the last bytes
// saved. The service's own screens are plain Android dialogs over the game, built from what it holds.
package velnerel.stub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

public class PlayGames {
	public static boolean bSignedIn;
	public static final HashSet<String> unlocked = new HashSet<String>();
	// achievement id -> steps, leaderboard id -> best score, event id -> total
	public static final HashMap<String, Integer> increments = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> scores = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> events = new HashMap<String, Integer>();
	public static byte[] savedGame;

	/** What picking the saved game does with its bytes. */
	public interface OnPick {
		void onPick(byte[] data);
	}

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

	/** Each achievement unlocked or incremented, with its steps. */
	public static void showAchievements(Activity a) {
		TreeSet<String> ids = new TreeSet<String>(unlocked);
		ids.addAll(increments.keySet());
		StringBuilder sb = new StringBuilder();
		for (String id : ids)
			sb.append(id).append(unlocked.contains(id) ? " unlocked" : "")
					.append(increments.containsKey(id) ? " steps " + increments.get(id) : "").append('\n');
		show(a, "Achievements", ids.isEmpty() ? "None yet" : sb.toString().trim());
	}

	/** The board's id and the best score submitted to it. */
	public static void showLeaderboard(Activity a, String id) {
		show(a, "Leaderboard", id + "\n" + (scores.containsKey(id) ? "Best score " + scores.get(id) : "No score"));
	}

	static void show(Activity a, String title, String msg) {
		new AlertDialog.Builder(a).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}

	/** The saved game, if any, and a cancel button; picking the save hands its bytes to cb. */
	public static void showSavedGames(Activity a, final OnPick cb) {
		final byte[] data = load();
		AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle("Saved games").setNegativeButton(android.R.string.cancel, null);
		if (data == null)
			b.setMessage("No saved game");
		else
			b.setItems(new String[] { "Saved game" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					cb.onPick(data);
				}
			});
		b.show();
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
