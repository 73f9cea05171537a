/*
 * Upload and download byte counts for one entry whose id holds a time in milliseconds, with a
 * cached label for the day.
 */
package huu.phong.streamvpn.model;

import huu.phong.streamvpn.tools.StreamVPNUtils;

import java.util.Calendar;

public class History implements Content {
    public long id;
    public long upload;
    public long download;
    public String day;


    public String getDayOfMonth() {
        // Built once and kept in day: an id that falls on the 5th gives "05", then a newline, then
        // the result of StreamVPNUtils.getShortMonth for that date.
        if (day == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(id);
            day = String.valueOf(calendar.get(Calendar.DATE));
            if (Integer.valueOf(day) < 10)
                day = "0".concat(day);
            day = day + "\n" + StreamVPNUtils.getShortMonth(calendar.getTime());
        }
        return day;
    }

    public int getType() {
        return CONTENT_TYPE;
    }

    public long getTotal() {
        return upload + download;
    }
}
