/*
 * Counts VPN traffic per local day. updateByteIn and updateByteOut feed TimeNumbers for speeds and
 * checkAndUpdate for totals, which holds unsaved bytes and hands them to updateHistory.
 * updateHistory writes them on background threads to a history row keyed by local midnight. When
 * counting is on, it also reports the used bytes to a remote API and stores the returned balance.
 * checkAndUpdate and the constructor's loader thread synchronize on this instance.
 */
package huu.phong.streamvpn.vpn;

import huu.phong.streamvpn.api.StreamVPNAPI;
import huu.phong.streamvpn.database.VPNDatabase;
import huu.phong.streamvpn.model.History;
import huu.phong.streamvpn.model.Properties;
import huu.phong.streamvpn.setting.Setting;
import huu.phong.streamvpn.tools.StreamVPNUtils;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

public class NetworkCounter {
    /**
     * Bytes whose report to the server failed; they are added to the next report.
     */
    public AtomicLong mBytes;
    public Calendar calendar;
    public TimeNumbers download;
    public VPNDatabase database;
    public Setting setting;
    public TimeNumbers upload;
    public boolean checked;
    /**
     * Download bytes not yet written to history; mUpload is its upload twin.
     */
    public long mDownload;
    /**
     * Local midnight, in milliseconds, of the day being counted.
     */
    public long mKey;
    public long mUpload;
    public long todayDownload;
    public long todayUpload;
    /**
     * Enables the server deduction and makes getRemainingBytes subtract unsaved bytes.
     */
    public boolean mCount;

    public NetworkCounter() {
        Thread checkUpdateThread = new Thread() {
            @Override
            public void run() {
                History history = database.history().getHistory(mKey);

                if (history == null) {
                    history = new History();
                    history.id = mKey;
                    database.history().insert(history);
                }

                // Bytes counted before this lookup finished are kept on top of the stored totals.
                synchronized (NetworkCounter.this) {
                    todayDownload += history.download;
                    todayUpload += history.upload;
                    checked = true;
                }
            }
        };

        this.calendar = Calendar.getInstance();
        this.database = VPNDatabase.instance;
        this.mKey = getKey();

        // mKey must be set before this start, because the thread reads it. Until the thread
        // finishes, checked is false and the day totals count from 0; it adds the stored ones.
        checkUpdateThread.start();

        this.mBytes = new AtomicLong();
        this.download = new TimeNumbers();
        this.upload = new TimeNumbers();
        this.setting = Setting.getInstance();
    }

    private synchronized void checkAndUpdate(long down, long up, boolean save) {
        // getKey changes the shared calendar; this method runs under the instance lock.
        long key = getKey();
        this.mDownload = down + this.mDownload;
        this.mUpload = up + this.mUpload;
        this.todayDownload = down + this.todayDownload;
        this.todayUpload = up + this.todayUpload;

        if (this.mKey == key) {
            // Pending counts are written once either direction passes TEN_MEGABYTE (10 MiB),
            // or when save is requested.
            if (this.mDownload > Properties.TEN_MEGABYTE || this.mUpload > Properties.TEN_MEGABYTE || save) {
                updateHistory(this.mKey, this.mDownload, this.mUpload);
                this.mDownload = 0;
                this.mUpload = 0;
            }
        } else {
            // The day changed, so the unsaved bytes, this call's included, are written under the
            // new day and become its totals. With 3 MiB unsaved at midnight the new day starts at
            // 3 MiB. Setting checked to false makes the writer look up the row first.
            this.mKey = key;
            this.checked = false;
            updateHistory(this.mKey, this.mDownload, this.mUpload);
            this.todayDownload = this.mDownload;
            this.todayUpload = this.mUpload;
            this.mDownload = 0;
            this.mUpload = 0;
        }
    }


    private void updateHistory(final long key, final long down, final long up) {
        if (this.mCount) {
            new Thread() {
                @Override
                public void run() {
                    // Reported as a negative amount to deduct from the account; the server's
                    // answer is stored as the new balance. On failure the total goes back into
                    // mBytes for retry.
                    long total = down + up + mBytes.getAndSet(0);
                    try {
                        String serverReturnValue = StreamVPNAPI.getInstance().getBytes(Setting.getInstance().getAccountId(), -total);
                        System.out.println("update byte in server done");

                        if (!StreamVPNUtils.isNull(serverReturnValue)) {
                            setting.setBytes(Long.parseLong(serverReturnValue));
                        }
                    } catch (Exception ex) {
                       mBytes.addAndGet(total);
                    }
                }
            }.start();

        }
        new Thread() {
            @Override
            public void run() {
                // Once checked, the row is assumed to exist; otherwise it is looked up and
                // inserted with these counts, or updated.
                if (checked) {
                    database.history().update(key, down, up);
                } else {
                    checked = true;
                    History history = database.history().getHistory(key);

                    if (history == null) {
                        history = new History();
                        history.id = key;
                        history.download = down;
                        history.upload = up;
                        database.history().insert(history);
                    } else {
                        database.history().update(key, down, up);
                    }
                }
            }
        }.start();
    }

    public void flush() {
        checkAndUpdate(0, 0, true);
    }

    public long getDownloadSpeed() {
        return download.getLastSpeed();
    }

    /**
     * Returns local midnight of today, so any time on one day, such as 15:42, gives the same key.
     */
    public long getKey() {
        this.calendar.setTimeInMillis(System.currentTimeMillis());
        this.calendar.set(Calendar.HOUR_OF_DAY, 0);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);
        return this.calendar.getTimeInMillis();
    }

    public long getRemainingBytes() {
        if (mCount) {
            // Stored balance minus unsaved bytes, clamped at 0.
            long bytes = setting.getBytes() - mDownload - mUpload;
            return bytes < 0 ? 0 : bytes;
        } else {
            return setting.getBytes();
        }
    }

    public long getTodayDownload() {
        return this.todayDownload;
    }

    public long getTodayUpload() {
        return this.todayUpload;
    }


    public long getUploadSpeed() {
        return this.upload.getLastSpeed();
    }

    /**
     * Only stops the speed trackers; unsaved counts stay in memory unless flush runs.
     */
    public void release() {
        this.upload.stop();
        this.download.stop();
    }

    public void setCount(boolean count) {
        this.mCount = count;
    }

    /**
     * Adds each size to the speed tracker and to the totals without forcing a save.
     */
    public void updateByteIn(int pByte) {
        this.download.add(pByte);
        checkAndUpdate(pByte, 0, false);
    }

    public void updateByteOut(int pByte) {
        this.upload.add(pByte);
        checkAndUpdate(0, pByte, false);
    }
}
