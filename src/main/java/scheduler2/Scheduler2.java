/*
 * Each started task runs on a new thread whose finally block calls back into next(), so a slot is
 * refilled when a task ends even if the task throws. The queue and the running list are guarded by
 * the scheduler's monitor. Tasks added with addTask() are picked up by start() or when a later
 * task ends.
 */
package scheduler2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs queued tasks, each on a thread of its own, never more than maxThreads at once, and tells
 * the client when the last one has ended.
 */
public class Scheduler2 {
	private SchedulerClient client;
	private int maxThreads;
	private LinkedList<SchedulerRunnable2> queue = new LinkedList<>();
	private List<SchedulerRunnable2> running = new ArrayList<>();

	public Scheduler2(SchedulerClient client, int maxThreads) {
		this.client = client;
		this.maxThreads = maxThreads;
	}

	public synchronized void addTask(SchedulerRunnable2 task) {
		queue.add(task);
	}

	/**
	 * Starts queued tasks while fewer than maxThreads run. With none running afterwards the run is
	 * over and the client's allDone() is called.
	 */
	public void start() {
		next(null);
	}

	/**
	 * Takes an ended task out of the running ones and starts queued tasks in its place, in one step,
	 * so that only the last task to end calls allDone().
	 */
	private void next(SchedulerRunnable2 ended) {
		synchronized (this) {
			running.remove(ended);
			// With maxThreads at zero or less nothing starts, and allDone() follows at once with
			// the queue left as it is.
			while (running.size() < maxThreads && !queue.isEmpty()) {
				final SchedulerRunnable2 task = queue.poll();
				running.add(task);
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							task.run();
						} finally {
							next(task);
						}
					}
				}).start();
			}
			if (!running.isEmpty()) {
				return;
			}
		}
		// Called outside the lock, on the last task's thread, or on start()'s caller when nothing
		// ran.
		client.allDone();
	}

	/**
	 * Drops the queued tasks and asks the running ones to stop.
	 */
	public synchronized void stopAll() {
		queue.clear();
		for (SchedulerRunnable2 task : running) {
			task.stop();
		}
	}
}
