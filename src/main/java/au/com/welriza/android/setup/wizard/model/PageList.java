package au.com.welriza.android.setup.wizard.model;

import java.util.ArrayList;

/**
 * A list of {@link Page} objects. You can use methods defined here to construct a tree of pages.
 * The {@link #findByKey(String)} method looks up a page anywhere in the list.
 */
public class PageList extends ArrayList<Page> implements PageTreeNode {
    private static final long serialVersionUID = -2829971774651385639L;

    /**
     * Pages are kept in argument order; calling with no arguments gives an empty list.
     */
    public PageList(Page... pages) {
        for (Page page : pages) {
            add(page);
        }
    }

    @Override
    public Page findByKey(String key) {
        // The first match in list order wins, so with duplicate keys the earlier page is returned.
        for (Page page : this) {
            Page found = page.findByKey(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public Page findById(String id) {
        // Unlike findByKey, this searches the flattened sequence, so it reaches every page that
        // each node adds there.
        ArrayList<Page> pages = new ArrayList<Page>();
        flattenCurrentPageSequence(pages);
        for (Page page : pages) {
            Page found = page.findById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        for (Page page : this) {
            page.flattenCurrentPageSequence(dest);
        }
    }
}
