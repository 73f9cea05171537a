/*
 * A process-wide settings map, filled on a background thread from a server fetch and then parsed
 * into typed fields that control ad placement and messages. init creates the single instance, and
 * its constructor starts the fetch at once, so the map stays empty until that thread finishes.
 * After the values are stored, update turns the strings into fields with fallbacks, and a listener
 * set through setOptionListener is told the data is ready. The thread's block and the synchronized
 * setter share the instance lock, so a listener is either called at once or stored before the
 * thread reads it.
 */
package huu.phong.streamvpn.setting;

import com.google.gson.reflect.TypeToken;

import huu.phong.streamvpn.api.StreamVPNAPI;
import huu.phong.streamvpn.tools.StreamVPNUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

public class Options extends HashMap<String, String> {
    /**
     * Upper bound for the roll in showGoogleAds: nextInt(10) + 1 gives 1 to 10, which is compared
     * with percent.
     */
    public static final int MAX_PERCENT = 10;
    /**
     * Keys into the fetched map.
     */
    public static final String HAS_MESSAGE = "hasMessage";
    public static final String GOOGLE_ADS = "googleAds";
    public static final String FACEBOOK_ADS = "facebookAds";
    public static final String SERVER_TITLE = "serverTitle";
    public static final String SERVER_MESSAGE = "serverMessage";
    public static final String SERVER_IMAGE = "serverImage";
    public static final String MESSAGE_ID = "messageId";
    public static final String COUNTER = "counter";
    public static final String PERCENT = "percent";
    public static final String EXCLUDE = "exclude";
    public static final String INCLUDE = "include";
    public static final String SHOW_AD_AFTER = "showAdAfter";
    public static final String DELAY_TIME = "delayTime";
    /**
     * Set only by init; getInstance returns null until init has run.
     */
    public static Options instance;
    /**
     * Non-null while a fetch is running, which stops getSetting from starting a second one.
     */
    public Thread systemThread;
    public boolean googleAds;
    public boolean facebookAds;
    public int counter;
    public int showAdAfter;
    public int delayTime;
    public int percent;
    public Random random = new Random();
    public OptionListener mListener;

    /**
     * update appends integer tokens from the exclude and include values to these lists; hasMessage
     * checks them for 106.
     */
    public List<Integer> excludes = new ArrayList<>();
    public List<Integer> includes = new ArrayList<>();

    public Options() {
        getSetting();
    }

    /**
     * Later calls return early and keep the first instance.
     */
    public static void init() {
        if (instance != null) {
            return;
        }
        instance = new Options();
    }

    public static Options getInstance() {
        return instance;
    }

    /**
     * Missing, empty or non-numeric keys fall back to counter 3, showAdAfter 3, percent 5 and
     * delayTime 1000; a non-numeric entry of exclude or include is skipped.
     */
    private void update() {
        String gAds = get(GOOGLE_ADS);
        // Only the exact lowercase text true turns a flag on; null or any other text gives false.
        googleAds = gAds != null && gAds.equals("true");

        String fAds = get(FACEBOOK_ADS);
        facebookAds = fAds != null && fAds.equals("true");

        String count = get(COUNTER);
        if (isNumber(count)) {
            counter = Integer.parseInt(count);
        } else {
            counter = 3;
        }

        String showAfter = get(SHOW_AD_AFTER);
        if (isNumber(showAfter)) {
            showAdAfter = Integer.parseInt(showAfter);
        } else {
            showAdAfter = 3;
        }

        String randomPercent = get(PERCENT);
        if (isNumber(randomPercent)) {
            percent = Integer.parseInt(randomPercent);
        } else {
            percent = 5;
        }

        String exclude = get(EXCLUDE);
        if (exclude != null && !exclude.isEmpty()) {
            // Tokens split on a comma, pipe or semicolon; for example, "1,2;x|3" adds 1, 2 and 3
            // and skips x.
            StringTokenizer tokenizer = new StringTokenizer(exclude, ",|;");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (isNumber(token)) excludes.add(Integer.parseInt(token));
            }
        }

        String include = get(INCLUDE);
        if (include != null && !include.isEmpty()) {
            // Uses the same splitting and skipping as the exclude value.
            StringTokenizer tokenizer = new StringTokenizer(include, ",|;");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (isNumber(token)) includes.add(Integer.parseInt(token));
            }
        }

        String delay = get(DELAY_TIME);
        if (isNumber(delay)) {
            delayTime = Integer.parseInt(delay);
        } else {
            delayTime = 1000;
        }
    }

    /**
     * Returns false for null, empty text, spaces, decimals or values outside int range, because
     * parseInt throws NumberFormatException for each.
     */
    private static boolean isNumber(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public int getCounter() {
        return counter;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public String getImage() {
        return get(SERVER_IMAGE);
    }

    public String getMessage() {
        return get(SERVER_MESSAGE);
    }

    public long getMessageId() {
        String messageId = get(MESSAGE_ID);
        // Null or empty gives 0; a non-numeric value makes Long.parseLong throw.
        return messageId != null && !messageId.isEmpty() ? Long.parseLong(messageId) : 0L;
    }

    public void getSetting() {
        // A fetch starts only when none is running and nothing has been loaded yet.
        if (systemThread == null && isEmpty()) {
            systemThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Map<String, String> options = StreamVPNUtils.getObject(
                                StreamVPNAPI.getInstance().getSetting(), new TypeToken<Map<String, String>>() {}.getType());

                        // putAll must come before update, because update reads the fetched values.
                        // setOptionListener waits on the same lock, so its listener is not missed.
                        synchronized (Options.this) {
                            putAll(options);
                            update();

                            if (mListener != null) {
                                mListener.onDone();
                            }
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    // Cleared whether the fetch succeeded or threw, so a later getSetting can
                    // start another fetch, though only while the map is still empty.
                    systemThread = null;
                }
            };
            systemThread.start();
        }
    }

    public String getTitle() {
        return get(SERVER_TITLE);
    }

    public boolean hasMessage() {
        String message = get(HAS_MESSAGE);
        // When the include list has entries, 106 must be among them; otherwise 106 must be missing
        // from excludes. For example, an empty include and an exclude of "106" give false.
        boolean allowed = includes.isEmpty() ? excludes.isEmpty() || !excludes.contains(106) :
                includes.contains(106);
        return message != null && message.equals("true") && allowed;
    }

    public boolean isFacebookAds() {
        return facebookAds;
    }

    public boolean isFullscreen() {
        return googleAds || facebookAds;
    }

    public boolean isGoogleAds() {
        return googleAds;
    }

    public synchronized void setOptionListener(OptionListener listener) {
        // If data is already present, the listener runs at once on the caller's thread while
        // holding the lock; otherwise it replaces any listener stored earlier, so only the last
        // one is kept.
        if (!isEmpty()) {
            listener.onDone();
        } else {
            this.mListener = listener;
        }
    }

    /**
     * True one slot before each ad slot: showAdAfter 3 and counter 3 give 5, 8, 11. A counter of 0
     * gives no slots.
     */
    public boolean shouldRetryAd(int position) {
        int counter = getCounter();
        // Java's remainder keeps the sign, so positions before showAdAfter give zero or negative
        // values; with 3 and 3, position 2 gives -1 % 3 = -1, which is false.
        return counter > 0 && (position - showAdAfter) % counter == counter - 1;
    }

    /**
     * Ads fall at showAdAfter and every counter positions after it: 3 and 3 give 3, 6, 9. A counter
     * of 0 gives no slots.
     */
    public boolean shouldShowAd(int position) {
        // The position >= showAdAfter check is needed because, with 3 and 3, position 0 gives -3 %
        // 3 = 0, which would otherwise count as an ad slot.
        return (position >= showAdAfter && getCounter() > 0 && (position - showAdAfter) % getCounter() == 0);
    }

    public boolean showGoogleAds() {
        // The chance is percent out of 10: percent 5 passes about half the time, 0 never passes,
        // and 10 or more always passes, as long as googleAds is on.
        return googleAds && random.nextInt(MAX_PERCENT) + 1 <= percent;
    }

    /**
     * Receives onDone after the fetched values are stored and parsed, or at registration if they
     * already are.
     */
    public interface OptionListener {
        void onDone();
    }
}
