/*
 * Each branch's choice doubles as one of this page's options. Only the pages of the branch that
 * matches the saved choice join the flattened page sequence.
 */
package au.com.welriza.android.setup.wizard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A subclass of {@link SingleFixedChoicePage} that allows for fixed-choice
 * branching. Each branch is represented by a {@link Branch} object, and
 * consists of a {@link PageList} rather than a single {@link Page}.
 */
public class BranchPage extends SingleFixedChoicePage {
    private List<Branch> mBranches = new ArrayList<>();

    public BranchPage(ModelCallbacks callbacks, String key, String title) {
        super(callbacks, key, title);
    }

    @Override
    public Page findByKey(String key) {
        if (getKey().equals(key)) {
            return this;
        }

        // A branch built with only a choice and never given a page has no list, so it is skipped.
        for (Branch branch : mBranches) {
            if (branch.childPageList == null)
                continue;

            Page page = branch.childPageList.findByKey(key);
            if (page != null) {
                return page;
            }
        }

        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        super.flattenCurrentPageSequence(dest);
        for (Branch branch : mBranches) {
            // With no saved choice the selection is empty text, which matches only a branch whose
            // code is empty.
            String selection = getSavedChoice() != null ? getSavedChoice()
                    .getCode() : "";
            if (branch.choice.getCode().equals(selection)) {
                if (branch.childPageList != null) {
                    branch.childPageList.flattenCurrentPageSequence(dest);
                }
                // Stops at the first matching branch, so if two branches share a code only the
                // first one's pages are included.
                break;
            }
        }
    }

    public BranchPage addBranch(Choice choice, Page... childPages) {
        PageList childPageList = new PageList(childPages);
        addBranch(new Branch(choice, childPageList));
        return this;
    }

    public BranchPage addBranch(Branch branch) {
        mBranches.add(branch);
        return this;
    }

    @Override
    public Choice getChoiceAt(int position) {
        // The options listed for this page are the branch choices, in the order addBranch was
        // called.
        return mBranches.get(position).choice;
    }

    @Override
    public int getChoiceCount() {
        return mBranches.size();
    }

    @Override
    public void notifyDataChanged() {
        // Reports a possible tree change before the usual data-changed handling, since a new
        // selection changes which branch's pages are shown.
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged();
    }
}
