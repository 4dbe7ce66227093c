/*
 * Shows one Item read-only: the activity hosts ItemDisplayFragment in the content area and passes
 * its intent extras on as arguments. onCreateView finds the detail views, load fills them from
 * getItem and hides fields that are empty or zero before calling super.load, and both the item
 * form and the edit menu entry call edit. After a load, a balloon tip pointing at the item form
 * may be shown after a short delay.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.SettingsHelper;

import java.math.BigDecimal;

public class ItemDisplayActivity extends PopupActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        // After the activity is recreated, the FragmentManager restores the existing fragment, so
        // a new one is added only on first creation; adding it every time would stack two
        // fragments.
        if (fragment == null) {
            fragment = new ItemDisplayFragment();
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    public static class ItemDisplayFragment extends EntityDisplayFragment {

        // Details
        protected TextView descriptionView, priceView, costPriceView, inactiveView, unitView,
                gstrateView, gstrateLabelView;
        protected TextView itemTypeView = null;
        protected View itemForm, inactiveForm, longDescriptionForm;
        protected TextView longDescriptionView;

        /**
         * Casts whatever getEntity returns; a null there yields null, which load treats as nothing
         * selected.
         */
        public Item getItem() {
            return (Item) getEntity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            itemForm = v.findViewById(R.id.item_form);
            descriptionView = (TextView) v.findViewById(R.id.description);
            priceView = (TextView) v.findViewById(R.id.price);
            costPriceView = (TextView) v.findViewById(R.id.cost_price);
            inactiveForm = v.findViewById(R.id.inactive_form);
            inactiveView = (TextView) v.findViewById(R.id.inactive);
            unitView = (TextView) v.findViewById(R.id.unit);
            gstrateLabelView = (TextView) v.findViewById(R.id.gstrate_label);
            gstrateView = (TextView) v.findViewById(R.id.gstrate);
            itemTypeView = (TextView) v.findViewById(R.id.item_type);
            longDescriptionForm = v.findViewById(R.id.long_description_form);
            longDescriptionView = (TextView) v.findViewById(R.id.long_description);

            // A tap anywhere on the item form starts editing, just like the edit menu entry.
            itemForm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    edit();
                }
            });

            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_edit) {
                edit();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        public void load() {
            // entity is cleared before any field is read, and both branches end in super.load.
            entity = null;
            if (getItem() != null) {
                contentLayout.setVisibility(View.VISIBLE);
                nothingSelected.setVisibility(View.GONE);

                descriptionView.setText(getItem().getDescription());

                Unit unit = getItem().getUnit();
                if (unit != null) {
                    unitView.setText(getItem().getUnit().toString());
                    unitView.setVisibility(View.VISIBLE);
                } else {
                    unitView.setText("");
                    unitView.setVisibility(View.GONE);
                }
                // compareTo is used instead of equals so that zero with any scale, such as 0.00,
                // also hides the price; equals would treat 0.00 and 0 as different.
                if (getItem().getPrice() == null || getItem().getPrice().compareTo(BigDecimal.ZERO) == 0) {
                    priceView.setText("");
                    priceView.setVisibility(View.GONE);
                } else {
                    priceView.setText(FormattingHelper.instance().formatCurrency(getItem().getPrice()));
                    priceView.setVisibility(View.VISIBLE);
                }
                if (getItem().getCostPrice() == null || getItem().getCostPrice().compareTo(BigDecimal.ZERO) == 0) {
                    costPriceView.setText("");
                    costPriceView.setVisibility(View.GONE);
                } else {
                    costPriceView.setText(FormattingHelper.instance().formatCurrency(getItem().getCostPrice()));
                    costPriceView.setVisibility(View.VISIBLE);
                }
                boolean isActive = getItem().getActive();
                // The inactive banner appears only for items that are not active.
                if (isActive) {
                    inactiveForm.setVisibility(View.GONE);
                } else {
                    inactiveForm.setVisibility(View.VISIBLE);
                }
                // The GST rate and its label show only when GST is switched on in settings and the
                // item has a rate.
                if (SettingsHelper.instance().getUseGst() && getItem().getGstRate() != null) {
                    gstrateView.setText(getItem().getGstRate().toString());
                    gstrateLabelView.setVisibility(View.VISIBLE);
                    gstrateView.setVisibility(View.VISIBLE);
                } else {
                    gstrateLabelView.setVisibility(View.GONE);
                    gstrateView.setVisibility(View.GONE);
                }
                itemTypeView.setText(getItem().getItemTypeName());
                // A long description made only of whitespace hides its form, just like a null one.
                if (getItem().getLongDescription() == null || getItem().getLongDescription().trim().length() == 0) {
                    longDescriptionView.setText("");
                    longDescriptionForm.setVisibility(View.GONE);
                } else {

                    longDescriptionView.setText(getItem().getLongDescription());
                    longDescriptionForm.setVisibility(View.VISIBLE);
                }
                maybeDisplayBalloonTips();
            } else {
                contentLayout.setVisibility(View.GONE);
                nothingSelected.setVisibility(View.VISIBLE);
            }

            super.load();
        }
        @Override
        protected Class getEntityClass() {
            return Item.class;
        }

        @Override
        protected Class getEditActivityClass() {
            return ItemEditActivity.class;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.item_display;
        }

        @Override
        protected int getOptionsMenuRes() {
            return R.menu.item_display_menu;
        }

        @Override
        protected String getEntityEditPermissionName() {
            return "MAINTAIN_ITEM";
        }

        /**
         * Offers the edit tip only when an item is loaded, the user holds MAINTAIN_ITEM and the
         * tip has not been marked as shown. Any exception is swallowed so the tip can never break
         * load.
         */
        protected void maybeDisplayBalloonTips() {
            try {
                if (getItem() != null && AppUser.hasPermission(getActivity(), "MAINTAIN_ITEM") &&
                        !BalloonTips.isTipDisplayed(getContext(), "item_display_edit_item")) {
                    long latCount = Item.getUserDefinedCount(getActivity());
                    // With more than three user-defined items the tip is marked as shown without
                    // being displayed, so it is not offered again.
                    if (latCount > 3) {
                        BalloonTips.setTipDisplayed(getContext(), "item_display_edit_item");
                        return;
                    }
                    // The no-argument Handler posts to the current thread's looper; the tip
                    // appears 500 ms later, anchored below itemForm with no arrow.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The fragment may have been detached or its activity may be
                                // finishing during the delay, so both are checked again before the
                                // balloon is built.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    BalloonTips tips = new BalloonTips(getContext());
                                    BalloonTips.BalloonProperties properties = new BalloonTips.BalloonProperties(
                                            "item_display_edit_item",
                                            itemForm);
                                    properties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                    properties.setArrowVisible(false);
                                    properties.setText(getText(R.string.balloon_tip_edit_item));
                                    properties.setLifecycleOwner(getViewLifecycleOwner());
                                    tips.addBallonProperties(properties);
                                    tips.show();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 500);
                }
            } catch (Exception e) {
                // Ignore.
            }
        }
    }
}
