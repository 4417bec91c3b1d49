package velnerel.game.billing;

import android.app.AlertDialog;

import velnerel.game.Taxi.GG.ArmActivity;

public class InAppVerify {
	/**
	 * A message with an OK button; may be called from any thread.
	 */
	public static void showMessageDialog(final String msg) {
		ArmActivity.mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(ArmActivity.mInstance).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
