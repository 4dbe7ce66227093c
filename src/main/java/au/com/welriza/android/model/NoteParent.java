/*
 * Names the kinds of entity a note can belong to; Note stores the constant and switches on it to
 * load the parent.
 */
package au.com.welriza.android.model;

public enum NoteParent {
    CUSTOMER ("Customer"),
    ITEM ("Item"),
    INVOICE ("Invoice"),
    QUOTE ("Quote"),
    TENANT ("Tenant");
    
    public final String name;
    
    private NoteParent(String aName) {
        name = aName;
    }
    
    public String getName() {
        return name;
    }
}
