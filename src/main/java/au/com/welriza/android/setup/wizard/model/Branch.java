/*
 * Pairs a Choice with the pages shown when that choice is selected, and sets each page's parent
 * key to the choice's code.
 */
package au.com.welriza.android.setup.wizard.model;

public class Branch {

    public Choice choice;

    public PageList childPageList;

    public Branch(Choice choice) {
        this.choice = choice;
    }

    public Branch(Choice choice, PageList childPageList) {
        this.choice = choice;
        setChildPageList(childPageList);
    }

    public PageList getChildPageList() {
        // Created lazily, so addPage also works on a branch built without a page list.
        if (childPageList == null) {
            this.childPageList = new PageList();
        }
        return childPageList;
    }

    public void setChildPageList(PageList childPageList) {
        this.childPageList = childPageList;
        init();
    }

    protected void init() {
        for (Page p : childPageList) {
            p.setParentKey(choice.getCode());
        }
    }

    public void addPage(Page p) {
        p.setParentKey(choice.getCode());
        getChildPageList().add(p);
    }
}
