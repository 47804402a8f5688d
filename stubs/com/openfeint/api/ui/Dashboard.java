// Stand-in for the OpenFeint dashboard: it tells the player that the service is offline.
package com.openfeint.api.ui;

import android.widget.Toast;

import com.openfeint.api.OpenFeint;

public class Dashboard {
	public static void open() {
		Toast.makeText(OpenFeint.getContext(), "The dashboard is offline.", Toast.LENGTH_SHORT).show();
	}
}
