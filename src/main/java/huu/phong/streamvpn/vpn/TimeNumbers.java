/*
 * Keeps a sliding window of traffic samples, and a background thread recomputes their speed in
 * bytes per second into lastSpeed. add drops head samples more than 3000 ms old before appending,
 * so the deque stays oldest first. The constructor starts the thread, which sleeps for the
 * configured update time between passes; stop sets the flag and interrupts the sleep so the loop
 * ends.
 */
package huu.phong.streamvpn.vpn;

import huu.phong.streamvpn.setting.Setting;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

public class TimeNumbers extends LinkedBlockingDeque<TimeNumber> implements Runnable {

    public Setting setting;
    public boolean mStop;
    public Thread thread;
    public long lastSpeed;

    public TimeNumbers() {
        super();
        setting = Setting.getInstance();
        thread = new Thread(this);
        thread.start();
    }

    // Bytes per second over the samples of the last 3 seconds
    private synchronized long getSpeed() {
        int length = size();
        // A single sample gives no interval to divide by.
        if (length == 0 || length == 1) return 0;

        long lastTime = System.currentTimeMillis();

        long start = lastTime;
        long end = 0;
        long total = 0;

        Iterator<TimeNumber> iterator = iterator();
        while (iterator.hasNext()) {
            TimeNumber timeNumber = iterator.next();
            if (lastTime - timeNumber.time > 3000)
                continue;

            total += timeNumber.bytes;
            if (start > timeNumber.time)
                start = timeNumber.time;

            if (end < timeNumber.time)
                end = timeNumber.time;
        }

        // Samples of 500 bytes at 1000 ms and 1000 bytes at 1500 ms give 1500 bytes over 500 ms,
        // so 3000.
        long time = end - start;
        if (time == 0) return 0;
        return 1000 * total / time;
    }

    public synchronized void add(int bytes) {
        long time = System.currentTimeMillis();
        while (size() > 0 && time - getFirst().time > 3000)
            removeFirst();

        TimeNumber
                timeNumber = new TimeNumber();
        timeNumber.time = time;
        timeNumber.bytes = bytes;

        // This calls the deque's own add, which appends at the tail, not add(int).
        add(timeNumber);
    }

    public long getLastSpeed() {
        return lastSpeed;
    }

    @Override
    public void run() {
        while (!mStop) {
            lastSpeed = getSpeed();

            try {
                Thread.sleep(setting.getUpdateTime());
            } catch (InterruptedException e) {}
        }
    }

    public void stop() {
        mStop = true;
        thread.interrupt();
    }
}
