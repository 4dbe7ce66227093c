/*
 * Holds one background image category for list display. All fields are fixed at construction and
 * there are no setters.
 */
package au.com.welriza.android.model;

/**
 * One category of document background images: the stored name, the key of its string resource
 * (may be empty) and the name to display, which is the translated text or else the stored name.
 */
public class DocumentBackgroundImageCategory {
    /**
     * All three fields are final, so changing any of them means building a new category.
     */
    private final String name;
    private final String translationKey;
    private final String translatedName;

    public DocumentBackgroundImageCategory(String name, String translationKey, String translatedName) {
        this.name = name;
        this.translationKey = translationKey;
        this.translatedName = translatedName;
    }

    public String getName() {
        return name;
    }

    public String getTranslatedName() {
        return translatedName;
    }

    /**
     * List adapters show the translated name.
     */
    @Override
    public String toString() {
        // Returns null when the category was built with a null translated name.
        return translatedName;
    }
}
