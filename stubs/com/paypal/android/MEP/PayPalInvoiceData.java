// Stand-in for the PayPal payment library's invoice.
package com.paypal.android.MEP;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Tax and shipping are never read in this stub, whereas the real library sends them with the
 * payment.
 */
public class PayPalInvoiceData {
	private BigDecimal tax;
	private BigDecimal shipping;
	private final ArrayList<PayPalInvoiceItem> invoiceItems = new ArrayList<PayPalInvoiceItem>();

	public void setTax(BigDecimal tax) {
		this.tax = tax;
	}

	public void setShipping(BigDecimal shipping) {
		this.shipping = shipping;
	}

	public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
		return invoiceItems;
	}
}
