package huu.phong.streamvpn.tools;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the whole app.
 */
public final class StreamVPNUtils {

    public static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB"};
    public static final String[] BIT_RATE_UNITS = {"bps", "Kbps", "Mbps", "Gbps", "Tbps"};
    public static final String[] BYTE_RATE_UNITS = {"B/s", "KB/s", "MB/s", "GB/s", "TB/s"};

    public static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T getObject(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T getObject(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    /**
     * True for a missing or empty text.
     */
    public static boolean isNull(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True for a missing id: Gson leaves a long the reply lacks at 0.
     */
    public static boolean isNull(long value) {
        return value == 0;
    }

    /**
     * True for a missing or empty text and for "0".
     */
    public static boolean isZero(String value) {
        return isNull(value) || value.equals("0");
    }

    /**
     * True for a text starting with a minus sign, such as "-1". A missing text is not negative.
     */
    public static boolean isNegative(String value) {
        return !isNull(value) && value.charAt(0) == '-';
    }

    /**
     * Sizes in steps of 1024 with one decimal at most: 512 gives "512 B", 1536 gives "1.5 KB",
     * 536870912 gives "512 MB".
     */
    public static String formatBytes(long bytes) {
        return formatBytes(bytes, false);
    }

    /**
     * As formatBytes(long), but precise keeps up to two decimals: 1600000000 gives "1.49 GB"
     * instead of "1.5 GB".
     */
    public static String formatBytes(long bytes, boolean precise) {
        return format(bytes, 1024, BYTE_UNITS, precise ? "0.##" : "0.#");
    }

    /**
     * A rate with one decimal at most. In bits it counts 8 bits per byte in steps of 1000: 150000
     * gives "1.2 Mbps". In bytes it counts in steps of 1024: 150000 gives "146.5 KB/s".
     */
    public static String formatNetworkSpeed(long bytesPerSecond, boolean bit) {
        if (bit) {
            return format(bytesPerSecond * 8, 1000, BIT_RATE_UNITS, "0.#");
        }
        return format(bytesPerSecond, 1024, BYTE_RATE_UNITS, "0.#");
    }

    private static String format(long value, int step, String[] units, String pattern) {
        double number = value;
        int unit = 0;
        while (Math.abs(number) >= step && unit < units.length - 1) {
            number /= step;
            unit++;
        }
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(number) + " " + units[unit];
    }

    public static int convertDpToPixel(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * true makes the view VISIBLE, false makes it GONE.
     */
    public static void show(View view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * true makes the view INVISIBLE (it keeps its place), false makes it VISIBLE.
     */
    public static void hide(View view, boolean hide) {
        view.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * The colour at fraction between from (0) and to (1), channel by channel, alpha included.
     * Fractions outside 0..1 are clamped.
     */
    public static int getColorIn(float fraction, int from, int to) {
        float f = Math.max(0f, Math.min(1f, fraction));
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int start = (from >>> shift) & 0xFF;
            int end = (to >>> shift) & 0xFF;
            color |= Math.round(start + (end - start) * f) << shift;
        }
        return color;
    }

    /**
     * The overlay permission exists from API 23; earlier versions grant it with the manifest.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String streamToString(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    /**
     * The month's short name in the default locale, such as "Jan".
     */
    public static String getShortMonth(Date date) {
        return new SimpleDateFormat("MMM", Locale.getDefault()).format(date);
    }
}
