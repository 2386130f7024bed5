/*
 * Renders the two graphs MainActivity adds after a simulated recording and checks by pixel colour
 * that each plotted something: the clock sound in yellow, its pulses in red and the beat dots in
 * white. Native graphics mode and a fixed screen give real pixels of a known size.
 */
package com.sydazo.pendulumtuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.jjoe64.graphview.LineGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ShortBuffer;

import signal.BeatGraphView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class GraphsTest {
    /** Counts the pixels of about the given colour below the graph's title row. */
    private static int plotted(View graph, int color) {
        // Draws the view offscreen at its laid-out size; a view that was never laid out would have
        // zero width, and createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        int count = 0;
        // Starts a fifth of the way down to skip the title row and any legend text drawn there in
        // the series' colours.
        for (int y = bitmap.getHeight() / 5; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A margin of 40 per channel: yellow (255, 255, 0) matches red and green above 215
                // with blue below 40, so anti-aliased edges partly count.
                if (Math.abs(Color.red(pixel) - Color.red(color)) < 40
                        && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void updateDrawsClockSoundWithPulsesAndBeatMonitor() throws Exception {
        // 8-second buffers: a length that the clock sound's 800 points divide evenly.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sample_duration_pref", "8").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 12 seconds of ticks every 8820 samples, five a second or 18000 BPH, fill one 8-second
        // buffer and half of the next.
        Recording.play(activity, ShortBuffer.wrap(Recording.ticks(12, 8820, 8000)));

        ViewGroup graphLayout = activity.findViewById(R.id.graphLayout);
        ViewGroup histoLayout = activity.findViewById(R.id.histoLayout);
        assertEquals(1, graphLayout.getChildCount());
        assertEquals(1, histoLayout.getChildCount());
        View clockGraph = graphLayout.getChildAt(0);
        View beatGraph = histoLayout.getChildAt(0);
        assertTrue(clockGraph instanceof LineGraphView);
        assertTrue(beatGraph instanceof BeatGraphView);
        assertTrue(plotted(clockGraph, Color.YELLOW) > 500);
        assertTrue(plotted(clockGraph, Color.RED) > 100);
        assertTrue(plotted(beatGraph, Color.WHITE) > 100);
    }
}
