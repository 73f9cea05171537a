/*
 * An app entry shown as a content row that sorts itself for display.
 */
package huu.phong.streamvpn.model;

import android.graphics.drawable.Drawable;

public class Application implements Content, Comparable<Application> {
    public String id, name;
    public Drawable icon;
    public boolean system;
    public long updateTime;
    public boolean checked;

    public int getType() {
        return CONTENT_TYPE;
    }

    @Override
    public int compareTo(Application o) {
        // Checked apps come first, then non-system ones, then the most recently updated, then
        // names in ascending order; if o is checked and this is not, the result is 1, so this
        // sorts after o.
        int value = (o.checked ? 1 : 0) - (checked ? 1 : 0);
        if (value == 0)
            value = (!o.system ? 1 : 0) - (!system ? 1 : 0);
        if (value == 0)
            value = Long.valueOf(o.updateTime).compareTo(updateTime);
        if (value == 0)
            value = name.compareTo(o.name);
        return value;
    }
}
