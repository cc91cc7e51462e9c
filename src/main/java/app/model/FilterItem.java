/*
 * Builds one row of a two-level filter tree. The children constructor makes a parent row that can
 * be expanded. The word-id constructor makes a leaf row, and each constructor leaves the other's
 * list null. Expanded and collapsed are one flag read two ways. setChecked and setState write the
 * same state field, while selected is kept apart.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A review or hands-free filter row: a topic with its subtopic children, or a subtopic with its
 * word ids. state 0 is unselected; selected is a separate flag used by the rule list.
 */
public class FilterItem implements Serializable {
    /**
     * count is stored as passed in, not derived from wordIds or children, so it can differ from
     * their sizes.
     */
    public int id, iconRes, count, state;
    public String title;
    public boolean expanded, selected;
    public ArrayList<String> wordIds;
    public ArrayList<FilterItem> children;

    public FilterItem(int id, String title, int iconRes, int count, int state, ArrayList<String> wordIds) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.count = count;
        this.state = state;
        // A leaf row leaves children null and expanded false.
        this.wordIds = wordIds;
    }

    public FilterItem(int id, String title, int iconRes, int count, int state, boolean expanded, ArrayList<FilterItem> children) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.count = count;
        this.state = state;
        this.expanded = expanded;
        this.children = children;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getCount() {
        return count;
    }

    public int getState() {
        return state;
    }

    /**
     * Accepts any int and keeps it as is; only setChecked is limited to 0 and 1.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Checked is state 1, unchecked state 0.
     */
    public void setChecked(boolean checked) {
        this.state = checked ? 1 : 0;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * The negation of expanded, so a leaf row, whose expanded stays false, reads as collapsed.
     */
    public boolean isCollapsed() {
        return !expanded;
    }

    public void setCollapsed(boolean collapsed) {
        this.expanded = !collapsed;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Writes only the selected flag; state is left unchanged.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<String> getWordIds() {
        return wordIds;
    }

    public ArrayList<FilterItem> getChildren() {
        return children;
    }
}
