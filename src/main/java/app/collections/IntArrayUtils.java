package app.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between int arrays and lists of Integer.
 */
public class IntArrayUtils {

    public static int[] toIntArray(List<Integer> list) {
        if (list == null) return new int[0];
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            // Lists read from the database hold Longs whatever their declared type.
            array[i] = ((Number) (Object) list.get(i)).intValue();
        }
        return array;
    }

    public static ArrayList<Integer> toList(int[] array) {
        ArrayList<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int value : array) {
                list.add(value);
            }
        }
        return list;
    }
}
