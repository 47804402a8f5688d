// Stand-in for an OpenFeint achievement: unlocking answers whether it is new in this run, and
// fails while the service has not been initialized.
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.HashSet;
import java.util.Set;

public class Achievement {
	private static final Set<String> unlocked = new HashSet<String>();
	public final String resourceID;

	public abstract static class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);

		public abstract void onFailure(String exceptionMessage);
	}

	public Achievement(String resourceID) {
		this.resourceID = resourceID;
	}

	public void unlock(UnlockCB cb) {
		if (OpenFeint.getContext() == null) {
			cb.onFailure("OpenFeint is not initialized");
			return;
		}
		boolean newUnlock;
		synchronized (unlocked) {
			newUnlock = unlocked.add(resourceID);
		}
		cb.onSuccess(newUnlock);
	}
}
