package com.bramerex.mohmad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, under Robolectric; not a test, and left out of `mvn test`.
 * Run it with `mvn -q test -Dtest=StartApp` (see README): it serves the playlist's tracks on
 * localhost:8765, launches the player, runs the services it starts, prints the titles the grid
 * shows and writes a picture of the screen to target/audioplayer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = TestSupport.serve(new File("src/test/resources/tracks"), 8765);
        try {
            TestSupport.provideAudioCache();
            Activity player = Robolectric.buildActivity(Audioplayer_1607796892_601194f0ca.class)
                    .setup().get();
            TestSupport.runAllServices();
            RecyclerView grid = player.findViewById(R.id.track_grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println(((TextView) grid.getChildAt(i)).getText());
            }
            View screen = player.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/audioplayer.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop(0);
        }
    }
}
