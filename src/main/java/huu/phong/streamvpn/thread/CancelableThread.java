/*
 * Thread that tracks its own lifecycle in a Status field and can be cancelled: cancel(true) on a
 * running thread interrupts it and wakes every thread waiting on lock.
 */
package huu.phong.streamvpn.thread;

public class CancelableThread extends Thread {
	
	public final Object lock = new Object();
	
	public Status mStatus;
	public boolean mCancel;
	
	public CancelableThread() {
		super();
		mStatus = Status.PENDING;
	}
	
	public void cancel(boolean cancel) {
		if(mCancel == cancel)
			return;

		mCancel = cancel;
		if(mCancel && isRunning()) {
			interrupt();
			releaseLock();
		}
		
		mStatus = Status.CANCELLING;
	}
	
	@Override
	public synchronized void start() {
		super.start();
		mStatus = Status.RUNNING;
	}
	
	public boolean isCancelled() {
		return mCancel;
	}
	
	public boolean isRunning() {
		return mStatus == Status.RUNNING;
	}
	
	public void releaseLock() {
		synchronized(lock) {
			lock.notifyAll();
		}
	}
}
