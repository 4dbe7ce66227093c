/*
 * Shows a row of thumbnails for the images of one document and opens a full image display when a
 * thumbnail is tapped. The document id comes from the fragment arguments, and the document is
 * looked up by id and class and kept in a field until load() or setDocumentId() clears it. load()
 * reads the sorted images on the application's executor, then posts back to the main thread to
 * build one ImageView per image. Each view is tagged with its image id, which the click handler
 * passes on so the display starts at that image.
 */
package au.com.welriza.android.activity.document;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.WelriZaFragment;
import au.com.welriza.android.activity.document.invoice.InvoiceImagesDisplayActivity;
import au.com.welriza.android.activity.document.quote.QuoteImagesDisplayActivity;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.WelriZaUtil;
import au.com.welriza.android.util.bitmap.BitmapCache;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

public class DocumentImageScrollerFragment extends WelriZaFragment {

    protected String documentId;
    /**
     * Filled lazily by getDocument(); while it is null the next call looks it up again.
     */
    protected Document document; // cached document
    /**
     * Thumbnail height used for bitmap decoding; load() asks BitmapCache for height plus 50 in
     * each direction, so the default of 75 gives 125 by 125.
     */
    protected int height = 75;
    LinearLayout imageContainer = null;
    /**
     * Used both for the database lookup and to choose which display activity a tap opens.
     */
    protected Class documentClass = null;

    public Document getDocument() {
        // When no id is set or the lookup yields null, null is returned and nothing is cached, so
        // a later call tries again.
        if (document != null) {
            return document;
        }

        if (getDocumentId() != null) {
            document = (Document)DomainDBEntity.getEntityForId(getActivity(), getDocumentClass(), getDocumentId());
        }

        return document;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        // Dropping the cached document keeps it from belonging to the previous id.
        this.document = null;
        this.documentId = documentId;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Class getDocumentClass() {
        return documentClass;
    }

    public void setDocumentClass(Class documentClass) {
        this.documentClass = documentClass;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.setDocumentId(args.getString("au.com.welriza.android.documentId"));
        }

        View view = inflater.inflate(R.layout.document_image_scroller, container, false);
        imageContainer = view.findViewById(R.id.image_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // load() needs imageContainer, which onCreateView has already bound.
        load();
        super.onViewCreated(view, savedInstanceState);
    }

    public void load() {
        // Clearing the cache makes the document and its images be read fresh, and emptying the row
        // keeps repeated loads from appending duplicates.
        this.document = null;
        imageContainer.removeAllViews();

        // A detached fragment has no context for the lookup or the views, so nothing is loaded.
        if (this.getActivity() == null) return;

        ExecutorService executor=WelriZaApplication.getInstance().getExecutorService();
        Handler handler=new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The database read runs on the executor; only the view work is posted to the main
                // looper, where Android requires views to be touched.
                if (getDocument() != null) {
                    final Collection<Image> images = getDocument().getImagesSorted();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (final Image image : images) {
                                if (image == null) continue;
                                // The fragment can be detached while the post waits; building
                                // stops then, leaving any views already added.
                                if (getActivity() == null) break;

                                ImageView imageView = new ImageView(getActivity());
                                imageView.setLayoutParams(getImageViewLayoutParams());
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                imageView.setAdjustViewBounds(true);
                                // The tag carries the image id to the click handler below, which
                                // reads it back as a String.
                                imageView.setTag(image.getId());
                                BitmapCache.instance().loadBitmap(image, imageView, getHeight() + 50, getHeight() + 50);
                                imageContainer.addView(imageView);

                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        // Quote and Invoice documents each open their own display
                                        // activity; the document class name, document id and
                                        // tapped image id travel as extras.
                                        if (getDocumentClass() == Quote.class) {
                                            intent.setClass(getActivity(), QuoteImagesDisplayActivity.class);
                                        } else if (getDocumentClass() == Invoice.class) {
                                            intent.setClass(getActivity(), InvoiceImagesDisplayActivity.class);
                                        } else {
                                            intent.setClass(getActivity(), DocumentImagesDisplayActivity.class);
                                        }
                                        intent.putExtra("au.com.welriza.android.documentClassName", getDocument().getClass().getName());
                                        intent.putExtra("au.com.welriza.android.documentId", getDocumentId());
                                        intent.putExtra("imageIdStart", (String)view.getTag());
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    protected ViewGroup.LayoutParams getImageViewLayoutParams() {
        int rightPadding = WelriZaUtil.dpToPixels(getContext(), 5);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // Only a right margin of 5 dp, converted to pixels, separates neighbouring thumbnails.
        layoutParams.setMargins(0, 0, rightPadding, 0);
        return layoutParams;
    }

}
