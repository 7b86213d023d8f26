/*
 * Resolves the app's launcher activity through the package manager, starts it under Robolectric
 * with native graphics, and steps the main looper until the menu layout shows. It then closes the
 * panel that the first launch opens over the menu and checks the title and the four menu labels.
 * Finally it renders the window's decor view into a bitmap and writes that bitmap as a PNG under
 * target.
 */
package id.renmenex.gaple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app the way a launcher does and saves its first screen as target/main_screen.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * The cast assumes the id names a TextView. An id missing from the layout makes findViewById
     * return null, and the call then throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launcherStartsTheMainMenu() throws Exception {
        // A MAIN/LAUNCHER intent limited to this package picks the activity a home screen would
        // start, so the test follows the manifest instead of naming a class.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // The resolved class name is loaded by reflection, and the unchecked cast is what the
        // method's SuppressWarnings covers.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // visible() attaches the decor view, so layout passes run and the screen can be drawn
        // later.
        Activity activity = Robolectric.buildActivity(main, launch).setup().visible().get();
        // MainActivity shows its menu from a thread that waits for the first layout pass.
        for (int i = 0; i < 300 && activity.findViewById(R.id.layout).getVisibility() != View.VISIBLE; i++) {
            // Each pass moves the paused main looper's clock 100 ms, and the short real sleep lets
            // the background thread go on. The loop stops after at most 300 passes, which is about
            // 30 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Thirty more steps of 100 ms, 3 s of looper time, let delayed work posted after the menu
        // appears run before the click.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The first launch opens the help topics over the menu; closing them leaves the main menu.
        activity.findViewById(R.id.women_chat_room_back).performClick();
        // One more second of looper time lets the close take effect before the labels are read.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("Gaple", text(activity, R.id.header_text_title));
        // The labels are joined with spaces, so one assertion checks all four in order: row 1's
        // two buttons, then row 2's.
        assertEquals("Play Single Multi Exit", text(activity, R.id.row_1_button_1_title) + " " + text(activity, R.id.row_1_button_2_title)
                + " " + text(activity, R.id.row_2_button_1_title) + " " + text(activity, R.id.row_2_button_2_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.row_layout_2).getVisibility());
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the landscape
        // w800dp-h480dp qualifier. ARGB_8888 keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so target resolves against the test's working directory.
        // try-with-resources closes the stream after compress writes to it, and PNG ignores the
        // quality value of 100 because it is lossless.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main_screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
