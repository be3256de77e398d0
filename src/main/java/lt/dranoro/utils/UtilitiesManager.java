/*
 * Gives out an activity's utilities by asking the activity, so both return the same AndroidSystem
 * object.
 */
package lt.dranoro.utils;

import lt.dranoro.activities.SMActivity;

/**
 * Simple utilities of an activity.
 */
public class UtilitiesManager {
	private SMActivity activity;

	public UtilitiesManager(SMActivity activity) {
		this.activity = activity;
	}

	/**
	 * @return the activity's own system information
	 */
	public AndroidSystem getSystem() {
		return activity.getSystem();
	}
}
