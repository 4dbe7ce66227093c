/*
 * Shows a popup screen for creating or editing a note that belongs to a customer, invoice or
 * quote. The activity adds one NoteEditFragment and passes its intent extras on as fragment
 * arguments. The fragment fills its title and text fields from the saved note. It requires the
 * text to be non-empty, and on save it builds a new note from the parent type and id arguments
 * when no note exists, then stores and syncs it. Text edits control whether the add-to-calendar
 * button and menu item are shown. Deleting goes through a confirmation dialog that calls back into
 * the fragment, which deletes on a background executor and then finishes the activity on the main
 * thread.
 */
package au.com.welriza.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Note;
import au.com.welriza.android.model.NoteParent;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;

public class NoteEditActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager restores the earlier fragment into
		// android.R.id.content, so this check stops a second copy being stacked on top of it.
		if (fm.findFragmentById(android.R.id.content) == null) {
			NoteEditFragment noteEditFragment = new NoteEditFragment();
			// The extras carry the parent type and parent id keys that getParentType and
			// getParentId read when no note is loaded yet.
			noteEditFragment.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, noteEditFragment).commit();
		}
	}

    /**
     * Returns a resource id, not a number; the popup base class reads the integer behind it.
     */
    @Override
    protected int getWidthPercentRes() {
        return R.integer.note_edit_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.note_edit_height_percent;
    }

    /**
     * Editing form hosted by NoteEditActivity; the base EntityEditFragment drives the load,
     * validate and save cycle through the overrides below.
     */
    public static class NoteEditFragment extends EntityEditFragment {

        /**
         * Bound in onCreateView and null before it, so code that runs before the view exists must
         * not touch these fields.
         */
        EditText titleView = null;
        EditText textView = null;
        Button addToCalendarButton = null;

        /**
         * Holds the dialog last created by confirmDeleteNote, so onCreate can point it back at
         * this fragment instance.
         */
        protected ConfirmDeleteNoteDialog confirmDeleteDialog;

        public static class ConfirmDeleteNoteDialog extends SSConfirmDialogFragment {

            /**
             * Deletes through the target fragment before the base class's positive handling runs;
             * the target must be a NoteEditFragment or the cast fails.
             */
            @Override
            protected void onPositiveClick() {
                ((NoteEditFragment)getTargetFragment()).deleteNote();
                super.onPositiveClick();
            }

        }

        public Note getNote() {
			// Null while a new note is being added, which other methods use to tell adding from
			// editing.
			return (Note) getEntity();
        }

		public String getParentType() {
            // A saved note's own parent wins over the arguments. The enum name returned here, such
            // as "INVOICE", is the same form NoteParent.valueOf expects in applyChanges.
            if (getNote() != null) {
                return getNote().getParentType().name();
            }
            String parentType = getArguments().getString("au.com.welriza.android.activity.noteParentType");
            if (parentType != null) {
                return parentType;
            }
            // Null when there is neither a saved note nor a parent type argument.
            return null;
		}

        public String getParentId() {
            // Same precedence as getParentType: saved note first, then the noteParentId argument,
            // else null.
            if (getNote() != null) {
                return getNote().getParentId();
            }
            String parentId = getArguments().getString("au.com.welriza.android.activity.noteParentId");
            if (parentId != null) {
                return parentId;
            }
            return null;
        }

        @Override
		public void onCreate(Bundle savedInstanceState) {
            // Re-targets the dialog before the base onCreate runs, so a positive click reaches
            // this instance rather than an older one.
            if (confirmDeleteDialog != null) {
                confirmDeleteDialog.setTarget(this);
            }
            super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The base class inflates the layout given by getLayoutRes; the ids looked up below
            // must exist in that layout.
            View rootView = super.onCreateView(inflater, container, savedInstanceState);

            titleView = rootView.findViewById(R.id.title);
			textView = rootView.findViewById(R.id.text);

            addToCalendarButton = rootView.findViewById(R.id.add_to_calendar_button);
            // Sets the button's starting state; load fills the text later, and the watcher below
            // then shows the button again.
            if (SSUtil.empty(textView.getText().toString())) {
                addToCalendarButton.setVisibility(View.GONE);
            }
            addToCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View view) {
                    addToCalendar();
                }
            });

            textView.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Keeps the button and the menu item in step with the text; clearing every
                    // character hides both, and typing one character shows them.
                    if (SSUtil.empty(editable.toString())) {
                        addToCalendarButton.setVisibility(View.GONE);
                    } else {
                        addToCalendarButton.setVisibility(View.VISIBLE);
                    }
                    updateOptionsMenu();
                }
            });

            textView.requestFocus();

            return rootView;
		}
		
        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            int itemId = item.getItemId();
            // Only delete and add-to-calendar are handled here; any other item falls through to
            // the base class.
            if (itemId == R.id.menu_delete) {
                confirmDeleteNote();
                return true;
            }
            if (itemId == R.id.menu_add_to_calendar) {
                addToCalendar();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        protected void updateOptionsMenu() {
            // The menu field stays null until the options menu is created, so calls made earlier
            // (for example from the text watcher) do nothing.
            if (menu != null) {
                super.updateOptionsMenu();
                MenuItem addToCalendarMenuItem = menu.findItem(R.id.menu_add_to_calendar);
                if (addToCalendarMenuItem != null) {
                    // Uses the same rule as the calendar button, so the two controls always agree.
                    addToCalendarMenuItem.setVisible(!SSUtil.empty(textView.getText().toString()));
                }
                MenuItem deleteItem = menu.findItem(R.id.menu_delete);
                if (deleteItem != null) {
                    // Delete is offered only for a saved note, since a note being added has
                    // nothing stored to remove.
                    deleteItem.setVisible(getNote() != null);
                }
            }
        }

        @Override
		public void load() {

            this.entity = null;
			// Calling setText fires the text watcher, so a loaded note with text makes the
			// calendar button visible.
			if (getNote() != null) {

                titleView.setText(getNote().getTitle());
				textView.setText(getNote().getText());

			}

            // Tips are checked before the base load runs.
            maybeDisplayBalloonTips();

            super.load();

		}
		
		@Override
		public boolean validate() {
			
			// Refusing while the activity is closing stops a save from going ahead on a screen
			// that is being torn down.
			if (getActivity() == null || getActivity().isFinishing()) {				
				return false;
			}
			
			boolean failedValidation = false;
			
			// Clears any earlier error first, so a field the user has since filled no longer shows
			// one.
			textView.setError(null);
			
			String text = textView.getText().toString();
			if (!failedValidation) {
				
				// Only the text is required; an empty title is accepted.
				if (SSUtil.empty(text)) {
					textView.setError(getString(R.string.error_field_required));
					textView.requestFocus();
					failedValidation = true;
				}
				
			}
			
			return !failedValidation;
			
		}
		
		@Override
        @Nullable
		protected Note applyChanges() {
			
			Note note = getNote();			
			// Nothing is written when the fields match the current note, so an edit screen closed
			// without changes never touches storage.
			if(anyChanges()) {
				
				// A new note gets its parent from the arguments and a creation date of now; an
				// existing note keeps its original date.
				if (note == null && getParentType() != null) {
                    note = new Note();
                    note.setParentType(NoteParent.valueOf(getParentType()));
                    note.setParentId(getParentId());
                    note.setNoteDate(new Date());
				}
				
				note.setTitle(titleView.getText().toString());
				note.setText(textView.getText().toString());
				
				Note.updateOrAdd(getActivity(), note);
				// The sync runs only when the note reports it is ready, so notes that are not
				// ready stay local.
				if (note.isReadyToSync()) {
					performSync();
				}
				
			}

			// Returns the saved or updated note; when adding with no changes this is null.
			return note;
			
		}
		
		@Override
		public boolean anyChanges() {

			// When adding, the fields are compared with a blank Note, so what counts as a change
			// depends on how SSComparer compares its unset title and text with the field strings.
			Note currentNote = getNote();
			if (currentNote == null) {
				currentNote = new Note();
			}

			if (SSComparer.isNotEqual(currentNote.getTitle(), titleView.getText().toString())) {
				return true;
			}

			if (SSComparer.isNotEqual(currentNote.getText(), textView.getText().toString())) {
				return true;
			}

			return false;
		
		}
		
		@Override
		protected Class getEntityClass() {
			return Note.class;
		}
		
		@Override
		protected int getLayoutRes() {
			return R.layout.note_edit;
		}
		
		@Override
		protected int getAddTitleRes() {
			return R.string.title_add_note;
		}

		@Override
		protected int getEditTitleRes() {
			return R.string.title_edit_note;
		}
		@Override
		protected int getOptionsMenuRes() {
			return R.menu.note_edit_menu;
		}

        /**
         * Intentionally empty override; this screen adds no view help.
         */
        protected void initViewHelp() {
            // do nothing for now
        }

        protected void deleteNote() {
            
            // When adding there is no stored note, so the method returns without finishing the
            // activity.
            if (getNote() == null) {
                return;
            }

            ExecutorService executorService = WelriZaApplication.getInstance().getExecutorService();
            Handler handler = new Handler(Looper.getMainLooper());
            // Deletion and sync run on the application's shared executor, keeping database and
            // network work off the main thread.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (getNote() != null) {
                        DomainDBEntity.delete(getActivity(), getNote());
                        performSync();
                    }
                    // finish is posted to the main looper because it must run on the UI thread; it
                    // runs even if the note was already gone when the task began.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().finish();
                            }
                        }
                    });
                }
            });

        }
        
        protected void addToCalendar() {

            String text = textView.getText().toString();
            // Does nothing for empty text, which matches the button and menu item being hidden in
            // that case.
            if (SSUtil.empty(text)) {
                return;
            }

            String title = titleView.getText().toString();

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            if (SSUtil.empty(title)) {
                // With no title, the event title falls back to the text shortened by
                // SSUtil.shorten to a length of 100.
                intent.putExtra(CalendarContract.Events.TITLE, SSUtil.shorten(text, 100));
            } else {
                intent.putExtra(CalendarContract.Events.TITLE, title);
            }
            intent.putExtra(CalendarContract.Events.DESCRIPTION , adjustTextForCalendar(text));

            // Setting dates
            Calendar cal = Calendar.getInstance();
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
            // Begin and end are the same instant, so the calendar app opens a zero-length event at
            // the current time.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal.getTimeInMillis());

            // Shown as free
            intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);

            try {
                // No calendar app to handle ACTION_INSERT raises ActivityNotFoundException, which
                // is caught and shown as a message instead.
                startActivity(intent);
            }
            catch(ActivityNotFoundException ex) {                
                DialogHelperOld.displayMessage(getContext(), getString(R.string.message_no_calender_app_found));
            }
            
        }

        protected String adjustTextForCalendar(String text) {

            // Parent types are compared without regard to case against the enum's toString, and
            // each branch looks up the parent record by getParentId.
            if (getParentType().equalsIgnoreCase(NoteParent.CUSTOMER.toString())) {

                Customer customer = DomainDBEntity.getEntityForId(Customer.class, getParentId());
                if (customer != null) {
                    // For example, a customer named N and the text "call back" give "N" and "call
                    // back" on separate lines.
                    text = customer.getName() + "\n" + text;
                }

            } else if (getParentType().equalsIgnoreCase(NoteParent.INVOICE.toString())) {

                Invoice invoice = DomainDBEntity.getEntityForId(Invoice.class, getParentId());
                if (invoice != null) {

                    String prefix = getString(R.string.lbl_invoice);
                    // Builds the invoice label, a number when one is set, then the customer's name
                    // on its own line. An invoice numbered 42 gives a line made of the label, ":
                    // 42", then the customer line, then the note text.
                    if (invoice.getNumber() != null) {
                        prefix = prefix + ": " + invoice.getNumber();
                    }
                    prefix = prefix + "\n";
                    if (invoice.getCustomer() != null) {
                        prefix = prefix + invoice.getCustomer().getName() + "\n";
                    }
                    text = prefix + text;

                }

            } else if (getParentType().equalsIgnoreCase(NoteParent.QUOTE.toString())) {

                Quote quote = DomainDBEntity.getEntityForId(Quote.class, getParentId());
                // A missing quote record leaves the text unchanged; otherwise it gets the same
                // label, number and customer prefix as an invoice.
                if (quote != null) {

                    String prefix = getString(R.string.lbl_quote);
                    if (quote.getNumber() != null) {
                        prefix = prefix + ": " + quote.getNumber();
                    }
                    prefix = prefix + "\n";
                    if (quote.getCustomer() != null) {
                        prefix = prefix + quote.getCustomer().getName() + "\n";
                    }
                    text = prefix + text;

                }

            }

            // The app name always becomes the first line of the description, whatever the parent
            // type.
            return getString(R.string.app_name) + "\n" + text;

        }

        protected void confirmDeleteNote() {
	        
	        // Showing a dialog on a closing activity is skipped.
	        if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
	        
            // Kept in the field so that onCreate can re-target it when the fragment is created
            // again.
            confirmDeleteDialog = new ConfirmDeleteNoteDialog();
            confirmDeleteDialog.setTarget(this);
            
            confirmDeleteDialog.setTitle(getString(R.string.message_confirm_delete_note));
            confirmDeleteDialog.setPositiveText(getString(R.string.action_yes_delete));
            confirmDeleteDialog.setNegativeText(getString(R.string.action_no_cancel));

            // Shown through the parent fragment manager, the manager that holds this fragment.
            confirmDeleteDialog.show(getParentFragmentManager());
	        
	    }

        protected void maybeDisplayBalloonTips() {

            try {

                // Invoice and quote notes share one tip key, and customer notes use another.
                if (getParentType().equalsIgnoreCase(NoteParent.INVOICE.toString()) || getParentType().equalsIgnoreCase(NoteParent.QUOTE.toString())) {

                    // Either count reaching 2 suppresses the tip. For example, two invoice notes
                    // and no quote notes mark the tip as shown even while a quote note is being
                    // edited.
                    if (Note.getCountFor(getActivity(), NoteParent.INVOICE) >= 2 || Note.getCountFor(getActivity(), NoteParent.QUOTE) >= 2) {
                        // Enough notes exist, so treat the tip as already shown
                        BalloonTips.setTipDisplayed(getContext(), "document_edit_note");
                        return;
                    }

                    if (!BalloonTips.isTipDisplayed(getContext(), "document_edit_note")) {
                        // Runs 500 ms later and checks the activity again, since the screen may
                        // have closed in the meantime.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }
                                    BalloonTips balloonTips = new BalloonTips(getContext());
                                    if (textView != null) {
                                        BalloonTips.BalloonProperties tipFlash = new BalloonTips.BalloonProperties("document_edit_note", textView);
                                        tipFlash.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                        tipFlash.setArrowVisible(false);
                                        tipFlash.setText(getText(R.string.balloon_tip_edit_document_note));
                                        // Tying the balloon to the view lifecycle owner links it
                                        // to this fragment's view.
                                        tipFlash.setLifecycleOwner(getViewLifecycleOwner());
                                        balloonTips.addBallonProperties(tipFlash);
                                        balloonTips.addBallonProperties(tipFlash);
                                    }
                                    // Any exception while building or showing the tip is caught
                                    // and ignored, so a tip never interrupts the screen.
                                    balloonTips.show();
                                } catch(Exception e) {}
                            }
                        }, 500);
                    }

                } else if (getParentType().equalsIgnoreCase(NoteParent.CUSTOMER.toString())) {

                    long customerNoteCount = Note.getCountFor(getActivity(), NoteParent.CUSTOMER);
                    // Customer notes use the same threshold: two or more stored customer notes
                    // mark the tip as shown without showing it.
                    if (customerNoteCount >= 2) {
                        BalloonTips.setTipDisplayed(getContext(), "customer_edit_note");
                        return;
                    }

                    if (!BalloonTips.isTipDisplayed(getContext(), "customer_edit_note")) {
                        // Same delayed, guarded display as the document tip, but with the customer
                        // key and text.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }
                                    BalloonTips balloonTips = new BalloonTips(getContext());
                                    if (textView != null) {
                                        BalloonTips.BalloonProperties tipFlash = new BalloonTips.BalloonProperties("customer_edit_note", textView);
                                        tipFlash.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                        tipFlash.setArrowVisible(false);
                                        tipFlash.setText(getText(R.string.balloon_tip_edit_customer_note));
                                        tipFlash.setLifecycleOwner(getViewLifecycleOwner());
                                        balloonTips.addBallonProperties(tipFlash);
                                        balloonTips.addBallonProperties(tipFlash);
                                    }
                                    balloonTips.show();
                                } catch(Exception e) {}
                            }
                        }, 500);
                    }

                }

            } catch(Exception e) {}

        }

    }

}
