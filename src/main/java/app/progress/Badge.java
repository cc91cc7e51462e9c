/*
 * Empty serializable type with no fields; instances carry no state.
 */
package app.progress;

import java.io.Serializable;

public class Badge implements Serializable {

    public Badge() {

    }
}
