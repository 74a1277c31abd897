package util.com.binioter.guideview;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A view that a Guide places beside its target.
 */
public interface Component {
    int ANCHOR_LEFT = 1;
    int ANCHOR_TOP = 2;
    int ANCHOR_RIGHT = 3;
    int ANCHOR_BOTTOM = 4;

    int FIT_START = 16;
    int FIT_END = 32;
    int FIT_CENTER = 48;

    View getView(LayoutInflater inflater);

    /**
     * The side of the target the view goes to: one of the ANCHOR_ codes.
     */
    int getAnchor();

    /**
     * How the view lines up along that side: one of the FIT_ codes.
     */
    int getFitPosition();

    /** Shift to the right, in dp. */
    int getXOffset();

    /** Shift downwards, in dp. */
    int getYOffset();
}
