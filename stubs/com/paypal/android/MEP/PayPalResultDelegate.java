// Stand-in for the PayPal payment library's result delegate.
package com.paypal.android.MEP;

public interface PayPalResultDelegate {
	void onPaymentSucceeded(String payKey, String paymentStatus);

	void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID,
			String errorMessage);

	void onPaymentCanceled(String paymentStatus);
}
