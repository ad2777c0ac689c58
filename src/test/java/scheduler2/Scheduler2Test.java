/*
 * Checks Scheduler2 with tasks that block on a latch. The test object is itself the client, and
 * task threads and allDone() update its counters under its own monitor.
 */
package scheduler2;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class Scheduler2Test implements SchedulerClient {
	private int started, running, maxRunning, allDone;
	private CountDownLatch done = new CountDownLatch(1);

	@Override
	public synchronized void allDone() {
		allDone++;
		done.countDown();
	}

	/** Runs until stopped or until millis have passed. */
	private class Task extends SchedulerRunnable2 {
		private CountDownLatch stopped = new CountDownLatch(1);
		private long millis;

		Task(long millis) {
			this.millis = millis;
		}

		@Override
		public void run() {
			synchronized (Scheduler2Test.this) {
				started++;
				maxRunning = Math.max(maxRunning, ++running);
			}
			try {
				stopped.await(millis, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// ends
			}
			synchronized (Scheduler2Test.this) {
				running--;
			}
		}

		@Override
		public void stop() {
			stopped.countDown();
		}
	}

	private Scheduler2 start(int tasks, long millis) {
		Scheduler2 s = new Scheduler2(this, 3);
		for (int i = 0; i < tasks; i++) {
			s.addTask(new Task(millis));
		}
		s.start();
		return s;
	}

	@Test
	public void runsAllTasksNeverMoreThanMaxThreadsAndCallsAllDoneOnce() throws Exception {
		// Ten 50 ms tasks, three at a time, take about four waves. The 100 ms pause after the
		// latch gives a second allDone() time to show.
		start(10, 50);
		done.await(10, TimeUnit.SECONDS);
		Thread.sleep(100);
		assertEquals(10, started);
		assertEquals(3, maxRunning);
		assertEquals(1, allDone);
	}

	@Test
	public void stopAllDropsQueuedTasksAndStopsRunningOnes() throws Exception {
		Scheduler2 s = start(10, 60000);
		// start() put three tasks in the running list before it returned, so stopAll() reaches all
		// three. A latch counted down before its await makes that await return at once.
		s.stopAll();
		done.await(10, TimeUnit.SECONDS);
		Thread.sleep(100);
		assertEquals(3, started);
		assertEquals(1, allDone);
	}
}
