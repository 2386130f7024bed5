// Stand-in for the chart library's series: a name, a style and the data points.
package com.jjoe64.graphview;

public class GraphViewSeries {
    final String name;
    final GraphViewSeriesStyle style;
    final GraphView.GraphViewData[] values;

    public GraphViewSeries(String name, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.name = name;
        this.style = style;
        this.values = values;
    }

    public static class GraphViewSeriesStyle {
        final int color;
        final int thickness;
        boolean marksPoints;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }

        /** With true, a line graph marks each point instead of joining them. */
        public GraphViewSeriesStyle a(boolean marksPoints) {
            this.marksPoints = marksPoints;
            return this;
        }
    }
}
