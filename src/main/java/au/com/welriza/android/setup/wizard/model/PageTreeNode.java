package au.com.welriza.android.setup.wizard.model;

import java.util.ArrayList;

/**
 * A node in the page tree, implemented by {@link Page} and {@link PageList}.
 */
public interface PageTreeNode {
    /**
     * Finds a descendant {@link Page} with a key matching the provided key.
     * 
     * @return The {@link Page} object; null if the {@link Page} could not be found.
     */
    Page findByKey(String key);

    /**
     * Matches on the page ID rather than the compound key; returns null when no page matches.
     */
    Page findById(String id);

    /**
     * Appends the pages of this node, in order, to the given list.
     */
    void flattenCurrentPageSequence(ArrayList<Page> dest);
}
