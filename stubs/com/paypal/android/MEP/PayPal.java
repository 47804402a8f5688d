// Stand-in for the PayPal payment library (billing, not rebuilt here). It starts only while the
// device has a network connection; its checkout runs PayPalActivity, which answers unpaid.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Serializable;

public class PayPal {
	private static PayPal instance;

	private final String appID;
	private final int server;
	private final boolean initialized;
	private String language;
	private int feesPayer;
	private boolean shippingEnabled;
	private boolean dynamicAmountCalculationEnabled;
	private CheckoutButton button;

	private PayPal(Context context, String appID, int server) {
		this.appID = appID;
		this.server = server;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		initialized = network != null && network.isConnected();
	}

	public static PayPal initWithAppID(Context context, String appID, int server) {
		instance = new PayPal(context, appID, server);
		PayPalActivity._paypal = instance;
		return instance;
	}

	public static PayPal getInstance() {
		return instance;
	}

	public boolean isLibraryInitialized() {
		return initialized;
	}

	public void shutdown() {
		instance = null;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setFeesPayer(int feesPayer) {
		this.feesPayer = feesPayer;
	}

	public void setShippingEnabled(boolean shippingEnabled) {
		this.shippingEnabled = shippingEnabled;
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
		dynamicAmountCalculationEnabled = enabled;
	}

	/**
	 * Style and text type are ignored in this stub, unlike the real library, which uses them to
	 * pick the button's look.
	 */
	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		button = new CheckoutButton(context);
		return button;
	}

	/** Gives the Intent that runs the payment; the button waits until updateButton. */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		if (button != null) {
			button.setEnabled(false);
		}
		// The payment is ignored here, unlike the real library, which submits it to PayPal.
		Intent intent = new Intent(context, PayPalActivity.class);
		intent.putExtra(PayPalActivity.EXTRA_RESULT_DELEGATE, (Serializable) delegate);
		return intent;
	}
}
