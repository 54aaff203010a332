package com.alvatra.accontrol.billing;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Asks the store's billing service and hands its answer to the completed handler: the answer is
 * kept in latestPurchase, and the handler gets a message.
 */
public class BillingHelper {

	public static Purchase latestPurchase = null;

	private static Handler completedHandler = null;

	public static class Purchase {
		public final String productId;
		public final int purchaseState;

		public Purchase(String productId, int purchaseState) {
			this.productId = productId;
			this.purchaseState = purchaseState;
		}

		public boolean isPurchased() {
			return purchaseState == BillingService.PURCHASE_STATE_PURCHASED;
		}
	}

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}

	public static boolean isBillingSupported() {
		return BillingService.isBillingSupported();
	}

	public static void requestPurchase(Context context, String sku) {
		Log.v("synlg-acc", "BillingHelper:requestPurchase() sku=" + sku);
		latestPurchase = new Purchase(sku, BillingService.purchase(sku));
		if (completedHandler != null) {
			completedHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * No answer reaches the handler after this.
	 */
	public static void stopService() {
		completedHandler = null;
	}
}
