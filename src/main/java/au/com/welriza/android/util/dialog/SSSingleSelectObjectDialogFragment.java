/*
 * Confirmation dialog that shows labels but tracks the chosen entry by its value. Entries are
 * value and label pairs, which can be built from a map. When the dialog is built, the selected
 * value becomes a list index, and a click replaces it with the clicked entry's value. Both the
 * list and the value survive recreation in the saved Bundle.
 */
package au.com.welriza.android.util.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import au.com.welriza.android.util.SSUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class SSSingleSelectObjectDialogFragment extends SSConfirmDialogFragment {
    protected ArrayList<SelectionObject> selectionObjects;
    protected String selectedValue;

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public ArrayList<SelectionObject> getSelectionObjects() {
        return selectionObjects;
    }

    public void setSelectionObjects(ArrayList<SelectionObject> selectionObjects) {
        this.selectionObjects = selectionObjects;
    }

    /**
     * Returns the index of the first entry whose value equals selectedValue. An empty value or no
     * match gives 0, so the first entry is pre-checked. Example: values [x, y] with "y" give 1.
     */
    protected int getSelectedIndex() {
        int selectedIndex = 0;
        if (SSUtil.empty(selectedValue)) {
            selectedIndex = 0;
        } else {
            int i = 0;
            for (SelectionObject object : getSelectionObjects()) {
                if (object.value.equals(selectedValue)) {
                    selectedIndex = i;
                    break;
                }
                i++;
            }
        }
        return selectedIndex;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("selectionObjects", getSelectionObjects());
        outState.putString("selectedValue", getSelectedValue());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Unchecked cast of the list that onSaveInstanceState stored above.
            setSelectionObjects((ArrayList<SelectionObject>) savedInstanceState.getSerializable("selectionObjects"));
            setSelectedValue(savedInstanceState.getString("selectedValue"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected AlertDialog.Builder getDialogBuilder() {
        // Labels are copied in list order, so a click index maps straight back to
        // getSelectionObjects().
        int i = 0;
        String[] selectionItems = new String[getSelectionObjects().size()];
        for (SelectionObject selectionObject : getSelectionObjects()) {
            selectionItems[i++] = selectionObject.label;
        }
        AlertDialog.Builder builder = super.getDialogBuilder();

        builder.setSingleChoiceItems(selectionItems, getSelectedIndex(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onItemSelected(getSelectionObjects().get(which));
            }
        });
        return builder;
    }

    /**
     * Overrides should call super to keep selectedValue in step with the click.
     */
    protected void onItemSelected(SelectionObject selectionObject) {
        // Child classes may override
        setSelectedValue(selectionObject.value);
    }

    /**
     * Map keys become values and map values become labels, in the map's iteration order. A null or
     * empty map gives an empty list.
     */
    public static ArrayList<SelectionObject> createSelectionObjects(Map<String, String> input) {
        ArrayList<SelectionObject> output = new ArrayList<>();

        if (input != null && input.size() != 0) {
            for (String key : input.keySet()) {
                output.add(new SelectionObject(key, input.get(key)));
            }
        }

        return output;
    }

    /**
     * Serializable so that the whole list can be put into a Bundle.
     */
    public static class SelectionObject implements Serializable {
        private static final long serialVersionUID = 1L;

        public String value;
        public String label;

        public SelectionObject(String value, String label) {
            super();
            this.value = value;
            this.label = label;
        }

    }

}
