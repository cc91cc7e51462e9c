/*
 * Reuses the hands-free filter adapter for review levels and routes its callbacks to an
 * OnItemActionListener. setListener wraps the given listener in an ItemListener: group checks
 * become state 1 or 0, and group state changes and child changes pass straight through. Group
 * clicks go to onTopicClick with the group index and a flag saying whether the group should close.
 */
package app.adapters;

import android.content.Context;

import java.util.ArrayList;

import app.handsfree.HandsFreeAdapter;
import app.model.FilterItem;

/**
 * The levels of a review (LevelFragment): topic groups with their subtopics, picked the same way
 * as the hands-free filter. Opening or closing a group goes through the listener's onTopicClick.
 */
public class ReviewLevelAdapter extends HandsFreeAdapter {

    public interface OnItemActionListener {
        boolean onGroupStateChanged(int groupIndex, int toSet);

        boolean onChildStateChanged(int groupIndex, int childIndex, int toSet);

        /**
         * globalTopicID receives the group position passed to onGroupClick.
         */
        boolean onTopicClick(int globalTopicID, boolean collapse);
    }

    private OnItemActionListener actionListener;

    public ReviewLevelAdapter(Context context, int appId, ArrayList<FilterItem> items) {
        super(context, appId, items);
    }

    public void setListener(OnItemActionListener listener) {
        this.actionListener = listener;
        // This calls the base class's setListener, which takes an ItemListener, not this method
        // again. The wrapper calls the captured listener with no null check, so the listener
        // passed in must be non-null.
        setListener(new ItemListener() {
            @Override
            public boolean onGroupStateChanged(int pos, int state) {
                return listener.onGroupStateChanged(pos, state);
            }

            @Override
            public boolean onGroupChecked(int pos, boolean checked) {
                return listener.onGroupStateChanged(pos, checked ? 1 : 0);
            }

            @Override
            public boolean onChildChanged(int parentPos, int childPos, int value) {
                return listener.onChildStateChanged(parentPos, childPos, value);
            }
        });
    }

    @Override
    public void onGroupClick(int groupPos) {
        if (actionListener != null) {
            // collapse is the opposite of isCollapsed: an open group asks to close, and a closed
            // group asks to open.
            actionListener.onTopicClick(groupPos, !groups.get(groupPos).isCollapsed());
        }
    }
}
