package app.progress;

import java.io.Serializable;

public class Theme implements Serializable {

    /**
     * Holds no state yet; fields added later join its serialized form.
     */
    public Theme() {

    }
}
