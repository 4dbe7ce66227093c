/*
 * Same fields as ListEmptyTextOnLoadRetrievedEvent but a distinct type, so EventBus routes it to a
 * different handler, EntityListFragment.onListEmptyTextRetrieved, on the main thread.
 */
package au.com.welriza.android.event;

public class ListEmptyTextRetrievedEvent {
    protected int listEmptyTextRes;
    /**
     * Passed as given, null included.
     */
    protected String listEmptyTextExtra;

    //Constructor_____
    public ListEmptyTextRetrievedEvent(final int listEmptyTextRes, final String listEmptyTextExtra) {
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
