/*
 * STAND-IN start command: runs the app in its host (Robolectric) against the household server
 * stand-in, as a person would on a phone: the main screen opens, sends to the settings for the
 * pairing code, the code is typed and tested, and the main screen comes back with the household's
 * meters. The screen is printed as text and drawn to target/consos.png.
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.ixtedor.consos.MainActivity;
import fr.ixtedor.consos.R;
import fr.ixtedor.consos.SettingsActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR")
public class StartApp {

    @Test
    public void run() throws Exception {
        KeyStoreStandIn.install();
        ConsosStandIn.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next != null && SettingsActivity.class.getName().equals(next.getComponent().getClassName())) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
            View root = settings.getWindow().getDecorView();
            ((EditText) find(root, EditText.class, null)).setText(ConsosStandIn.PAIRING_CODE);
            find(root, TextView.class, settings.getString(R.string.s_tester_la_connexion)).performClick();
            idle(6000);
            System.out.println(text(root, new StringBuilder()));
            main.pause().resume();
        }
        idle(4000);
        View screen = main.get().getWindow().getDecorView();
        System.out.println(text(screen, new StringBuilder()));
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 2200);
        Bitmap b = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/consos.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the app's background threads post back to the main looper. */
    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type, text);
                if (f != null) return f;
            }
        return null;
    }

    private static StringBuilder text(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return b;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), b);
        return b;
    }
}
