package store.model;

import java.util.ArrayList;

/**
 * A section of the hints store: its type (2 store packs, 4 easy, 5 smart hints), images, texts
 * and packs. Images stay 0 and texts null for the store-pack section.
 */
public class HintSection {
    public int type, imageRes, iconRes;
    public String name, description;
    public ArrayList<HintPackage> packages;

    public HintSection(int type, ArrayList<HintPackage> packages) {
        this.type = type;
        this.packages = packages;
    }

    public HintSection(int type, int imageRes, int iconRes, String name, String description, ArrayList<HintPackage> packages) {
        this(type, packages);
        this.imageRes = imageRes;
        this.iconRes = iconRes;
        this.name = name;
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<HintPackage> getPackages() {
        return packages;
    }
}
