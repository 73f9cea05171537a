/*
 * Keeps the app's user settings, account data, filter list and saved servers in memory, backed by
 * two SharedPreferences files. The constructor reads every stored value once into public fields,
 * and readers use those cached fields from then on. Setters update the field and write the same
 * key back with apply(). A change listener refreshes eight display and routing keys when they are
 * changed elsewhere. The server list is loaded from its own file on first use and rewritten as a
 * whole after each change. One shared instance is created by init or lazily by getInstance.
 */
package huu.phong.streamvpn.setting;

import android.content.Context;
import android.content.SharedPreferences;

import huu.phong.streamvpn.application.StreamVPNApplication;
import huu.phong.streamvpn.model.Server;
import huu.phong.streamvpn.model.Servers;
import huu.phong.streamvpn.tools.StreamVPNUtils;

import java.util.ArrayList;
import java.util.List;

public class Setting implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String LOGGED = "logged";

    public static final String ACCOUNT_ID = "accountId";

    public static final String ACCOUNT_DEVICE = "accountDevice";

    public static final String NUMBER_OF_BYTES = "bytes";

    public static final String NUMBER_OF_OPEN = "numberOfOpen";

    public static final String REVIEWED = "reviewed";

    public static final String MESSAGE_ID = "messageId";

    public static final String HAS_BUG = "hasBug";

    public static final String AUTO_START = "autoStart";

    public static final String FILTER_LIST = "filterList";

    public static final String FILTER_MODE = "filterMode";

    public static final String FILTER_HINT = "filterHint";

    public static final String SHOW_IMPORT_HINT = "showImportHint";

    public static final String ANIMATE_NOTIFICATION_ICON = "animateIcon";

    public static final String TRANSFER_RATE_UNIT = "rateUnit";

    public static final String FILL_CHART = "fillChart";

    public static final String SHOW_RATE = "showRate";

    public static final String SHOW_FLOATING = "showFloating";

    public static final String CHART_UPDATE_TIME = "updateTime";

    public static final String ROUTE_STRATEGY = "strategy";

    public static final String SHOW_GUIDE = "showGuide";

    public static final String LIST_OF_SERVER = "listOfServer";

    /**
     * The shared instance. It is set by init or on the first getInstance call and is never cleared
     * in the shown code.
     */
    public static Setting instance;

    /**
     * setting holds every flag, counter, account value and the filter list, while servers holds
     * only the server list as JSON.
     */
    public SharedPreferences setting, servers;
    public boolean initialized, overlay, filterHint, importHint, animate, filled, showRate, showFloating, mGuide, autoStart, reviewed, hasBug;
    public int numberOfOpen, filterMode, transferRateUnit, updateTime, strategy;
    public long accountId, mBytes, messageId;
    public String device;
    public Filters filters;
    /**
     * Reflects the LOGGED key. While it is false at construction, accountId, device and mBytes
     * keep their Java defaults.
     */
    public boolean logged;
    public Servers mServers;
    /**
     * Guards register and unregister so the listener is added or removed at most once per state
     * change.
     */
    public boolean registered;

    public Setting(Context context) {
        setting = context.getSharedPreferences("huu.phong.streamvpn_preferences", Context.MODE_PRIVATE);
        servers = context.getSharedPreferences("huu.phong.streamvpn.server", Context.MODE_PRIVATE);
        // Account values load only when logged in, so a stored balance reads as 0 after the LOGGED
        // flag was cleared.
        logged = setting.getBoolean(LOGGED, false);
        if (logged) {
            accountId = setting.getLong(ACCOUNT_ID, 0);
            device = setting.getString(ACCOUNT_DEVICE, null);
            mBytes = setting.getLong(NUMBER_OF_BYTES, 0);
        }
        numberOfOpen = setting.getInt(NUMBER_OF_OPEN, 0);
        reviewed = setting.getBoolean(REVIEWED, false);
        messageId = setting.getLong(MESSAGE_ID, 0);
        hasBug = setting.getBoolean(HAS_BUG, false);
        String json = setting.getString(FILTER_LIST, null);
        // A missing or null-like JSON string gives an empty Filters, so the filters field is not
        // null after construction.
        if (!StreamVPNUtils.isNull(json))
            filters = StreamVPNUtils.getObject(json, Filters.class);
        else
            filters = new Filters();
        filterMode = setting.getInt(FILTER_MODE, 0);
        filterHint = setting.getBoolean(FILTER_HINT, true);
        importHint = setting.getBoolean(SHOW_IMPORT_HINT, true);
        animate = setting.getBoolean(ANIMATE_NOTIFICATION_ICON, false);
        // These three values are stored as strings and parsed here. A stored string that is not an
        // integer makes parseInt throw NumberFormatException, which aborts construction.
        transferRateUnit = Integer.parseInt(setting.getString(TRANSFER_RATE_UNIT, "1"));
        filled = setting.getBoolean(FILL_CHART, true);
        showRate = setting.getBoolean(SHOW_RATE, true);
        showFloating = setting.getBoolean(SHOW_FLOATING, false);
        // Runs after showFloating is read so that a stored true can be turned off when overlay
        // permission is now missing.
        validateFloating(context);
        updateTime = Integer.parseInt(setting.getString(CHART_UPDATE_TIME, "500"));
        strategy = Integer.parseInt(setting.getString(ROUTE_STRATEGY, "2"));
        mGuide = setting.getBoolean(SHOW_GUIDE, true);
        autoStart = setting.getBoolean(AUTO_START, false);
        // The listener is registered last, after every field has its starting value.
        register();
    }

    /**
     * Initialize preferences.
     *
     * @param context The context.
     */
    public static void init(Context context) {
        // Later calls are no-ops, so only the first context passed here is used.
        if (instance != null)
            return;
        instance = new Setting(context);
    }

    /**
     * Get the preferences instance.
     *
     * @return The instance.
     */
    public static Setting getInstance() {
        // Falls back to the application instance as the context when init was never called.
        if (instance == null)
            instance = new Setting(StreamVPNApplication.instance);
        return instance;
    }

    public String getDevice() {
        return device;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccount(long accountId, String device) {
        this.accountId = accountId;
        this.device = device;
        // Both keys go through one editor. The fields change at once, and apply() writes to disk
        // in the background.
        SharedPreferences.Editor editor = setting.edit();
        editor.putLong(ACCOUNT_ID, accountId);
        editor.putString(ACCOUNT_DEVICE, device);
        editor.apply();
    }

    /**
     * Sets LOGGED to false, then stores account id 0 and a null device. With SharedPreferences, a
     * null string removes the key. The byte balance is left as it is.
     */
    public void clearAccount() {
        setLogged(false);
        setAccount(0, null);
    }

    public long getBytes() {
        return mBytes;
    }

    public void setBytes(long mBytes) {
        this.mBytes = mBytes;
        SharedPreferences.Editor editor = setting.edit();
        editor.putLong(NUMBER_OF_BYTES, mBytes);
        editor.apply();
    }

    /**
     * Adds the amount to the stored balance; returns whether the balance changed.
     */
    public boolean addBytes(long bytes) {
        // The sum is written even when bytes is 0. For example, a balance of 100 with -30 stores
        // 70 and returns true, while 0 stores 100 again and returns false.
        setBytes(mBytes + bytes);
        return bytes != 0;
    }

    public void decreaseBytes(long mBytes) {
        // There is no lower bound, so a balance of 50 minus 80 is stored as -30.
        this.mBytes -= mBytes;
        SharedPreferences.Editor editor = setting.edit();
        editor.putLong(NUMBER_OF_BYTES, this.mBytes);
        editor.apply();
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(LOGGED, logged);
        editor.apply();
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public void setReviewed() {
        reviewed = true;
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(REVIEWED, true);
        editor.apply();
    }

    public void increaseNumberOfOpen() {
        SharedPreferences.Editor editor = setting.edit();
        // The pre-increment writes the new count. A count of 3 becomes 4 in both the field and
        // storage.
        editor.putInt(NUMBER_OF_OPEN, ++numberOfOpen);
        editor.apply();
    }

    public void resetNumberOfOpen() {
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(NUMBER_OF_OPEN, 0);
        editor.apply();
        numberOfOpen = 0;
    }

    public boolean hasBug() {
        return hasBug;
    }

    public void setHasBug(boolean hasBug) {
        this.hasBug = hasBug;
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(HAS_BUG, hasBug);
        editor.apply();
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(AUTO_START, autoStart);
        editor.apply();
    }

    public boolean isGuide() {
        return mGuide;
    }

    public void updateGuide(boolean guide) {
        mGuide = guide;
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(SHOW_GUIDE, guide);
        editor.apply();
    }

    /**
     * Writes only when floating is on and overlay permission is missing. In that case the stored
     * and the cached value become false.
     */
    public void validateFloating(Context context) {
        // Permission is checked only when floating is on. If the permission is granted, result
        // equals showFloating and nothing is written. If it is missing, true becomes false in the
        // field and in storage.
        if (!showFloating)
            return;
        boolean permission = StreamVPNUtils.canDrawOverlays(context);
        boolean result = showFloating && permission;
        if (result == showFloating)
            return;
        showFloating = result;
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(SHOW_FLOATING, result);
        editor.apply();
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean isAnimated() {
        return animate;
    }

    public boolean showFilterHint() {
        return filterHint;
    }

    public boolean isAllow() {
        // Only mode 1 counts, so the default 0 and any other value return false.
        return filterMode == 1;
    }

    public boolean isFloating() {
        return showFloating;
    }

    public void setMessageId(long id) {
        SharedPreferences.Editor editor = setting.edit();
        editor.putLong(MESSAGE_ID, id);
        editor.apply();
        messageId = id;
    }

    public boolean isShowMessage(long id) {
        // Returns true when no id has been stored (0) or the stored id differs. With 5 stored, id
        // 5 gives false and id 7 gives true.
        return messageId == 0 || messageId != id;
    }

    //Filters

    public boolean hasFilter() {
        return !filters.isEmpty();
    }

    public Filters getFilters() {
        return filters;
    }

    public void addFilter(String filter) {
        // Duplicates are ignored without a write. A new filter causes the whole list to be
        // serialized again.
        if (filters.contains(filter))
            return;
        filters.add(filter);
        saveFilter();
    }

    public void removeFilter(String filter) {
        // indexOf finds the first equal entry, and only that entry is removed. An absent filter
        // causes no write.
        int index = filters.indexOf(filter);
        if (index == -1)
            return;
        filters.remove(index);
        saveFilter();
    }

    public int getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(int mode) {
        filterMode = mode;
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(FILTER_MODE, mode);
        editor.apply();
    }

    public void setFilterHint(boolean flag) {
        filterHint = flag;
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(FILTER_HINT, flag);
        editor.apply();
    }

    public boolean isImportHint() {
        return importHint;
    }

    public void setImportHint(boolean flag) {
        importHint = flag;
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(SHOW_IMPORT_HINT, flag);
        editor.apply();
    }

    public boolean isBit() {
        // The default stored string "1" makes this true until the unit preference is changed.
        return transferRateUnit == 1;
    }

    public boolean showTransferRate() {
        return showRate;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public int getStrategy() {
        return strategy;
    }

    /**
     * Serializes the entire Filters object into FILTER_LIST. Callers that change the object from
     * getFilters directly must call this to keep the change.
     */
    public void saveFilter() {
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(FILTER_LIST, StreamVPNUtils.toJson(filters));
        editor.apply();
    }

    public boolean containFilter(String target) {
        return filters.contains(target);
    }

    /***
     * @return the number of time when app opened
     */
    public int getNumberOfOpen() {
        return numberOfOpen;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Values are read from the setting field rather than the sharedPreferences argument, with
        // the same defaults the constructor uses. Keys not listed here, such as LOGGED or
        // FILTER_LIST, change the cache only through this class's setters.
        if (key.equals(SHOW_IMPORT_HINT)) {
            importHint = setting.getBoolean(SHOW_IMPORT_HINT, true);
        } else if (key.equals(ANIMATE_NOTIFICATION_ICON)) {
            animate = setting.getBoolean(ANIMATE_NOTIFICATION_ICON, false);
        } else if (key.equals(TRANSFER_RATE_UNIT)) {
            transferRateUnit = Integer.parseInt(setting.getString(TRANSFER_RATE_UNIT, "1"));
        } else if (key.equals(FILL_CHART)) {
            filled = setting.getBoolean(FILL_CHART, true);
        } else if (key.equals(SHOW_RATE)) {
            showRate = setting.getBoolean(SHOW_RATE, true);
        } else if (key.equals(SHOW_FLOATING)) {
            // This takes the stored value as it is, without the permission check that
            // validateFloating applies.
            showFloating = setting.getBoolean(SHOW_FLOATING, false);
        } else if (key.equals(CHART_UPDATE_TIME)) {
            updateTime = Integer.parseInt(setting.getString(CHART_UPDATE_TIME, "500"));
        } else if (key.equals(ROUTE_STRATEGY)) {
            strategy = Integer.parseInt(setting.getString(ROUTE_STRATEGY, "2"));
        }
    }

    /**
     * register is called from the constructor, so a later call does nothing until unregister has
     * run.
     */
    public void register() {
        if (registered) {
            return;
        }
        setting.registerOnSharedPreferenceChangeListener(this);
        registered = true;
        System.out.println("register");
    }

    public void unregister() {
        if (!registered) {
            return;
        }
        setting.unregisterOnSharedPreferenceChangeListener(this);
        registered = false;
        System.out.println("unregister");
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Held only in memory and never stored, so it starts false for each new instance.
     */
    public void setInitialized(boolean flag) {
        initialized = flag;
    }

    public List<Server> getServers() {
        // After the first load, the cached list is returned, and its contents are not read from
        // the servers file again.
        if (mServers != null) {
            return mServers.servers;
        }
        // A missing or null-like value gives an empty list, so callers always receive a non-null
        // list.
        String json = servers.getString(LIST_OF_SERVER, null);
        if (!StreamVPNUtils.isNull(json)) {
            mServers = StreamVPNUtils.getObject(json, Servers.class);
        } else {
            mServers = new Servers();
            mServers.servers = new ArrayList<>();
        }
        return mServers.servers;
    }

    public void addServer(Server server) {
        if (mServers == null) {
            // The list is loaded first so the stored servers are kept when the new one is added
            // and the whole list is written.
            getServers();
        }
        // New servers go to the front, so the list runs from newest to oldest.
        mServers.servers.add(0, server);
        SharedPreferences.Editor editor = servers.edit();
        editor.putString(LIST_OF_SERVER, StreamVPNUtils.toJson(mServers));
        editor.apply();
    }

    public void removeServer(Server server) {
        if (mServers == null) {
            getServers();
        }
        // Removes the first entry equal to server. The list is written again even when no entry
        // matched.
        mServers.servers.remove(server);
        SharedPreferences.Editor editor = servers.edit();
        editor.putString(LIST_OF_SERVER, StreamVPNUtils.toJson(mServers));
        editor.apply();
    }

    /**
     * Writes the cached mServers as it is, so changes made in place to the list from getServers
     * are kept.
     */
    public void saveServer() {
        SharedPreferences.Editor editor = servers.edit();
        editor.putString(LIST_OF_SERVER, StreamVPNUtils.toJson(mServers));
        editor.apply();
    }
}
