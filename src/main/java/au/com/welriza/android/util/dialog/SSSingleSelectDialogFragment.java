/*
 * Confirmation dialog with a single-choice list of strings. The items and the checked index
 * survive recreation through the saved Bundle. A click on an item reports both its index and its
 * text to overridable hooks, while the buttons keep the inherited dismissal.
 */
package au.com.welriza.android.util.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import au.com.welriza.android.util.SSUtil;

import java.util.List;

public class SSSingleSelectDialogFragment extends SSConfirmDialogFragment {
    protected String[] selectionItems;
    /**
     * -1 means no item is pre-checked, which is how AlertDialog reads an unchecked list.
     */
    protected int selectedItem = -1;


    public String[] getSelectionItems() {
        return selectionItems;
    }

    public void setSelectionItems(List<String> selectionItems) {
        this.setSelectionItems(selectionItems.toArray(new String[0]));
    }

    public void setSelectionItems(String[] selectionItems) {
        this.selectionItems = selectionItems;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Picks the first item equal to the text, so "b" in [a, b, b] gives 1. Empty text or no match
     * leaves the index unchanged. selectionItems must be set first.
     */
    public void setSelectedItem(String selectedItem) {
        if (!SSUtil.empty(selectedItem)) {
            int i = 0;
            for (String item: this.selectionItems) {
                if (item.equals(selectedItem)) {
                    this.selectedItem = i;
                    break;
                }
                i++;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray("selectionItems", selectionItems);
        outState.putInt("selectedItem", selectedItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setSelectionItems(savedInstanceState.getStringArray("selectionItems"));
            setSelectedItem(savedInstanceState.getInt("selectedItem"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected AlertDialog.Builder getDialogBuilder() {
        AlertDialog.Builder builder = super.getDialogBuilder();

        // A click does not update selectedItem; subclasses record it in the hooks if they need it.
        builder.setSingleChoiceItems(getSelectionItems(), getSelectedItem(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onItemSelected(which);
                onItemSelected(getSelectionItems()[which]);
            }
        });
        return builder;
    }

    protected void onItemSelected (int selectedItem) {
        // Overridden by child classes
    }

    protected void onItemSelected (String selectedItemValue) {
        // Overridden by child classes
    }


}
