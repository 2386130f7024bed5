/*
 * Starts MainActivity under Robolectric, optionally runs an audio file through Recording.play,
 * then prints the visible text of the main controls and optionally renders the whole window into a
 * PNG. The audio and shot system properties turn on the two options; without audio the screen is
 * read as it stands just after start-up.
 */
package com.sydazo.pendulumtuner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (see README): Robolectric stands in for Android and opens MainActivity as on
 * a fresh install. With -Daudio=FILE (raw 16-bit little-endian mono 44100 Hz PCM) the microphone
 * plays the file, the user presses Hold and grants the microphone, and the main looper runs until
 * the recording has ended and the last graph update has run. Then it prints the screen, and with
 * -Dshot=PNG saves a picture of the window. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the views hold
        // their start-up state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String audio = System.getProperty("audio");
        if (audio != null) {
            // The whole file is read into memory and viewed as 16-bit little-endian samples; a
            // trailing odd byte is left out of the view.
            Recording.play(activity, ByteBuffer.wrap(Files.readAllBytes(Paths.get(audio)))
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
        }
        System.out.println("Hold button: " + shown(activity, R.id.holdButton));
        System.out.println("Reading: " + shown(activity, R.id.frequencyText) + " "
                + shown(activity, R.id.unitButton));
        System.out.println("Daily error: " + shown(activity, R.id.deltaText));
        System.out.println("Target: " + shown(activity, R.id.targeFrequencyText));
        System.out.println("Upgrade button: " + shown(activity, R.id.upgradeButton));

        String shot = System.getProperty("shot");
        if (shot != null) {
            // The decor view is the whole window; its size comes from the qualifiers above, 822 x
            // 1462 pixels at xhdpi's twice density.
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(shot)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture saved to " + shot);
        }
    }

    private static String shown(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // INVISIBLE and GONE both print as (hidden), so any value printed is one the user could
        // see.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString().trim() : "(hidden)";
    }
}
