/*
 * Handles uncaught exceptions by writing the stack trace and a few device figures to bug.txt in
 * the app's files directory and setting the hasBug setting. It then hands the throwable to
 * whichever handler was the default when this object was constructed.
 */
package huu.phong.streamvpn.exception;

import android.content.Context;
import android.os.Build;

import huu.phong.streamvpn.application.StreamVPNApplication;
import huu.phong.streamvpn.setting.Setting;

import java.io.File;
import java.io.PrintStream;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
  public Thread.UncaughtExceptionHandler defaultHandler;

  public ExceptionHandler() {
    // The previous default handler is captured here, so this object must be built before it is
    // installed as the default. If it is built afterwards, it captures itself and calls itself
    // again from finally.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    try {
      // Throws, and is caught below, if StreamVPNApplication.instance is not set yet.
      Context context = StreamVPNApplication.instance.getApplicationContext();
      File filesDir = context.getFilesDir();
      File crashFile = new File(filesDir, "bug.txt");

      // A PrintStream opened on a File truncates it, so bug.txt holds only the latest crash.
      PrintStream printStream = new PrintStream(crashFile);
      e.printStackTrace(printStream);
      printStream.println("MANUFACTURER: " + Build.MANUFACTURER);
      printStream.println("VERSION: 106");
      printStream.println("RAM FREE: " + Runtime.getRuntime().freeMemory());
      printStream.println("DISK FREE: " + filesDir.getFreeSpace());
      printStream.flush();
      printStream.close();

      // mark the app as having a bug
      Setting.getInstance().setHasBug(true);

      System.out.println("bug is logged");
    } catch (Exception ep) {
      // logging failed; the default handler still runs below
    } finally {
      if (defaultHandler != null) {
        defaultHandler.uncaughtException(t, e);
      }
    }
  }
}
