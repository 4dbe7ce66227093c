/*
 * Persists a background image for documents as an OrmLite entity: raw image bytes, a category and
 * name used for grouping, a transparency percentage and free-form metadata. The bytes move between
 * the stored byte array and a Base64 string that is not persisted, through encodeContent and
 * decodeContent. getOpacity turns the transparency into a fraction from 0 to 1. Static helpers go
 * through the DatabaseHelper DAO to look up one row, list ids ordered by category then name, and
 * build a category list whose display names come from string resources when a translation key
 * matches. Each helper logs and returns null on failure.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.bitmap.DBImage;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@DatabaseTable
public class DocumentBackgroundImage extends DomainDBEntity implements DBImage {


    /**
     * Database column names used to build the raw SQL in the static queries below, so a renamed
     * column must also be renamed here for those queries to keep matching.
     */
    public static enum COLUMNS {
        ID("id"),
        VERSION("version"),
        LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
        LAST_MODIFIED_BY("lastModifiedBy"),
        NAME("name"),
        NAME_TRANSLATION_KEY("nameTranslationKey"),
        CATEGORY("category"),
        CATEGORY_TRANSLATION_KEY("categoryTranslationKey"),
        TRANSPARENCY("transparency"),
        META_DATA("metaData"),
        CONTENT("content"),
        SIZE("size");

        public final String name;

        private COLUMNS(String name){
            this.name = name;
        }
    }

    @DatabaseField(width = 255)
    private String name;
    @DatabaseField(width = 255)
    private String category;
    @DatabaseField(width = 255)
    private String categoryTranslationKey;
    /**
     * Stored as a binary column; this is the array that getImageContent hands to DBImage users.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] content;
    @DatabaseField(width = 255)
    private String contentType;
    @DatabaseField
    private Long size;
    /**
     * Not a database field, so it is never persisted; it only carries the Base64 form of content
     * between encodeContent and decodeContent.
     */
    private String contentBase64;
    //0 = opaque background
    //100 = transparent background
    @DatabaseField
    private Integer transparency;
    /**
     * New instances allow transparency changes unless this is set to false.
     */
    @DatabaseField
    private Boolean transparencyChangeAllowed = true;

    /**
     * Width is 255 * 8 = 2040 characters.
     */
    @DatabaseField(width = 255 * 8)
    private String metaData;

    public DocumentBackgroundImage() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategoryTranslationKey() {
        return categoryTranslationKey;
    }

    public void setCategoryTranslationKey(String categoryTranslationKey) {
        this.categoryTranslationKey = categoryTranslationKey;
    }

    public Integer getTransparency() {
        return transparency;
    }

    public void setTransparency(Integer transparency) {
        this.transparency = transparency;
    }

    public Boolean getTransparencyChangeAllowed() {
        return transparencyChangeAllowed;
    }

    public void setTransparencyChangeAllowed(Boolean transparencyChangeAllowed) {
        this.transparencyChangeAllowed = transparencyChangeAllowed;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    @Override
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getContentBase64() {
        return contentBase64;
    }

    public void setContentBase64(String data) {
        this.contentBase64 = data;
    }

    /**
     * Fills contentBase64 from content as one unbroken Base64 line (NO_WRAP) and leaves content in
     * place; does nothing when content is null.
     */
    public void encodeContent() {
        if (this.getContent() != null) {
            this.setContentBase64(Base64.encodeToString(this.getContent(), Base64.NO_WRAP));
        }
    }

    public void decodeContent() {
        if (this.getContentBase64() != null) {
            this.setContent(Base64.decode(this.getContentBase64(), Base64.NO_WRAP));
            // Clears the text copy once the bytes are restored so the object holds only one form;
            // a null Base64 string leaves content untouched.
            setContentBase64(null);
        }
    }

    @Override
    public byte[] getImageContent() {
        return getContent();
    }

    public Float getOpacity() {
        if (getTransparency() != null) {
            // Opacity is (100 - transparency) / 100, rounded half-even to two decimals. For
            // example, transparency 70 gives 30 / 100 = 0.30, returned as 0.3f; 0 gives 1.0f and
            // 100 gives 0.0f.
            BigDecimal transparency = new BigDecimal(getTransparency());
            BigDecimal opacity = new BigDecimal(100).subtract(transparency);
            opacity = opacity.divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN);
            return opacity.floatValue();
        } else {
            // Without a stored transparency the image is drawn at 0.3 opacity, the same as
            // transparency 70.
            return new BigDecimal("0.3").floatValue();
        }
    }

    /**
     * Returns the row with the given id, or null when no row has it or when the lookup throws.
     */
    public static DocumentBackgroundImage getDocumentBackgroundImage(Context c, String documentBackgroundImageId) {
        DocumentBackgroundImage documentBackgroundImage;
        try {
            DatabaseHelper dbh = DatabaseHelper.getHelper(c);
            Dao<DocumentBackgroundImage, String> backgroundDao = dbh.getDocumentBackgroundImageDao();
            documentBackgroundImage = backgroundDao.queryForId(documentBackgroundImageId);
        } catch (Exception e) {
            Log.e("WelriZa", "Error when getting document background image with id: " + documentBackgroundImageId, e);
            return null;
        }
        return documentBackgroundImage;
    }

    public static List<String> getAllBackgroundIds(Context c) {
        List<String> backgroundIds;
        try {
            DatabaseHelper dbh = DatabaseHelper.getHelper(c);
            Dao<DocumentBackgroundImage, String> backgroundDao = dbh.getDocumentBackgroundImageDao();

            // Each raw result row is a String array holding only the selected id, in position 0;
            // rows come ordered by category, then name.
            GenericRawResults<String[]> backgroundIdsRW = backgroundDao.queryRaw("SELECT " + COLUMNS.ID.name + " FROM documentBackgroundImage ORDER BY " + COLUMNS.CATEGORY.name + ", " + COLUMNS.NAME.name);
            backgroundIds = new ArrayList<String>();
            if (backgroundIdsRW != null) {
                for (String[] backgroundIdField : backgroundIdsRW) {
                    backgroundIds.add(backgroundIdField[0]);
                }
            }
        } catch (Throwable t) {
            Log.e("WelriZa", "Error when getting all document background images", t);
            // Any failure, including errors while iterating the results, yields null, whereas an
            // empty table yields an empty list.
            return null;
        }
        return backgroundIds;
    }

    /**
     * Same as getAllBackgroundIds but restricted to one category; a null category is bound as the
     * text "null", so rows whose category is NULL are never returned.
     */
    public static List<String> getBackgroundIdsForCategoryName(Context c, String category) {
        List<String> backgroundIds;
        try {
            DatabaseHelper dbh = DatabaseHelper.getHelper(c);
            Dao<DocumentBackgroundImage, String> backgroundDao = dbh.getDocumentBackgroundImageDao();

            // category is bound as a parameter rather than concatenated into the SQL
            GenericRawResults<String[]> backgroundIdsRW = backgroundDao.queryRaw("SELECT " + COLUMNS.ID.name + " FROM documentBackgroundImage " +
                    " WHERE " + COLUMNS.CATEGORY.name + " = ?" +
                    " ORDER BY category, name", String.valueOf(category));
            backgroundIds = new ArrayList<String>();
            if (backgroundIdsRW != null) {
                for (String[] backgroundIdField : backgroundIdsRW) {
                    backgroundIds.add(backgroundIdField[0]);
                }
            }
        } catch (Throwable t) {
            Log.e("WelriZa", "Error when getting document background images for category", t);
            return null;
        }
        return backgroundIds;
    }

    public static List<DocumentBackgroundImageCategory> getCategories(Context c) {
        List<DocumentBackgroundImageCategory> categories;

        try {
            DatabaseHelper dbh = DatabaseHelper.getHelper(c);
            Dao<DocumentBackgroundImage, String> backgroundDao = dbh.getDocumentBackgroundImageDao();

            // DISTINCT applies to the pair of columns, so one category stored with two different
            // translation keys produces two entries.
            GenericRawResults<String[]> categoriesRW = backgroundDao.queryRaw("SELECT DISTINCT(" + COLUMNS.CATEGORY.name + "), " + COLUMNS.CATEGORY_TRANSLATION_KEY.name + " FROM documentBackgroundImage");
            categories = new ArrayList<DocumentBackgroundImageCategory>();
            for (String[] categoryFields : categoriesRW) {

                String categoryName = categoryFields[0];
                String categoryTranslationKey = categoryFields[1];

                String categoryNameTranslated = null;

                if (!SSUtil.empty(categoryTranslationKey)) {
                    // The translation key is looked up by name as a string resource of this app;
                    // getIdentifier returns 0 when no such resource exists, which leaves the
                    // translated name unset.
                    int resourceid = c.getResources().getIdentifier(categoryTranslationKey, "string", c.getPackageName());
                    if (resourceid > 0) {
                        categoryNameTranslated = c.getString(resourceid);
                    }
                }

                // Falls back to the stored category name when there is no key or no matching
                // resource.
                if (categoryNameTranslated == null) {
                    categoryNameTranslated = categoryName;
                }
                categories.add(new DocumentBackgroundImageCategory(categoryName, categoryTranslationKey, categoryNameTranslated));
            }
            // Categories are sorted by the name shown to the user rather than by the stored name.
            categories = SSUtil.asSortedList(categories, new Comparator<DocumentBackgroundImageCategory>() {
                @Override
                public int compare(DocumentBackgroundImageCategory doc1, DocumentBackgroundImageCategory doc2) {
                    return doc1.getTranslatedName().compareTo(doc2.getTranslatedName());
                }
            });
        } catch (Exception e) {
            Log.e("WelriZa", "Error when retrieving document background image categories", e);
            return null;
        }

        return categories;
    }
}
