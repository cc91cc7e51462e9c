/*
 * Named item with a float weight. The constructor's int weight is widened to float when it is
 * assigned.
 */
package app.progress2;

public class Item {

    public String name;
    public float weight;

    public Item(String name, int weight) {
        this.name = name;
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }

    public String getName() {
        return name;
    }
}
