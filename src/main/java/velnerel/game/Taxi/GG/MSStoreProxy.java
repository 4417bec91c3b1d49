package velnerel.game.Taxi.GG;

import velnerel.game.Taxi.MainView;
import velnerel.stub.Billing;

/**
 * One purchase of product nType. The answer comes back on the GL thread, at the next frame.
 */
public class MSStoreProxy {
	public interface InAppResult {
		void onPurchased(MSStoreProxy proxy, boolean bResult);
	}

	public int nType;

	MSStoreProxy(int nType) {
		this.nType = nType;
	}

	public static void processInApp(int nType, final InAppResult cb) {
		final MSStoreProxy proxy = new MSStoreProxy(nType);
		final boolean bPaid = Billing.purchase(nType);
		MainView.theInstance.queueEvent(new Runnable() {
			@Override
			public void run() {
				cb.onPurchased(proxy, bPaid);
			}
		});
	}
}
