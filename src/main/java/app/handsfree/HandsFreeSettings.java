/*
 * Holds a labelled, typed group of hands-free options, each option having a kind, a label and a
 * list of integer values, with clone methods for copying a group.
 */
package app.handsfree;

import java.util.ArrayList;

public class HandsFreeSettings {

    public String label;
    public int type;

    /**
     * Null until setItems is called, because the constructor does not set it.
     */
    public ArrayList<HandsFreeOption> items;

    public HandsFreeSettings(int type, String label){
        this.type = type;
        this.label = label;
    }

    @Override
    public HandsFreeSettings clone(){
        HandsFreeSettings copy = new HandsFreeSettings(this.type, this.label);

        if ((this.items != null) && (!this.items.isEmpty())){
            ArrayList<HandsFreeOption> itemsCopy = new ArrayList<>();
            for (HandsFreeOption i : this.items){
                itemsCopy.add(i.clone());
            }

            copy.setItems(itemsCopy);
        }

        return copy;
    }

    public int getType() {
        return type;
    }

    public ArrayList<HandsFreeOption> getItems() {
        return items;
    }

    public String getLabel(){
        return label;
    }

    public void setItems(ArrayList<HandsFreeOption> items) {
        this.items = items;
    }

    public static class HandsFreeOption {

        public int kind;
        public ArrayList<Integer> values;
        public String label;

        public HandsFreeOption(int kind, String label, ArrayList<Integer> values){
            this.kind = kind;
            this.label = label;
            this.values = values;
        }

        @Override
        public HandsFreeOption clone(){
            // Copies kind and label but passes the same values list, so the copy and the original
            // share one list, and a change through either shows in both.
            return new HandsFreeOption(this.kind, this.label, this.values);
        }

        public int getKind() {
            return kind;
        }

        public ArrayList<Integer> getValues() {
            return values;
        }

        public String getLabel(){
            return label;
        }

        public void setValues(ArrayList<Integer> values) {
            this.values = values;
        }
    }
}
