/*
 * Immutable pair of a code and a display value, kept in page Bundles and matched by the wizard
 * through its code.
 */
package au.com.welriza.android.setup.wizard.model;

import java.io.Serializable;

/**
 * One answer or option in the wizard: a code that goes into the value map and a value that is
 * shown to the user. Pages keep it in their data Bundle, so it is Serializable.
 */
public class Choice implements Serializable {
    /**
     * Fixed, so Choices serialized into a saved Bundle still read back after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    private String code;
    private String value;

    public Choice(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /**
     * List adapters show a choice through toString, so this is the value the user sees; a null
     * value shows as empty text.
     */
    @Override
    public String toString() {
        return value != null ? value : "";
    }
}
