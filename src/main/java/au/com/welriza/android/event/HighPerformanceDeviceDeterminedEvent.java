package au.com.welriza.android.event;

/**
 * Carries the result of the device performance check together with the unfiltered list size it was
 * based on. Delivered on the main thread to WelriZaListFragment.
 */
public class HighPerformanceDeviceDeterminedEvent {
    protected boolean isHighPerformanceDevice;
    protected int unfilteredListSize;

    //Constructor_____
    public HighPerformanceDeviceDeterminedEvent(final boolean isHighPerformanceDevice, final int unfilteredListSize) {
        this.isHighPerformanceDevice = isHighPerformanceDevice;
        this.unfilteredListSize = unfilteredListSize;
    }

    //Public Methods________________
    public boolean getIsHighPerformanceDevice(){
        return isHighPerformanceDevice;
    }

    public void setIsHighPerformanceDevice(boolean isHighPerformanceDevice){
        this.isHighPerformanceDevice = isHighPerformanceDevice;
    }

    public int getUnfilteredListSize(){
        return unfilteredListSize;
    }

    public void setUnfilteredListSize(int unfilteredListSize){
        this.unfilteredListSize = unfilteredListSize;
    }
}
