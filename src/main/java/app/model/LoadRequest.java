package app.model;

import java.util.ArrayList;

/**
 * What a word list load is asked for: the app type and the [app type, id] pairs to load. appType
 * stays 0 when only pairs are given.
 */
public class LoadRequest {
    public int appType;
    public ArrayList<int[]> presentations;

    public LoadRequest(ArrayList<int[]> presentations) {
        this.presentations = presentations;
    }

    /**
     * Each id becomes the pair [appType, id].
     */
    public LoadRequest(int appType, ArrayList<Integer> ids) {
        this.appType = appType;
        this.presentations = new ArrayList<>();
        for (Integer id : ids) {
            presentations.add(new int[]{appType, id});
        }
    }

    public int getAppType() {
        return appType;
    }

    public ArrayList<int[]> getPresentations() {
        return presentations;
    }
}
