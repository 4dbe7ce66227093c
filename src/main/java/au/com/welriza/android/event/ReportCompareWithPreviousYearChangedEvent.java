/*
 * Carries the new value of the report's compare-with-previous-year switch; the value is set at
 * construction, and receivers read the chosen setting through getCompareWithPreviousYear.
 */
package au.com.welriza.android.event;

public class ReportCompareWithPreviousYearChangedEvent {
    protected boolean compareWithPreviousYear;

    public ReportCompareWithPreviousYearChangedEvent(final boolean compareWithPreviousYear) {
        this.compareWithPreviousYear = compareWithPreviousYear;
    }

    public boolean getCompareWithPreviousYear() {
        return compareWithPreviousYear;
    }

    public void setCompareWithPreviousYear(final boolean compareWithPreviousYear) {
        this.compareWithPreviousYear = compareWithPreviousYear;
    }
}
