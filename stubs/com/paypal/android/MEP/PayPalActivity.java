// Stand-in for the PayPal payment screen (billing, not rebuilt here). It answers unpaid: the
// delegate hears that the payment was cancelled, unless a test's own call set it to pay.
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {
	public static final String EXTRA_RESULT_DELEGATE = "com.paypal.android.MEP.RESULT_DELEGATE";
	public static PayPal _paypal;
	private static boolean paidForTest;

	/** For tests only: whether the next payments succeed. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalResultDelegate delegate =
				(PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_RESULT_DELEGATE);
		if (paidForTest) {
			delegate.onPaymentSucceeded("TEST-PAY-KEY", "COMPLETED");
			setResult(RESULT_OK);
		} else {
			delegate.onPaymentCanceled("CANCELED");
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
