/*
 * STAND-IN for the store's billing service, which can't be had here (stubs/, named in the README).
 * It bills nothing: billing is supported and every purchase is answered as not paid (cancelled)
 * for the product asked. Only a test's own call to answerForTest can make it answer "paid" or
 * "billing not supported".
 */
package com.alvatra.accontrol.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {

	public static final int PURCHASE_STATE_PURCHASED = 0;
	public static final int PURCHASE_STATE_CANCELED = 1;

	private static boolean billingSupported = true;
	private static boolean purchasesPaid = false;

	/**
	 * For tests only: how the store answers from now on.
	 */
	static void answerForTest(boolean supported, boolean paid) {
		billingSupported = supported;
		purchasesPaid = paid;
	}

	static boolean isBillingSupported() {
		return billingSupported;
	}

	/**
	 * The store's answer to buying the product: one of the PURCHASE_STATE values.
	 */
	static int purchase(String productId) {
		return purchasesPaid ? PURCHASE_STATE_PURCHASED : PURCHASE_STATE_CANCELED;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
