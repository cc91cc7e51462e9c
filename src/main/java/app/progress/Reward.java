/*
 * Empty serializable type with no fields; instances carry no state.
 */
package app.progress;

import java.io.Serializable;

public class Reward implements Serializable {

    public Reward() {

    }
}
