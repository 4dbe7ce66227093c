/*
 * Holds one row of a wizard review: a title, the key of the page it came from, an int weight and a
 * list of Choice values that getDisplayValue joins into one comma-separated string. Pages build
 * these in getReviewItems, passing their own getKey() as the page key.
 */
package au.com.welriza.android.setup.wizard.model;

import java.util.List;

public class ReviewItem {
    public static final int DEFAULT_WEIGHT = 0;

    private String mPageKey;
    private String mTitle;
    /**
     * Starts empty so the single-Choice constructor can add to it; a null choice leaves it empty,
     * and getDisplayValue then returns "".
     */
    private ChoiceList mChoiceList = new ChoiceList();
    private int mWeight;

    public ReviewItem(String title, Choice choice, String pageKey, int weight) {
        mTitle = title;
        if (choice != null) {
            mChoiceList.add(choice);
        }
        mPageKey = pageKey;
        mWeight = weight;
    }

    public ReviewItem(String title, Choice choice, String pageKey) {
        this(title, choice, pageKey, DEFAULT_WEIGHT);
    }

    public ReviewItem(String title, ChoiceList list, String pageKey, int weight) {
        mTitle = title;
        mChoiceList = list;
        mPageKey = pageKey;
        mWeight = weight;
        // A null list is swapped for an empty one, so getChoice and getDisplayValue never see
        // null.
        if (mChoiceList == null) {
            mChoiceList = new ChoiceList();
        }
    }

    public ReviewItem(String title, ChoiceList list, String pageKey) {
        this(title, list, pageKey, DEFAULT_WEIGHT);
    }
    
    public String getDisplayValue() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        // Each value after the first gets a ", " separator, null values included; values "A",
        // null, "C" give "A, , C".
        for (Choice choice : mChoiceList) {
            if (!first) {
                builder.append(", ");
            }
            builder.append((choice.getValue() != null ? choice.getValue() : ""));
            first = false;
        }
        return builder.toString();
    }

    public String getPageId() {
        // Takes the text after the first ':'. So "parent:child" gives "child", "a:b:c" gives
        // "b:c", and a key with no ':' makes indexOf return -1, so substring(0) returns the whole
        // key.
        int separatorIndex = getPageKey().indexOf(":");
        return getPageKey().substring(separatorIndex + 1);
    }
    
    /**
     * Returns the internal list itself, so changes made by the caller show up in getDisplayValue.
     */
    public List<Choice> getChoice() {
        return mChoiceList;
    }

    public String getPageKey() {
        return mPageKey;
    }

    public void setPageKey(String mPageKey) {
        this.mPageKey = mPageKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int weight) {
        mWeight = weight;
    }
}
