package lt.dranoro.tasks;

import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import lt.dranoro.interfaces.LifeCycle;
import lt.dranoro.utils.L;

/**
 * Manages thread tasks. Internally uses an ExecutorService and takes over the
 * life-cycle management. Be aware no tasks are allowed to be launched after
 * {@link #onDestroy()} was called.
 */
public class TaskManager implements LifeCycle {

	/**
	 * A task is due when executionTime is at or before the current time. Starting at 0 makes a new
	 * task due on the first check.
	 */
	private class PeriodicTask {

		public Runnable runnable;
		public long frequency, executionTime = 0;

		/**
		 * Creates a new instance with the specified parameters.
		 * 
		 * @param runnable
		 *            - runnable to execute.
		 * @param frequency
		 *            - execution interval in ms.
		 */
		public PeriodicTask(Runnable runnable, long frequency) {
			this.runnable = runnable;
			this.frequency = frequency;
		}
	}

	/**
	 * Executor service.
	 */
	private ExecutorService executorService = null;

	/**
	 * Handler used to post periodic tasks.
	 */
	private Handler handler;

	/**
	 * List of periodic tasks.
	 */
	private ArrayList<PeriodicTask> periodicTasks = new ArrayList<TaskManager.PeriodicTask>();

	/**
	 * Creates a new task manager instance.
	 * 
	 * @param handler
	 *            handler that periodic tasks are posted to
	 * @param threadPoolSize
	 *            thread pool size, 0 or less for a cached pool
	 */
	public TaskManager(Handler handler, int threadPoolSize) {
		// Default threads are named "Thread-0", "Thread-1" and so on, at minimum priority.
		this(handler, threadPoolSize, new TaskThreadFactory("Thread", Thread.MIN_PRIORITY));
	}

	/**
	 * Creates a new task manager instance.
	 * 
	 * @param handler
	 *            handler that periodic tasks are posted to
	 * @param threadPoolSize
	 *            thread pool size, 0 or less for a cached pool
	 * @param threadFactory
	 *            ThreadFactory
	 */
	public TaskManager(Handler handler, int threadPoolSize, TaskThreadFactory threadFactory) {
		this.handler = handler;
		if (threadPoolSize > 0)
			executorService = Executors.newFixedThreadPool(threadPoolSize, threadFactory);
		else
			executorService = Executors.newCachedThreadPool(threadFactory);

		// Periodic tasks execution
		execute(new Runnable() {

			@Override
			public void run() {
				// This loop occupies one pool thread for the manager's lifetime, so a fixed pool
				// of size n leaves n-1 threads for other tasks. It exits when interrupted, as
				// shutdownNow does, or once onDestroy has shut the executor down.
				while (!Thread.interrupted() && !executorService.isShutdown()) {
					try {
						// Checks every 10 ms, so a periodic task is posted up to about 10 ms after
						// it falls due.
						Thread.sleep(10);
						synchronized (periodicTasks) {
							if (periodicTasks.size() == 0)
								continue;

							long currTime = System.currentTimeMillis();
							for (PeriodicTask pt : periodicTasks) {

								if (pt.executionTime <= currTime) {
									// The runnable is only posted here and runs later on the
									// handler's thread.
									handler.post(pt.runnable);
									// The next run counts from the check time, not the previous
									// due time, so lateness accumulates. With frequency 1000, a
									// task checked at 1005 next falls due at 2005.
									pt.executionTime = currTime + pt.frequency;
								}
							}
						}
					} catch (InterruptedException e) {
						L.d("Periodic task thread interrupted.");
						return;
					}
				}
			}
		});
	}

	/**
	 * Executes given task. Will print warning if task is null. To check if task
	 * is accepted for execution refer to logcat as well. If task is not
	 * accepted, a message will be printed.
	 * 
	 * @param task
	 *            - task to execute.
	 */
	public final void execute(Runnable task) {
		if (task == null) {
			L.w("Null task specified for TaskManager.");
			return;
		}
		try {
			// Rejected tasks, for example after shutdown, are logged instead of thrown.
			executorService.execute(task);
		} catch (RejectedExecutionException e) {
			L.e("Task not accepted for execution. Details: %s.", e.toString());
		}
	}

	/**
	 * Executes periodic task on the handler's thread.
	 * 
	 * @param task
	 *            - task to execute.
	 * @param freq
	 *            - execution frequency in milliseconds.
	 */
	public final void executePeriodicTask(Runnable task, long freq) {
		if (task == null) {
			L.w("Null task specified for executePeriodicTask.");
			return;
		}
		synchronized (periodicTasks) {
			// The same runnable may be added more than once, and each entry keeps its own
			// schedule.
			periodicTasks.add(new PeriodicTask(task, freq));
		}
	}

	/**
	 * Stops executing periodic task that was previously set for periodic
	 * execution. Do nothing if the given task wasn't added for periodic
	 * execution or previously stopped.
	 * 
	 * @param task
	 *            - task to stop executing in periodic manner.
	 */
	public final void stopPeriodicTask(Runnable task) {
		if (task == null) {
			L.w("Null task specified for stopPeriodicTask.");
			return;
		}
		synchronized (periodicTasks) {
			// Removes only the first entry holding this exact runnable instance. Breaking right
			// after remove stops the for-each from continuing over the modified list.
			for (PeriodicTask pt : periodicTasks) {
				if (pt.runnable == task) {
					periodicTasks.remove(pt);
					break;
				}
			}
		}
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public final void onStop() {
	}

	@Override
	public void onDestroy() {
		// With a zero timeout no time is spent waiting, and shutdownNow follows at once.
		onDestroy(0);
	}

	/**
	 * Destroys task thread engine and releases all the resources if not
	 * released yet. Will try to interrupt all threads after timeout. See
	 * {@link ExecutorService#awaitTermination(long, TimeUnit)} for timeout
	 * parameter description.
	 */
	public final void onDestroy(int timeoutMsec) {
		// A second call does nothing once the executor has been shut down.
		if (!executorService.isShutdown()) {
			L.d("Releasing task manager.");
			// No new task is taken from here on; queued and running ones get the timeout to end.
			executorService.shutdown();
			try {
				executorService.awaitTermination(timeoutMsec, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				L.w("Problem encountered while awaiting thread termination. Error: %s.", e.toString());
			}
			// Interrupts running threads, which ends the periodic loop, and discards tasks still
			// queued.
			executorService.shutdownNow();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
}
