/*
 * Holds one process-wide gateway to a native library. init creates the shared instance and records
 * whether the app signature passes the native activation check, and getInstance creates that
 * instance on demand from the application object. Server, account, order and byte requests are
 * native calls that take and return strings, and createAccount wraps one of them in JSON mapping.
 * Bug reports are read from a private file and sent with an HTTP POST, after which the file is
 * deleted.
 */
package huu.phong.streamvpn.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import huu.phong.streamvpn.application.StreamVPNApplication;
import huu.phong.streamvpn.model.Account;
import huu.phong.streamvpn.tools.StreamVPNUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class StreamVPNAPI {

    /**
     * Formats timestamps as compact text. The constructor sets its zone to GMT, so the output does
     * not follow the device's time zone.
     */
    public SimpleDateFormat JODA_TIME_FORMAT = new SimpleDateFormat("yyyMMdd'T'HHmmss'Z'", Locale.US);

    public StreamVPNAPI() {
        JODA_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * If the application object is still null, init still creates the instance. The null context
     * then fails inside its try block, and activation stays false, so this method does not return
     * null.
     */
    public static StreamVPNAPI getInstance() {
        if (instance == null)
            init(StreamVPNApplication.getInstance());
        return instance;
    }

    public static void init(Context context) {
        if (instance != null)
            return;
        // The instance is stored before the signature lookup, so a failed lookup still leaves a
        // usable instance with mActivated at its default of false.
        instance = new StreamVPNAPI();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Each signature overwrites the flag, so the result for the last signature in the list
            // is the one that remains.
            for (Signature element : info.signatures) {
                instance.mActivated = instance.activateApplication(element);
            }
        } catch (Exception e) {
            System.out.println("there is an error from getting signature");
        }
    }

    public Account createAccount() {
        Account account = new Account();
        // Each call sends a new random device value.
        account.device = UUID.randomUUID().toString();
        String data = createAccount(StreamVPNUtils.toJson(account));
        Account result = null;
        // When the native call returns data that the utility counts as null, the method returns
        // null instead of an Account.
        if (!StreamVPNUtils.isNull(data))
            result = StreamVPNUtils.getObject(data, Account.class);
        return result;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public void reportBug(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "bug.txt");
        if (!file.exists())
            return;
        // The whole file is read into one string before it is posted.
        postToEndPoint("https://vpnservice.example/api/streamvpn/report", StreamVPNUtils.streamToString(new FileInputStream(file)));
        boolean delete = file.delete();
        System.out.println("delete bug content is " + delete);
    }

    private void postToEndPoint(String url, String content) throws Exception {
        // Content-Length below counts these bytes, not characters, so text with multi-byte
        // characters in the default charset gets a length larger than the string's length.
        byte[] byte_data = content.getBytes();
        URL www = new URL(url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) www.openConnection();
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Content-Type", "text/plain");
        httpURLConnection.setRequestProperty("Content-Length", Integer.toString(byte_data.length));
        httpURLConnection.setRequestProperty("Authorization", "huu.phong.streamvpn");
        httpURLConnection.connect();
        OutputStream outputStream = httpURLConnection.getOutputStream();
        // A failed write reaches the caller, and the stream is closed either way.
        try {
            outputStream.write(byte_data);
            outputStream.flush();
        } finally {
            outputStream.close();
        }
        // Any status other than 200 becomes an exception, which stops the caller before its
        // cleanup. The connection is released either way.
        try {
            int response = httpURLConnection.getResponseCode();
            if (response != 200)
                throw new Exception("cannot get the response");
        } finally {
            httpURLConnection.disconnect();
        }
    }

    public boolean mActivated;

    public static StreamVPNAPI instance;

    public native boolean activateApplication(Signature signature);

    public native String getFastServer();

    public native String getServer(long id);

    public native String getServers(String data);

    public native String getSetting();

    public native String createAccount(String data);

    public native String getAccount(long accountID, String device);

    public native String createOrder(String data);

    public native String acknowledge(String data);

    public native String getBytes(long id, long offset);

    static {
        // Runs when the class is first initialized, so the native methods are bound before any
        // instance exists. If the library is missing, class loading fails with an error.
        System.loadLibrary("gdx");
    }

}
