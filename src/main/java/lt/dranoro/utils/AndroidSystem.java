/*
 * Reports the SDK level of the running Android system. It is read from Build, so it is the same
 * for every activity.
 */
package lt.dranoro.utils;

import android.app.Activity;
import android.os.Build;

/**
 * Information about the Android OS environment of an activity.
 */
public class AndroidSystem {
	private Activity activity;

	public AndroidSystem(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @return SDK level of the running Android OS
	 */
	public int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}
}
