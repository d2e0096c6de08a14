/*
 * Renders Main on the fixed 360×640 dp xhdpi screen set by the Config qualifiers. Idling the main
 * looper after setup lets posted layout work finish before the decor view is drawn. The view is
 * drawn into an ARGB bitmap of its laid-out size and written as a PNG.
 */
package com.dravizo.vivi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dravizo.vivi.activities.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: launches Main on a Robolectric phone, saves the screen as target/start.png and
 * prints the texts that show. Run by the README's start command; not a test by name.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist or this throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to target/start.png; texts that show:");
        for (String text : screen(main)) System.out.println(text);
    }
}
