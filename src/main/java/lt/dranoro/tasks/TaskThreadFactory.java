package lt.dranoro.tasks;

import java.util.concurrent.ThreadFactory;

/**
 * Simple thread factory that counts created threads.
 */
public class TaskThreadFactory implements ThreadFactory {
	/**
	 * Thread prefix.
	 */
	private String prefix = null;

	/**
	 * Thread priority.
	 */
	private int priority = 0;

	/**
	 * Counts created threads from this factory.
	 */
	private int counter = 0;

	/**
	 * Creates a new thread factory.
	 * 
	 * @param prefix
	 *            thread prefix to use.
	 * @param priority
	 *            priority to set. Acceptable values are from
	 *            {@code Thread.MIN_PRIORITY} to {@code Thread.MAX_PRIORITY}.
	 */
	public TaskThreadFactory(String prefix, int priority) {
		// Out-of-range priorities are clamped instead of rejected, since Thread.setPriority would
		// throw for them.
		if (priority > Thread.MAX_PRIORITY)
			this.priority = Thread.MAX_PRIORITY;
		else if (priority < Thread.MIN_PRIORITY)
			this.priority = Thread.MIN_PRIORITY;
		else
			this.priority = priority;

		if (prefix == null)
			this.prefix = "";
		else
			this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		// Names run prefix-0, prefix-1 and so on. A null prefix gives "-0", "-1".
		Thread t = new Thread(r, prefix + "-" + counter++);
		t.setPriority(priority);
		return t;
	}
}
