package huu.phong.streamvpn.thread;

/** Indicates the current status of the task */
public enum Status {

	PENDING,
	RUNNING,
	/**
	 * Cancellation was requested; the thread may still be running.
	 */
	CANCELLING,
	FINISHED,
}
