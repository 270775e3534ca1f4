/*
 * Launches MainActivity under Robolectric at a fixed screen size, prints the title, each
 * bottom-navigation item with the selected one marked, and the visible text of the content view,
 * then saves a PNG of the whole window. The qualifiers fix a 360 by 640 dp screen at xhdpi, twice
 * the base density, that is 720 by 1280 pixels, and native graphics mode makes drawing produce
 * real pixels.
 */
package info.accessibility_service.speekie;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.accessibility_service.speekie.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Android's part, played by Robolectric. Launches the app from its manifest (the
 * Application, then MainActivity driven to resumed), prints what the screen shows and writes a
 * screenshot to target/start.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted to the main looper, so the views read below show their settled
        // state.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigation);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            System.out.println("Navigation: " + navigation.getMenu().getItem(i).getTitle()
                    + (navigation.getMenu().getItem(i).isChecked() ? " (selected)" : ""));
        }
        printTexts(activity.findViewById(R.id.content));

        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Resolved against the working directory; the target folder must exist, or
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE ends the walk for its
     * whole subtree; a TextView, including subclasses such as buttons, prints its text, or its
     * hint in brackets when the text is empty, giving [null] when there is no hint either.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("Text: " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
