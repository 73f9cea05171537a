package huu.phong.streamvpn.thread;

import huu.phong.streamvpn.model.Properties;
import huu.phong.streamvpn.vpn.NetworkCounter;
import huu.phong.streamvpn.vpn.VPNStatus;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class UpdateThread extends Thread {
	
	public LinkedBlockingDeque<Integer> mDownload = new LinkedBlockingDeque<Integer>();
	public LinkedBlockingDeque<Integer> mUpload = new LinkedBlockingDeque<Integer>();
	public NetworkCounter mCounter;
	public final List<VPNStatus.NetworkCountListener> mListeners;
	public volatile boolean shouldUpdate;
	public volatile long firstTime;
	public boolean mStop;
	public final Object lock;

	public UpdateThread(NetworkCounter counter, List<VPNStatus.NetworkCountListener> listeners) {
		mCounter = counter;
		mListeners = listeners;
		lock = new Object();
		
		// The thread starts itself, so it is live as soon as it is constructed.
		start();
	}
	
	public void addDownload(int n)
	{
		mDownload.add(n);
		// Wakes run() if it is waiting on empty queues.
		synchronized(lock) {
			lock.notifyAll();
		}
		
		if(firstTime == 0) {
			firstTime = System.currentTimeMillis();

		} else {
			long cur = System.currentTimeMillis();
			long diff = cur - firstTime;
			// Allows one listener update per 2000 ms and carries the excess forward: diff 2500
			// sets firstTime to cur - 500, so the next update is due 1500 ms later. A due update
			// stays due until run() has told the listeners.
			if(diff >= Properties.TRANSFER_UPDATE_TIME) {
				shouldUpdate = true;
				firstTime = cur - (diff - Properties.TRANSFER_UPDATE_TIME);
			}
		}
	}
	
	public void addUpload(int n)
	{
		mUpload.add(n);
		synchronized(lock) {
			lock.notifyAll();
		}
		
		if(firstTime == 0) {
			firstTime = System.currentTimeMillis();

		} else {
			long cur = System.currentTimeMillis();
			long diff = cur - firstTime;
			if(diff >= Properties.TRANSFER_UPDATE_TIME) {
				shouldUpdate = true;
				firstTime = cur - (diff - Properties.TRANSFER_UPDATE_TIME);
			}
		}
	}
	
	public void release()
	{
		mStop = true;
		// The interrupt breaks a wait on lock so the loop can see mStop.
		interrupt();
	}

	@Override
	public void run()
	{
		while(!mStop) {
			if(mDownload.isEmpty() && mUpload.isEmpty()) {
				
				// Checked again under the lock, which a producer takes only after adding, so its
				// wake-up cannot come between this check and the wait.
				synchronized(lock) {
					try {
						if(mDownload.isEmpty() && mUpload.isEmpty())
							lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			// Each pass moves at most one value from each queue into the counter.
			if(!mDownload.isEmpty()) {
				mCounter.updateByteIn(mDownload.removeFirst());
			}
			
			if(!mUpload.isEmpty()) {
				mCounter.updateByteOut(mUpload.removeFirst());
			}
			
			if (this.shouldUpdate) {
				// Listeners are iterated under the list's own monitor.
				synchronized (this.mListeners) {
					for (VPNStatus.NetworkCountListener ncl : this.mListeners) {
						ncl.onChange(this.mCounter);
					}
				}
				this.shouldUpdate = false;
			}
		}
	}
	
	public synchronized boolean shouldUpdate() {
		boolean should = shouldUpdate;
		if(shouldUpdate)
			shouldUpdate = false;
		return should;
	}
}
