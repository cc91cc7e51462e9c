package data;

/**
 * One choice of the search filter, with its icons for the selected and unselected state.
 */
public class FilterOption {
    public int id, selectedIconId, unselectedIconId;
    public String text;

    public FilterOption(int id, String text, int selectedIconId, int unselectedIconId) {
        this.id = id;
        this.text = text;
        this.selectedIconId = selectedIconId;
        this.unselectedIconId = unselectedIconId;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getSelectedIconId() {
        return selectedIconId;
    }

    public int getUnselectedIconId() {
        return unselectedIconId;
    }
}
