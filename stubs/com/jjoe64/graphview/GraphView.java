// Stand-in for the GraphView chart library, of which no served version has this API. A View that
// draws its title, each series scaled to the y bounds set with setManualYAxisBounds (else the
// data's own range) and to the x view port set with setViewPort (else the data's own range), in
// the series' colour and thickness, and the series' names as a legend when asked. A subclass
// draws the points.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {
    private final String title;
    private final List<GraphViewSeries> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showLegend;
    private Double maxY, minY, viewportStart, viewportSize;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    /** Zooming by touch is not part of this stand-in. */
    public void setScalable(boolean scalable) {
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    /** The y bounds. */
    public void setManualYAxisBounds(double max, double min) {
        maxY = max;
        minY = min;
    }

    /** The x view port. */
    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
    }

    /** Adds a series. */
    public void addSeries(GraphViewSeries graphViewSeries) {
        series.add(graphViewSeries);
        invalidate();
    }

    /** Draws one series; points holds the x and y of each data point on the screen in turn. */
    protected abstract void drawSeries(Canvas canvas, float[] points, Paint paint,
                                       GraphViewSeries.GraphViewSeriesStyle style);

    /** Marks each point with a dot in the paint's colour, sized by its thickness. */
    protected void drawPoints(Canvas canvas, float[] points, Paint paint) {
        for (int i = 0; i < points.length; i += 2) {
            canvas.drawCircle(points[i], points[i + 1], paint.getStrokeWidth() + 2, paint);
        }
    }

    /**
     * Draws no grid lines or axis labels, unlike the library's graph, which labels both axes.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        double lowX = Double.MAX_VALUE, highX = -Double.MAX_VALUE;
        double lowY = Double.MAX_VALUE, highY = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewData data : s.values) {
                lowX = Math.min(lowX, data.x);
                highX = Math.max(highX, data.x);
                lowY = Math.min(lowY, data.y);
                highY = Math.max(highY, data.y);
            }
        }
        if (viewportStart != null) {
            lowX = viewportStart;
            highX = viewportStart + viewportSize;
        }
        if (maxY != null) {
            lowY = minY;
            highY = maxY;
        }
        float textSize = paint.getTextSize();
        float border = textSize / 2;
        float top = textSize * 1.5f;
        float width = getWidth() - 2 * border;
        float height = getHeight() - top - border;
        double spanX = highX > lowX ? highX - lowX : 1;
        double spanY = highY > lowY ? highY - lowY : 1;

        canvas.save();
        canvas.clipRect(0, top - border, getWidth(), getHeight());
        for (GraphViewSeries s : series) {
            float[] points = new float[2 * s.values.length];
            for (int i = 0; i < s.values.length; i++) {
                points[2 * i] = border + (float) ((s.values[i].x - lowX) / spanX * width);
                points[2 * i + 1] = top + height - (float) ((s.values[i].y - lowY) / spanY * height);
            }
            paint.setColor(s.style.color);
            paint.setStrokeWidth(s.style.thickness);
            drawSeries(canvas, points, paint, s.style);
        }
        canvas.restore();

        paint.setColor(Color.WHITE);
        canvas.drawText(title, border, textSize, paint);
        if (showLegend) {
            float x = getWidth();
            for (GraphViewSeries s : series) {
                x -= paint.measureText(s.name) + textSize;
                paint.setColor(s.style.color);
                canvas.drawText(s.name, x, textSize, paint);
            }
        }
    }

    public static class GraphViewData {
        final double x;
        final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
