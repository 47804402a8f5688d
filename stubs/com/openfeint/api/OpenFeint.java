// Stand-in for the OpenFeint dashboard and achievement service (a sign-in service, not rebuilt
// here): it keeps the context that the game hands it, and the service stays offline.
package com.openfeint.api;

import android.content.Context;

public class OpenFeint {
	private static Context context;

	public static void initialize(Context ctx, OpenFeintSettings settings, OpenFeintDelegate delegate) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}
}
