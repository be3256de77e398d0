/*
 * Chains uncaught exceptions. Each one is logged, reported to the configured listener if there is
 * one, and then passed to the handler that was the default when this object was built.
 */
package lt.dranoro.utils;

import lt.dranoro.activities.SMActivity;

/**
 * Tells the activity's crash listener of an uncaught exception, then hands the exception on to
 * the handler that was the default before it.
 */
public class ApplicationCrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Listener called on unexpected application crash.
	 */
	public interface ApplicationCrashListener {
		public void onApplicationCrash(Thread thread, Throwable throwable);
	}

	private ApplicationCrashListener listener;
	private Thread.UncaughtExceptionHandler previousHandler;

	public ApplicationCrashHandler(SMActivity activity) {
		listener = activity.getConfig().getApplicationCrashListener();
		// The default handler is read here, so this object has to be created before it is
		// installed as the default. Otherwise it would hand exceptions to itself.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		L.log(L.TAG, throwable, "Application crashed.");
		if (listener != null) {
			listener.onApplicationCrash(thread, throwable);
		}
		// With no earlier handler, the exception stops here after the log and the listener.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}
}
