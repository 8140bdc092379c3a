/*
 * Launches the app's screen with AudioService and AudioCacheService made bindable first, so the
 * activity's bindService calls connect during setup. host.run then settles started services and
 * background work before the live views are read: toolbar title, each laid-out row and the control
 * bar are printed, and the whole window is drawn into a PNG.
 */
package com.garnevia.lagublackpinkoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does and shows its screen: {@code mvn -B test -Dtest=StartApp} prints
 * the toolbar title, each row's title and the control bar, and writes target/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        // The START action intent is registered too, so binding with that action reaches the same
        // binder.
        host.bindable(AudioService.class, "com.garnevia.lagublackpinkoffline.audio.action.START");
        host.bindable(AudioCacheService.class);
        Activity activity = Audio482498Test.launch().setup().get();
        host.run();

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only rows the RecyclerView has laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + text(list.getChildAt(i), R.id.row_title));
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Control bar: " + text(root, R.id.track_title) + "  "
                + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));

        // The decor view is sized by the w360dp-h640dp qualifiers, and NATIVE graphics mode makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app.png");
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
