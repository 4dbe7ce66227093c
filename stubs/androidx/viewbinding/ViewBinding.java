// Stand-in for androidx.viewbinding:viewbinding (served only by Google's repository, not Maven
// Central): the interface the balloon 1.4.0 library's generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {

    /**
     * The outermost view of the binding's layout.
     */
    View getRoot();
}
