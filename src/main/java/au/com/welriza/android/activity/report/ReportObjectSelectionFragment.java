/*
 * Shows a tappable summary of the objects chosen for a report filter and lets the user change them
 * in a separate picker screen. The object kind comes from the layout through onInflate. It decides
 * both which picker activity editSelection starts and how updateSelectionText turns each stored id
 * into display text. The chosen ids live in selectedObjectIds, are saved and restored through the
 * instance-state bundle, and are replaced when the picker returns RESULT_OK. Each change goes
 * through setSelectedObjectIds, so the summary text refreshes.
 */
package au.com.welriza.android.activity.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.SelectCustomersActivity;
import au.com.welriza.android.activity.SelectGSTRatesActivity;
import au.com.welriza.android.activity.SelectItemTypesActivity;
import au.com.welriza.android.activity.SelectItemsActivity;
import au.com.welriza.android.activity.WelriZaFragment;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.ItemType;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.SelectedObjectsReportSelection;

import java.util.ArrayList;
import java.util.List;

public class ReportObjectSelectionFragment extends WelriZaFragment {
    protected View selectionForm;
    protected TextView selectionLabelView;
    protected TextView selectionView;
    protected CharSequence label;
    /**
     * Compared with equals against ITEM, ITEMTYPE, CUSTOMER and GSTRATE in updateSelectionText and
     * editSelection.
     */
    protected CharSequence objectType;
    /**
     * Null or empty means nothing is selected, and the not-selected label is shown.
     */
    protected String[] selectedObjectIds;
    /**
     * Registered in onCreate and used by editSelection; its callback writes the returned ids back
     * through setSelectedObjectIds.
     */
    ActivityResultLauncher<Intent> selectObjectsActivityResultLauncher;

    public CharSequence getLabel() {
        return label;
    }

    /**
     * Stores the label even before the view exists; onCreateView applies the stored value once the
     * text view is created.
     */
    public void setLabel(CharSequence label) {
        this.label = label;
        if (selectionLabelView != null) {
            selectionLabelView.setText(label);
        }
    }

    public CharSequence getObjectType() {
        return objectType;
    }

    public void setObjectType(CharSequence objectType) {
        this.objectType = objectType;
    }

    public String[] getSelectedObjectIds() {
        return selectedObjectIds;
    }

    /**
     * Refreshing the summary here does nothing until onCreateView has bound selectionView, and
     * onCreateView then renders the stored ids itself.
     */
    public void setSelectedObjectIds(String[] selectedObjectIds) {
        this.selectedObjectIds = selectedObjectIds;
        updateSelectionText();
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Reports);
        // getText returns null for an attribute the layout leaves out, which leaves the label or
        // type unset.
        CharSequence label = a.getText(R.styleable.Reports_label);
        CharSequence objectType = a.getText(R.styleable.Reports_objectType);
        setLabel(label);
        setObjectType(objectType);
        a.recycle();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Saves the ids under the key that onCreate reads back; a null array is stored as null.
        savedInstanceState.putStringArray("selectedObjectIds", getSelectedObjectIds());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the ids before the view exists, so only the field changes here; onCreateView
        // draws the text later.
        if (savedInstanceState != null) {
            setSelectedObjectIds(savedInstanceState.getStringArray("selectedObjectIds"));
        }

        // The launcher has to be registered while the fragment is being created, before it starts,
        // so this registration cannot move into the click handler.
        selectObjectsActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Ignores results that arrive while the host is gone or finishing, a
                        // cancelled picker, or a result without an intent, so the previous
                        // selection stays. A RESULT_OK intent that lacks the extra yields null,
                        // which clears the selection.
                        if ((getActivity() != null) && (! getActivity().isFinishing())) {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                if (result.getData() != null) {
                                    String[] selectedObjectIds = result.getData().getStringArrayExtra("au.com.welriza.android.activity.selectedItemCodes");
                                    setSelectedObjectIds(selectedObjectIds);
                                }
                            }
                        }
                    }
                });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.report_object_selection, container, false);
        selectionForm = view.findViewById(R.id.selection_form);
        selectionLabelView = view.findViewById(R.id.selection_label);
        selectionView = view.findViewById(R.id.selection);

        selectionForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSelection();
            }
        });

        if (getLabel() != null) {
            selectionLabelView.setText(getLabel());
        }

        updateSelectionText();

        return view;
    }

    protected void updateSelectionText() {

        if (selectionView == null) { // view only exists if fragment attached to an activity
            return;
        }

        // Each id is resolved by object type: items and customers are loaded as entities, item
        // types go through ItemType.valueOf, GST rates stay as the raw id, and any other type
        // produces null. Null results are dropped, so if none resolve, the not-selected label is
        // shown instead of an empty string.
        if ((getSelectedObjectIds() == null) || (getSelectedObjectIds().length == 0)) {
            selectionView.setText(getString(R.string.lbl_not_selected));
        } else {

            List<Object> selectedObjects = new ArrayList<Object>();
            for (String oneSelectedObjectId : getSelectedObjectIds()) {
                Object objectValueToAdd = oneSelectedObjectId;
                if (getObjectType().equals("ITEM")) {
                    objectValueToAdd = DomainDBEntity.getEntityForId(getActivity(), Item.class, oneSelectedObjectId);
                } else if (getObjectType().equals("ITEMTYPE")) {
                    objectValueToAdd = ItemType.valueOf(oneSelectedObjectId);
                } else if (getObjectType().equals("CUSTOMER")) {
                    objectValueToAdd = DomainDBEntity.getEntityForId(getActivity(), Customer.class, oneSelectedObjectId);
                } else if (getObjectType().equals("GSTRATE")) {
                    objectValueToAdd = oneSelectedObjectId;

                } else {
                    objectValueToAdd = null;
                }

                if (objectValueToAdd != null) {
                    selectedObjects.add(objectValueToAdd);
                }
            }

            if (selectedObjects.size() > 0) {
                selectionView.setText(getSelectionString(selectedObjects));
            } else {
                selectionView.setText(getString(R.string.lbl_not_selected));
            }
        }
    }

    /**
     * Joins the display texts with a comma and a space, using the translated name for item types
     * and toString for everything else. For example, GST rate ids "A" and "B" give "A, B". Null or
     * empty input gives an empty string.
     */
    protected String getSelectionString(List<Object> selectedObjects) {
        if ((selectedObjects == null) || (selectedObjects.size() == 0)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object selectedObject : selectedObjects) {
            if (! first) {
                sb.append(", ");
            }
            if (selectedObject instanceof ItemType) {
                sb.append(((ItemType) selectedObject).getTranslatedName());
            } else {
                sb.append(selectedObject.toString());
            }
            first = false;
        }

        return sb.toString();

    }

    /**
     * Sends the current ids under the same key the result callback reads, with selectionRequired
     * set to false. The picker class is chosen from the object type.
     */
    protected void editSelection() {
        Intent data = new Intent();
        data.putExtra("au.com.welriza.android.activity.filterItemsTitle", getString(R.string.title_select_items));
        data.putExtra("au.com.welriza.android.activity.selectedItemCodes", getSelectedObjectIds());
        data.putExtra("au.com.welriza.android.activity.selectionRequired", false);

        if (getObjectType().equals("ITEM")) {
            data.setClass(getActivity(), SelectItemsActivity.class);
        } else if (getObjectType().equals("ITEMTYPE")) {
            data.setClass(getActivity(), SelectItemTypesActivity.class);
        } else if (getObjectType().equals("CUSTOMER")) {
            data.setClass(getActivity(), SelectCustomersActivity.class);
        } else if (getObjectType().equals("GSTRATE")) {
            data.setClass(getActivity(), SelectGSTRatesActivity.class);
        }

        selectObjectsActivityResultLauncher.launch(data);
    }

    /**
     * A null selection leaves the current ids in place; otherwise they are replaced and the
     * summary is refreshed.
     */
    protected void load(@Nullable SelectedObjectsReportSelection reportSelection) {
        if (reportSelection != null) {
            setSelectedObjectIds(reportSelection.getSelectedObjectIds());
        }
    }

    /**
     * Adds no warnings, and validate below always reports success.
     */
    protected List<String> validateWarning(BaseReportSelection reportSelection) {
        List<String> warnings = new ArrayList<String>();

        return warnings;
    }

    protected boolean validate() {
        boolean ok = true;

        return ok;
    }
}
