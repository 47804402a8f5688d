// Stand-in for the PayPal payment library's checkout button: a plain button with a word on it.
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {
	public CheckoutButton(Context context) {
		super(context);
		setText("Checkout");
	}

	/** Readies the button for another checkout. */
	public void updateButton() {
		setEnabled(true);
	}
}
