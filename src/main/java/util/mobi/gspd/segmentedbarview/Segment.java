package util.mobi.gspd.segmentedbarview;

/**
 * One coloured range of a SegmentedBarView, with its label.
 */
public class Segment {
    final float min;
    final float max;
    final String text;
    final int color;

    public Segment(float min, float max, String text, int color) {
        this.min = min;
        this.max = max;
        this.text = text;
        this.color = color;
    }
}
