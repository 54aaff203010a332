/*
 * Tests the purchase screen, with BillingService told through answerForTest whether billing is
 * supported and whether the purchase is paid. Each test opens BillingActivity as buy PRO would,
 * clicks buy and reads the result dialog. PRO must be saved only for a paid purchase, and after a
 * paid purchase OK returns to the start screen.
 */
package com.alvatra.accontrol.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alvatra.accontrol.AppTestBase;
import com.alvatra.accontrol.ConnectionTypeActivity;
import com.alvatra.accontrol.MainApplication;
import com.alvatra.accontrol.R;
import com.alvatra.accontrol.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends AppTestBase {

	/**
	 * answerForTest is a static setting that outlives a test, so it is set back to supported and
	 * unpaid, the case the first test relies on, before the next test runs.
	 */
	@After
	public void storeAnswersUnpaidAgain() {
		BillingService.answerForTest(true, false);
	}

	/** The billing screen as Buy PRO opens it. */
	private static BillingActivity openBilling() {
		// The app is started first, and the billing screen is then built directly with the product
		// extra that buy PRO passes.
		ConnectionTypeActivity start = startApp();
		Intent intent = new Intent(start, BillingActivity.class).putExtra("product_sku", "synergy_pro");
		return Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
	}

	private static String buy(BillingActivity billing) {
		// Returns the description of the dialog showing after the buy click, which is the result
		// dialog.
		billing.findViewById(R.id.billing_button_buy).performClick();
		waitFor("the result", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_billingresult_textview_description)).getText().toString();
	}

	@Test
	public void buyIsAnsweredUnpaidAndProStaysOff() {
		BillingActivity billing = openBilling();
		assertEquals("PRO: schedules and every unit on the gate",
				((TextView) billing.findViewById(R.id.billing_textview_producttitle)).getText().toString());
		assertEquals("The purchase was not completed.", buy(billing));
		assertFalse(MainApplication.userSettings.isProVersion());
		assertFalse(new UserSettings(billing).isProVersion());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_billingresult_button_ok).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void billingNotSupportedShowsTheNotAvailableDialog() {
		BillingService.answerForTest(false, false);
		BillingActivity billing = openBilling();
		assertEquals("Purchases are not available on this device.", buy(billing));
		assertFalse(new UserSettings(billing).isProVersion());
	}

	@Test
	public void paidPurchaseSavesProAndReturnsToTheConnectionScreen() {
		BillingService.answerForTest(true, true);
		BillingActivity billing = openBilling();
		assertEquals("Thank you! PRO: schedules and every unit on the gate is now active.", buy(billing));
		assertTrue(new UserSettings(billing).isProVersion());

		Dialog confirmation = ShadowDialog.getLatestDialog();
		confirmation.findViewById(R.id.dialog_billingresult_button_ok).performClick();
		Intent start = shadowOf(billing).getNextStartedActivity();
		assertEquals(ConnectionTypeActivity.class.getName(), start.getComponent().getClassName());
		// CLEAR_TOP brings back the existing start screen instead of putting a new one above
		// billing.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(billing.isFinishing());
	}
}
