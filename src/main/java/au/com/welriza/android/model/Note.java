/*
 * Models a dated note attached to another entity, stored through ORMLite with the parent's kind
 * and id rather than a foreign key. getParent uses the kind to choose which entity class to load
 * by id, and sync readiness follows the parent's, so a note is held back until its parent is
 * ready. Static helpers list one parent's notes newest first and count notes per parent kind.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class Note extends DomainDBEntity {
    
    public static enum COLUMNS {
        ID("id"),
        VERSION("version"),
        LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
        LAST_MODIFIED_BY("lastModifiedBy"),
        PARENT_TYPE("parentType"),
        PARENT_ID("parentId"),
        NOTE_DATE("noteDate"),
        TEXT("text"),
        NOTE_TYPE("noteType");
        
        public final String name;

        private COLUMNS(String aName) {
            name = aName;
        }
    }
    
    /**
     * Together with parentId this identifies the owner; the kind selects which entity class
     * getParent loads.
     */
    @DatabaseField
    private NoteParent parentType;
    
    @DatabaseField
    private String parentId;
    
    @DatabaseField
    private Date noteDate;
    
    @DatabaseField
    private String text;
    
    @DatabaseField
    private String title;
    
    @DatabaseField(width = 2)
    private String noteType;
    
    /**
     * New notes are dated now; when a row is read from the database, ORMLite overwrites this with
     * the stored date.
     */
    public Note() {
        super();
        setNoteDate(new Date());
    }
    
    public NoteParent getParentType() {
        return parentType;
    }
    public void setParentType(NoteParent aParentType) {
        parentType = aParentType;
    }
    public String getParentId() {
        return parentId;
    }
    public void setParentId(String aParentId) {
        parentId = aParentId;
    }
    public Date getNoteDate() {
        return noteDate;
    }
    public void setNoteDate(Date aNoteDate) {
        noteDate = aNoteDate;
    }
    public String getText() {
        return text;
    }
    public void setText(String aText) {
        text = aText;
    }
    public String getTitle() {
		return title;
	}
	public void setTitle(String aTitle) {
		title = aTitle;
	}
	public String getNoteType() {
		return noteType;
	}
	public void setNoteType(String aNoteType) {
		noteType = aNoteType;
	}

	@Override
    public boolean isReadyToSync() {
        // A note whose parent cannot be loaded is not ready; otherwise it takes the parent's
        // answer.
        if (getParent() == null) return false;
        return getParent().isReadyToSync();
    }
    
    /**
     * Each NoteParent constant maps to one entity class, which getEntityForId loads by parentId;
     * the result is null when no entity has that id.
     */
    public DomainDBEntity getParent() {
        DomainDBEntity out = null;
        switch (getParentType()) {
        case CUSTOMER:
            out = DomainDBEntity.getEntityForId(Customer.class, getParentId());
            break;
        case INVOICE:
            out = DomainDBEntity.getEntityForId(Invoice.class, getParentId());
            break;
        case ITEM:
            out = DomainDBEntity.getEntityForId(Item.class, getParentId());
            break;
        case QUOTE:
            out = DomainDBEntity.getEntityForId(Quote.class, getParentId());
            break;
        case TENANT:
            out = DomainDBEntity.getEntityForId(Tenant.class, getParentId());
            break;
        }
        return out;
    }
    /**
     * Retrieve notes (from local DB) for a given parent entity
     * @param aParent Domain entity whose notes must be retrieved
     * @return List of all notes for given parent
     */
    public static List<Note> getNotesForEntity(final DomainDBEntity aParent) {
        if (aParent == null) return null;
        // Filters on parentId alone; parentType is not part of this query.
        List<Note> notes = getAllFor(Note.class, Note.COLUMNS.PARENT_ID.name, aParent.getId(), null, true);
        if (notes != null && notes.size() > 1) {
            //Sort them by date, descending
            notes = SSUtil.asSortedList(notes, new Comparator<Note>() {
                @Override
                public int compare(Note aNote1, Note aNote2) {
                    // Arguments are compared in reverse to sort descending, so a note dated
                    // Tuesday comes before one dated Monday.
                    return aNote2.getNoteDate().compareTo(aNote1.getNoteDate());
                }
            });
        }
        return notes;
    }
    
    /**
     * Get count of notes in DB for a given parent type
     * @param aContext App context
     * @param aParentType Parent type (customer, item, etc.)
     * @return Number of notes in DB for given parent type
     */
    public static long getCountFor(final Context aContext, final NoteParent aParentType) {
        long count = 0;
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(aContext);
            Dao<Note, String> dao = dbHelper.getNoteDao();
            // Counts notes of one parent kind across all parents; on error it logs and returns 0.
            PreparedQuery<Note> query = dao.queryBuilder().setCountOf(true).where().eq(COLUMNS.PARENT_TYPE.name, aParentType).prepare();
            count = dao.countOf(query);
        } catch (Exception e) {
            Log.e("WelriZa", "Error when counting notes", e);
        }
        return count;
    }

}
