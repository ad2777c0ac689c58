/*
 * allDone() runs on the last task's thread, or on start()'s caller.
 */
package scheduler2;

/**
 * Told by Scheduler2 when the last task of a run has ended.
 */
public interface SchedulerClient {
	void allDone();
}
