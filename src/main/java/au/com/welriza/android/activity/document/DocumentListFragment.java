/*
 * Base for document list screens built on EntityListFragment. Creating the fragment starts a
 * background task that downloads countries and currencies when none are stored locally and saves
 * whatever arrives. refreshItem() redraws just the visible row of one document, and
 * maybeDisplayBallonTips() shows a delayed balloon prompting for a company logo and, once that tip
 * is settled, for a document background. Fast scrolling is switched off each time the list's
 * cursor finishes loading.
 */
package au.com.welriza.android.activity.document;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import androidx.loader.content.Loader;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.CompanyLogoActivity;
import au.com.welriza.android.activity.DocumentBackgroundActivity;
import au.com.welriza.android.activity.EntityListFragment;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.CurrencyHelper;
import au.com.welriza.android.util.WelriZaUtil;

public abstract class DocumentListFragment extends EntityListFragment {

    @Override
    protected int getOptionsMenuRes() {
        // Zero gives the base class no options menu resource.
        return 0;
    }

    @Override
    public void refreshItem(String documentId) {
        ListView listView = getListView();
        // Only rows on screen have views, so the search covers the visible positions alone.
        int firstVisibleIndex = listView.getFirstVisiblePosition();
        int lastVisibleIndex = listView.getLastVisiblePosition();

        for (int i = firstVisibleIndex; i <= lastVisibleIndex; ++i) {
            Object item = listView.getItemAtPosition(i);
            // Items are Cursors moved to their row; the first item of any other kind ends the
            // search.
            if (!(item instanceof Cursor)) {
                break;
            }
            Cursor cursor = (Cursor) item;
            String itemId = cursor.getString(cursor.getColumnIndex("_id"));
            if (itemId.equals(documentId)) {
                // Child views are counted from the first visible row, so with rows 10 to 15 on
                // screen the document at position 12 is child 2; passing that view back to getView
                // re-binds it in place.
                View view = listView.getChildAt(i - firstVisibleIndex);
                listView.getAdapter().getView(i, view, listView);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation; the task itself skips each download whose data is already
        // stored.
        new GetServerData().execute("");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        super.onLoadFinished(cursorLoader, cursor);

        ListView view = getListView();
        if (view != null) {
            // Fast scrolling is turned off after each load, overriding any earlier setting.
            view.setFastScrollEnabled(false);
        }
    }

    /**
     * Fetches reference data off the main thread; onPostExecute does nothing, so results only
     * reach local storage.
     */
    private class GetServerData extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... commands) {

            // get a list of the countries if we have not already got them
            if ((getActivity()!= null) && (Country.hasNoCountries(getActivity()))) {

                NetworkResult countryResult = NetworkUtilitiesSpring.instance().getAllCountries(getActivity(), false);

                // check result and save countries if all good
                if (countryResult != null) {
                    // An error result, a missing result or one that is not a CountryMapHolder
                    // leaves the holder null; nothing is saved, so the countries are requested
                    // again on the next creation.
                    if (!countryResult.hasErrorMessage()) {
                        NetworkUtilitiesSpring.CountryMapHolder countryMapHolder = null;
                        try {
                            countryMapHolder = (NetworkUtilitiesSpring.CountryMapHolder) countryResult.getResult();
                        } catch (Exception e) {
                        }

                        if (countryMapHolder != null) {
                            Country.setCountries(getActivity(), countryMapHolder.countryMap);
                        }
                    }
                }
            }

            // get a list of the currencies if we have not already got them
            if ((getActivity()!= null) && (CurrencyHelper.hasNoCurrencies(getActivity()))) {
                // Same steps as the countries block, but here the holder's map must also be
                // non-null before it is saved.
                NetworkResult countryResult = NetworkUtilitiesSpring.instance().getAllCurrencies(getActivity(), false);

                // check result and save currencies if all good
                if (countryResult != null) {
                    if (!countryResult.hasErrorMessage()) {
                        NetworkUtilitiesSpring.CurrencyMapHolder currencyMapHolder = null;
                        try {
                            currencyMapHolder = (NetworkUtilitiesSpring.CurrencyMapHolder) countryResult.getResult();
                        } catch (Exception e) {
                        }

                        if ((currencyMapHolder != null) && (currencyMapHolder.currencyMap != null)) {
                            CurrencyHelper.setCurrencyMap(getActivity(), currencyMapHolder.currencyMap);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void notUsed) {
        }

    }

    protected void maybeDisplayBallonTips() {
        // No tip is shown without a tenant or without the UPDATE_MYTENANT_INFO permission.
        final Tenant myTenant = Tenant.getTenant(getContext());
        if (myTenant == null) return;
        if (!AppUser.hasPermission(getActivity(), "UPDATE_MYTENANT_INFO")) {
            return;
        }

        // The logo tip comes first and the method returns after handling it, so the background tip
        // is considered only on a later call once add_logo_tip is recorded as displayed.
        if (!BalloonTips.isTipDisplayed(getContext(), "add_logo_tip")) {
            // A tenant that already has a logo, meaning a size neither null nor zero, has the tip
            // recorded as displayed without it being shown.
            if ((myTenant.getCompanyLogoSize() == null) || (myTenant.getCompanyLogoSize() == 0L)){
                Handler handler = new Handler();
                // The balloon is built 500 ms later on the calling thread's looper; by then the
                // activity may be gone or finishing, hence the checks inside.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception while building or showing the balloon is caught and
                        // ignored, so a failed tip does not stop the list.
                        try {
                            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                                BalloonTips balloonTips = new BalloonTips(getContext());
                                // With an empty adapter no balloon is added, though show() is
                                // still called; otherwise the balloon is anchored below a list
                                // child, shifted by offsets converted from dp.
                                if (getListView().getAdapter().getCount() > 0) {
                                    BalloonTips.BalloonProperties balloonProperties =
                                            new BalloonTips.BalloonProperties("add_logo_tip",
                                                    getListView().getChildAt(getListView().getFirstVisiblePosition()));
                                    balloonProperties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                    balloonProperties.setxOffset(WelriZaUtil.dpToPixels(getContext(),
                                            getResources().getInteger(R.integer.balloon_tip_document_list_x_offset)));
                                    balloonProperties.setyOffset(WelriZaUtil.dpToPixels(getContext(),
                                            getResources().getInteger(R.integer.balloon_tip_document_list_y_offset)));
                                    balloonProperties.setArrowVisible(false);
                                    balloonProperties.setLifecycleOwner(getViewLifecycleOwner());
                                    balloonProperties.setText(getText(R.string.balloon_tip_add_logo));
                                    balloonProperties.setActionText(getText(R.string.balloon_tip_add_logo_action));
                                    // The action button opens CompanyLogoActivity, and the skip
                                    // text offers the other choice.
                                    balloonProperties.setActionClass(CompanyLogoActivity.class);
                                    balloonProperties.setNoActionText(getText(R.string.balloon_tip_skip));
                                    balloonTips.addBallonProperties(balloonProperties);
                                }
                                balloonTips.show();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 500L);
            } else {
                BalloonTips.setTipDisplayed(getContext(), "add_logo_tip");
            }
            return;
        }

        // Reached only after the logo tip is recorded; same flow as above, using the background
        // size, the background texts and DocumentBackgroundActivity as the action.
        if (!BalloonTips.isTipDisplayed(getContext(), "add_background_tip")) {
            if ((myTenant.getDocumentBackgroundSize() == null) || (myTenant.getDocumentBackgroundSize() == 0L)){
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                                BalloonTips balloonTips = new BalloonTips(getContext());
                                if (getListView().getAdapter().getCount() > 0) {
                                    BalloonTips.BalloonProperties balloonProperties =
                                            new BalloonTips.BalloonProperties("add_background_tip",
                                                    getListView().getChildAt(getListView().getFirstVisiblePosition()));
                                    balloonProperties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                    balloonProperties.setxOffset(WelriZaUtil.dpToPixels(getContext(),
                                            getResources().getInteger(R.integer.balloon_tip_document_list_x_offset)));
                                    balloonProperties.setyOffset(WelriZaUtil.dpToPixels(getContext(),
                                            getResources().getInteger(R.integer.balloon_tip_document_list_y_offset)));
                                    balloonProperties.setArrowVisible(false);
                                    balloonProperties.setLifecycleOwner(getViewLifecycleOwner());
                                    balloonProperties.setText(getText(R.string.balloon_tip_add_background));
                                    balloonProperties.setActionText(getText(R.string.balloon_tip_add_background_action));
                                    balloonProperties.setActionClass(DocumentBackgroundActivity.class);
                                    balloonProperties.setNoActionText(getText(R.string.balloon_tip_skip));
                                    balloonTips.addBallonProperties(balloonProperties);
                                }
                                balloonTips.show();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 500L);
            } else {
                // A tenant that already has a background only has this tip recorded, so the
                // balloon is never shown for it.
                BalloonTips.setTipDisplayed(getContext(), "add_background_tip");
            }
        }
    }
}
