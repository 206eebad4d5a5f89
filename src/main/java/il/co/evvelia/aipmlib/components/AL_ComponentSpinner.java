/*
 * A spinner that shows the values of a sorted key map and translates between selection position
 * and key. setSource fills the adapter and mapKeyValue in the same key order, so row i corresponds
 * to the i-th key of mapKeyValue. Each getter and setter walks that map to convert, which requires
 * setSource to have run first.
 */
package il.co.evvelia.aipmlib.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import il.co.evvelia.aipmlib.AL_Constants;
import il.co.evvelia.aipmlib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class AL_ComponentSpinner extends AppCompatSpinner {
    private TreeMap<Object, String> mapKeyValue;

    public AL_ComponentSpinner(Context context) {
        super(context);
    }

    public AL_ComponentSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AL_ComponentSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSource(TreeMap<Object, String> source, int max_length,boolean emptyItem) {
        // This writes into the caller's map. The key type is taken from the first key, so an empty
        // source throws NoSuchElementException. The placeholder row appears wherever its key
        // sorts.
        if (emptyItem){
            if (source.firstKey() instanceof Integer)source.put(AL_Constants.COMBO_NOT_SELECTED_ID, AL_Constants.COMBO_NOT_SELECTED_NAME);
                else source.put(AL_Constants.COMBO_NOT_SELECTED_ID_STR, AL_Constants.COMBO_NOT_SELECTED_NAME);
        }

        mapKeyValue = new TreeMap<>();
        ArrayList<String> list = new ArrayList<>();
        for (Object key : source.keySet()) {
            String value = source.get(key);

            // Entries with null values are left out of both the list and the map, so rows and keys
            // stay aligned.
            if (value == null)continue;

            // Cuts the value before trimming, e.g. max_length 5 turns "Blue sky" into "Blue " and
            // then into "Blue".
            if (value.length()>max_length)value=value.substring(0,max_length);
            list.add(value.trim());
            mapKeyValue.put(key, value.trim());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this.getContext(), R.layout.spinner, list);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        this.setAdapter(dataAdapter);
    }

    /**
     * Returns null when the selected key is not an Integer, as with String keys.
     */
    public Integer getValue() {
        if (getKeyOfTreeMapByIndex(mapKeyValue, this.getSelectedItemPosition()) instanceof Integer)
            return (Integer) getKeyOfTreeMapByIndex(mapKeyValue, this.getSelectedItemPosition());
        return null;

    }

    public void setValue(Integer id) {
        if (id != null)
            this.setSelection(getIndexOfTreeMapKey(mapKeyValue, id));
    }
    /**
     * Matches the id against the shown labels, not against the keys.
     */
    public void setValue(String id) {
        if (id != null)
            this.setSelection(getIndexOfTreeMapKey(mapKeyValue, id));
    }

    public String getValueString() {
        return String.valueOf(getKeyOfTreeMapByIndex(mapKeyValue, this.getSelectedItemPosition()));

    }

    /**
     * An index outside the map, such as -1 for no selection, ends the loop and returns the key
     * count as an Integer.
     */
    private  Object getKeyOfTreeMapByIndex(TreeMap<Object, String> map, int index) {
        int i = 0;
        for (Object key : map.keySet()) {
            if (index == i) return key;
            i++;
        }
        return i;
    }

    /**
     * An Integer key is looked up by key and a String by its label, using the first matching row.
     * Anything absent, or any other type, maps to row 0.
     */
    private int getIndexOfTreeMapKey(TreeMap<Object, String> map, Object key) {
        int i = 0;
        if (key instanceof Integer) {
            if (!map.containsKey(key)) return 0;
            for (Object key_in : map.keySet()) {
                if (key_in.equals(key)) return i;
                i++;
            }
        }
        if (key instanceof String) {
            if (!map.containsValue(key)) return 0;
            for (Object value_in : map.values()) {
                if (value_in.equals(key)) return i;
                i++;
            }
        }
        return 0;
    }
}
