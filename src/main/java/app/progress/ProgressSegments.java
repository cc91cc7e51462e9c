/*
 * Serializable wrapper around a list of CircleProgressView progress items. The list passed in is
 * stored by reference, so changes the caller makes to it show through getSegments.
 */
package app.progress;

import com.norvotix.widgets.circleProgress.CircleProgressView;

import java.io.Serializable;
import java.util.ArrayList;

public class ProgressSegments implements Serializable {

    public ArrayList<CircleProgressView.ProgressItem> segments;

    public ProgressSegments(ArrayList<CircleProgressView.ProgressItem> segments) {
        this.segments = segments;
    }

    public ArrayList<CircleProgressView.ProgressItem> getSegments() {
        return segments;
    }
}
