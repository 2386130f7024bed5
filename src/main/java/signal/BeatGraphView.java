/*
 * Draws each series as loose dots: GraphView hands drawSeries the screen x and y of every point,
 * and this subclass passes them straight to drawPoints, so no line joins one beat to the next.
 */
package signal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;

/**
 * The beat monitor. Each point is a beat at (whole target periods since the first plotted beat,
 * phase within the period) and is drawn as a dot, so a clock on its target draws a flat row of
 * dots and a fast or slow one a slope.
 */
public class BeatGraphView extends GraphView {
	public BeatGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void drawSeries(Canvas canvas, float[] points, Paint paint,
			GraphViewSeries.GraphViewSeriesStyle style) {
		drawPoints(canvas, points, paint);
	}
}
