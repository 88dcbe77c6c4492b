package com.example.adgraph;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.example.adgraph.stub.BackendStub;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the app's tests share: the licence state, the backend stand-in, the home screen's grid. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Stores what a passed activation stores; the licence server itself always refuses. */
    public static void activate(long expiryDate) {
        app().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_activated", true)
                .putLong("expiry_date", expiryDate)
                .putString("username", "tester")
                .putString("userContactNumber", "9876543210")
                .commit();
    }

    public static void activate() {
        activate(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
    }

    /** Runs the backend stand-in on the port that the string resources name. */
    public static ExternalResource backend() {
        return new ExternalResource() {
            private BackendStub server;

            @Override
            protected void before() throws Throwable {
                server = BackendStub.start(BackendStub.PORT);
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** Runs the main looper until the app's background threads have made the condition true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Taps the home screen's entry with this label and returns the intent it starts. */
    public static Intent openFromHome(String label) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = home.findViewById(R.id.recyclerViewGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (label.equals(((TextView) item.findViewById(R.id.gridLabel)).getText().toString())) {
                item.performClick();
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no home entry " + label);
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the button that opens a picker and answers the picker with this URI. */
    public static void pick(Activity activity, int button, Uri picked) {
        activity.findViewById(button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * Writes a file under the app's external files and returns its FileProvider content URI. The
     * provider keeps its roots statically; each test has new folders, so they are read anew.
     */
    public static Uri shareFile(String folder, String name, byte[] content) throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        File file = new File(app().getExternalFilesDir(null), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return FileProvider.getUriForFile(app(), "com.example.adgraph.fileprovider", file);
    }

    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
