package jp.co.miriria.android.usbttemp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone around the app: storage mounted, a battery, and the thermometer when a test plugs it in. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    Application app;
    SharedPreferences sp;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sticky, so any screen that reads the battery later gets a full 100 of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The app's statics outlive a test's application
        Main.usbcon = null;
        Main.usbep_in = Main.usbep_out = null;
        // The shown record path is static too.
        Data.file_path = null;
    }

    /** Plugs the thermometer in and starts the app, which opens it. */
    Main start() {
        // Plugged in before Main is built, so Main's onResume finds the thermometer.
        Thermometer.plugIn(app);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Installs the companion package that shows the calibration and parameter screens. */
    void companion() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "jp.co.miriria.android.ogamaster";
        shadowOf(app.getPackageManager()).installPackage(companion);
    }

    /** Builds the screen that the given one started last. */
    static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until done holds, while the app's threads and timers work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 20 ms, about 20 s. Each round runs what the app's threads have
        // posted.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Does action while another thread holds the thermometer busy for up to 10 s, lets the app's
     * threads post what they have, and checks that the main thread was not held up meanwhile.
     */
    static void whileBusy(Runnable action) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
        new Thread(() -> {
            // The Thermometer.class lock is what the fake thermometer and setWord use, so the
            // app's USB calls wait on it.
            synchronized (Thermometer.class) {
                held.countDown();
                try {
                    done.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        // The action only starts once the lock is really held.
        held.await();
        long start = System.currentTimeMillis();
        action.run();
        long took = System.currentTimeMillis() - start;
        // The 200 ms sleep is not counted. Only the action and the looper run are timed.
        Thread.sleep(200);
        start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        took += System.currentTimeMillis() - start;
        // The lock is let go only after timing. The 10 s wait is an upper bound if this line is
        // never reached.
        done.countDown();
        // Half of the 10 s hold, so a main thread that waited for the lock fails here.
        assertTrue("the main thread waited for the thermometer", took < 5000);
    }

    /** Presses a button of the dialog that shows last. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String string(int id) {
        return app.getString(id);
    }
}
