/*
 * Carries an int and a string for a list's empty text; EventBus delivers it on the main thread to
 * EntityListFragment.onListEmptyTextOnLoadRetrieved.
 */
package au.com.welriza.android.event;

public class ListEmptyTextOnLoadRetrievedEvent {
    protected int listEmptyTextRes;
    /**
     * Passed as given; nothing here rejects null.
     */
    protected String listEmptyTextExtra;

    //Constructor_____
    public ListEmptyTextOnLoadRetrievedEvent(final int listEmptyTextRes, final String listEmptyTextExtra) {
        this.listEmptyTextRes = listEmptyTextRes;
        this.listEmptyTextExtra = listEmptyTextExtra;
    }

    //Public Methods________________
    public int getListEmptyTextRes(){
        return listEmptyTextRes;
    }

    public void setListEmptyTextRes(int listEmptyTextRes){
        this.listEmptyTextRes = listEmptyTextRes;
    }

    public String getListEmptyTextExtra(){
        return listEmptyTextExtra;
    }

    public void setListEmptyTextExtra(String listEmptyTextExtra){
        this.listEmptyTextExtra = listEmptyTextExtra;
    }
}
