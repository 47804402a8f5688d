/*
 * Receives the PayPal library's payment outcome callbacks and reports them through static state on
 * TNT. A success first calls TNT.doPurchase, and every outcome writes to TNT.result a message
 * whose first line names it.
 */
package com.renvetec.android.armytd;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

public class ResultDelegate implements PayPalResultDelegate, Serializable 
{

	private static final long serialVersionUID = 10021L;

	public void onPaymentSucceeded( String payKey, String paymentStatus )
	{
		// The purchase is granted before the success text is stored.
		TNT.doPurchase(1000);
		TNT.result = "SUCCESS\n" +
				"You have successfully completed your transaction.";
	}
	public void onPaymentFailed( String paymentStatus, String correlationID, String payKey, 
			  String errorID, String errorMessage )
	{
		TNT.result = "FAILURE\n" +
				errorMessage +
				"Error ID: " + errorID + "\n" +
				"Correlation ID: " + correlationID + "\n" +
				"Pay Key: " + payKey;
	}
	public void onPaymentCanceled( String paymentStatus )
	{
		TNT.result = "CANCELED\n" +
				"The transaction has been cancelled.";
	}
}
