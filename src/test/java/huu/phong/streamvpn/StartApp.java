package huu.phong.streamvpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.robinhood.ticker.TickerView;

import huu.phong.streamvpn.setting.Setting;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not one of the tests: Robolectric creates StreamVPNApplication and launches
 * the manifest's launcher activity against the stand-in server; it prints what the main screen
 * shows and writes target/main-screen.png. -Dstart.activated=true begins behind the activation
 * check, as the tests do.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        activate(Boolean.getBoolean("start.activated"));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        if (Boolean.getBoolean("start.activated")) {
            waitFor(() -> Setting.getInstance().isLogged());
        }
        waitFor(() -> true);

        System.out.println("Status: " + text(activity, R.id.status));
        System.out.println("Remaining data: " + ((TickerView) activity.findViewById(R.id.byteView)).getText());
        System.out.println("Snackbar: " + snackbar(activity));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main-screen.png");
    }
}
