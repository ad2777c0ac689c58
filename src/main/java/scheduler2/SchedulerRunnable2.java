/*
 * stop() comes from stopAll()'s thread while run() may be under way.
 */
package scheduler2;

/**
 * A task for Scheduler2; stop() asks a running task to end early.
 */
public abstract class SchedulerRunnable2 implements Runnable {
	public abstract void stop();
}
