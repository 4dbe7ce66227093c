/*
 * Shows one GST rate, its description and its rate formatted as a percent, in a popup activity.
 * The activity adds a GSTRateDisplayFragment, once, with the intent extras as its arguments. The
 * fragment fills the hooks of EntityDisplayFragment: entity class, edit activity, layout, menu and
 * the permission name for editing. It shows its fields in load, and both a tap on the form and the
 * Edit menu item call edit().
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.util.SSUtil;

public class GSTRateDisplayActivity extends PopupActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        // Only added when no fragment is in android.R.id.content, since after recreation the
        // restored fragment is still there.
        if (fragment == null)
        {
            fragment = new GSTRateDisplayFragment();
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, fragment)
                    .commit();
        }
    }

    public static class GSTRateDisplayFragment extends EntityDisplayFragment
    {
        protected View gstrateForm;
        protected TextView descriptionView;
        protected TextView rateView;


        public GSTRateDisplayFragment()
        {
            super();
        }


        /**
         * Casts the base class's entity; it is null when nothing is selected.
         */
        public GSTRate getGSTRate()
        {
            return (GSTRate) getEntity();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            gstrateForm = v.findViewById(R.id.gstrate_form);
            descriptionView = v.findViewById(R.id.description);
            rateView = v.findViewById(R.id.rate);

            // onclick listeners
            gstrateForm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    edit();
                }
            });

            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == R.id.menu_edit)
            {
                edit();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }


        @Override
        public void load()
        {
            // The entity field is cleared before getGSTRate() reads it through getEntity().
            entity = null;

            // With no rate the content is hidden and the nothing-selected view is shown in its
            // place.
            if (getGSTRate() != null)
            {
                contentLayout.setVisibility(View.VISIBLE);
                nothingSelected.setVisibility(View.GONE);

                descriptionView.setText(getGSTRate().getDescription());
                rateView.setText(SSUtil.formatPercent(getActivity(), getGSTRate().getRate(), false, false));
            }
            else
            {
                contentLayout.setVisibility(View.GONE);
                nothingSelected.setVisibility(View.VISIBLE);
            }

            // The base load runs after the views have been filled.
            super.load();
        }


        /**
         * These hooks give the base fragment what it needs: the entity class, edit activity,
         * layout, menu and the permission name for editing.
         */
        @Override
        protected Class getEntityClass()
        {
            return GSTRate.class;
        }


        @Override
        protected Class getEditActivityClass()
        {
            return GSTRateEditActivity.class;
        }


        @Override
        protected int getLayoutRes()
        {
            return R.layout.gstrate_display;
        }


        @Override
        protected int getOptionsMenuRes()
        {
            return R.menu.gstrate_display_menu;
        }


        @Override
        protected String getEntityEditPermissionName()
        {
            return "MAINTAIN_GSTRATE";
        }
    }
}
