/*
 * Shows a parent record's notes in a popup window: NoteListActivity sizes the window from the
 * note-list percent resources and hosts a NoteListFragment that receives the launching intent's
 * extras as arguments. The fragment builds a SQL query from the parent id and optional note type
 * in those arguments, and the adapter turns each returned _id into a Note to fill a row. The
 * parent type in the same arguments sets the add button's tint and decides, through AppUser
 * permissions, whether adding and editing are allowed. Both add and edit open NoteEditActivity,
 * passing the parent keys or entity id plus the theme name.
 */
package au.com.welriza.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Note;
import au.com.welriza.android.model.NoteParent;
import au.com.welriza.android.util.SSUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class NoteListActivity extends PopupActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment existingFragment = fragmentManager.findFragmentById(android.R.id.content);
		// On recreation the fragment manager restores the fragment it already holds, so a new one
		// is added only when the content container is empty; otherwise the list would be stacked
		// twice.
		if (existingFragment == null) {
			EntityListFragment fragment = new NoteListFragment();
			Bundle extras = getIntent().getExtras();
			// disable swipe to refresh by putting the extra back onto the passed in arguments
			if (extras != null) {
				extras.putBoolean("au.com.welriza.android.activity.disableSwipeToRefresh", true);
				fragment.setArguments(extras);
			}
			
			fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onAttachedToWindow() {
		// The size PopupActivity set in onCreate is applied again here, once the decor view has
		// layout params, and the window is anchored bottom-centre. The percent resources are the
		// ones getWidthPercentRes and getHeightPercentRes return, and SSUtil.reduceByPercent turns
		// them and the window size into pixel sizes.
		super.onAttachedToWindow();
		int width = getResources().getInteger(R.integer.note_list_width);
		int height = getResources().getInteger(R.integer.note_list_height);
		
		int metricWidth = SSUtil.getWindowWidth(this);
		int metricHeight = SSUtil.getWindowHeight(this);
		int popupWidth = SSUtil.reduceByPercent(metricWidth, width);
		int popupHeight = SSUtil.reduceByPercent(metricHeight, height);
		
		View decor = getWindow().getDecorView();
		ViewGroup.LayoutParams decorParams = decor.getLayoutParams();
		if (decorParams != null) {
			try {
				// Each params class takes the size differently: only WindowManager.LayoutParams
				// carries the 10-pixel x and y offsets, FrameLayout.LayoutParams gets gravity and
				// size, and any other type gets the size alone.
				if (decorParams instanceof WindowManager.LayoutParams) {
					WindowManager.LayoutParams params = (WindowManager.LayoutParams)decorParams;
					params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
					params.x = 10;
					params.y = 10;
					params.width = popupWidth;
					params.height = popupHeight;
					getWindowManager().updateViewLayout(decor, params);
				} else if (decorParams instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)decorParams;
					params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
					params.width = popupWidth;
					params.height = popupHeight;
					getWindowManager().updateViewLayout(decor, params);
				} else {
					decorParams.width = popupWidth;
					decorParams.height = popupHeight;
					getWindowManager().updateViewLayout(decor, decorParams);
				}
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the closing popup uses the slide animations rather than the
		// default activity transition.
		overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
	}

	@Override
	protected int getWidthPercentRes() {
		return R.integer.note_list_width;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.note_list_height;
	}

	public static class NoteListFragment extends EntityListFragment {
		/**
		 * Argument and intent-extra keys; the parent id and type come from the launching intent
		 * and are passed on to the editor when adding a note.
		 */
		public static final String NOTE_PARENT_TYPE = "au.com.welriza.android.activity.noteParentType";
		public static final String NOTE_PARENT_ID = "au.com.welriza.android.activity.noteParentId";
		public static final String NOTE_NOTE_TYPE = "au.com.welriza.android.activity.noteType";
		
		@Override
		protected int getListLayoutRes() {
			return R.layout.note_list;
		}
		
		/**
		 * Caches a row's three text views on the row view so bindView does not search the layout
		 * again for each recycled row.
		 */
		static class ViewHolder {	
			TextView noteDate;
			TextView title;
			TextView text;
		}

		public static class NoteAdapter extends EntityListNonIndexingAdapter {

			public NoteAdapter(Context context, int layout, Cursor c, int flags) {
				super(context, layout, c, flags);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// A closed cursor cannot be read, so the row is left as it is.
				if (cursor.isClosed()) {
					return;
				}
				// The cursor carries only the _id column from buildQuery, so every displayed field
				// comes from the Note entity loaded by that id; if none is found the row keeps
				// whatever it showed before.
				Note entity = (Note)DomainDBEntity.getEntityForId(Note.class, cursor.getString(cursor.getColumnIndex("_id")));
				if (entity != null) {
					ViewHolder holder = (ViewHolder) view.getTag();
					Date causeDate = entity.getNoteDate();
					// A missing note date becomes empty text, which clears a date left over from
					// an earlier binding of a recycled row.
					String causeDateText = "";
					if (causeDate != null) {
						causeDateText = SSUtil.formatDate(getContext(), causeDate);
					}
					holder.noteDate.setText(causeDateText);
					if (SSUtil.empty(entity.getTitle())) {
						holder.title.setVisibility(View.GONE);
					} else {
						// Rows are reused, so the title must be made visible again after an
						// earlier row hid it.
						holder.title.setVisibility(View.VISIBLE);
						holder.title.setText(entity.getTitle());
					}
					holder.text.setText(entity.getText());
				}
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				ViewHolder holder = new ViewHolder();
				// The row is inflated by the superclass from the layout passed to the constructor
				// (note_row in createAdapter); the holder is attached here for bindView.
				View view = super.newView(context, cursor, parent);
				
				holder.noteDate = (TextView)view.findViewById(R.id.note_date);
				holder.title = (TextView)view.findViewById(R.id.title);
				holder.text = (TextView)view.findViewById(R.id.text);
				
				// Set the holder as the tag of the view
				view.setTag(holder);

				return view;
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.floatingAddButton);
			activateFloatingAdd(addButton);
			return view;
		}
	
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int itemId = item.getItemId();
			if (itemId == R.id.menu_close) {
				getActivity().finish();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		
		@Override
		public EntityListAdapter createAdapter() {
			// Created with no cursor and no flags; the cursor comes later from the query that
			// buildQuery returns.
			return new NoteAdapter(getActivity().getBaseContext(), R.layout.note_row, null, 0);
		}
		
		@Override
		protected Set<String> getInterestingSyncEvents() {
			// Only the notes-changed sync event is returned, so other sync events do not trigger
			// this list.
			Set<String> eventNames = new HashSet<String>();
			eventNames.add("SyncNotesChanged");
			return eventNames;
		}

		// Doubles embedded quotes so a value cannot break out of its quoted literal
		private static String escapeQuotes(String value) {
			return value == null ? null : value.replace("\"", "\"\"");
		}

		@Override
		protected String buildQuery() {
			String noteParentId = "";
			String noteType = "";
    		if (getArguments() != null) {
    			noteParentId = getArguments().getString(NOTE_PARENT_ID);
    			noteType = getArguments().getString(NOTE_NOTE_TYPE);
    		}
    		StringBuilder builder = new StringBuilder();
			builder.append("SELECT note.");
			builder.append(Note.COLUMNS.ID.name);
			builder.append(" as _id FROM note where note.");
			builder.append(Note.COLUMNS.PARENT_ID.name);
			builder.append(" = \"");
			builder.append(escapeQuotes(noteParentId));
			builder.append("\"");
			
    		// A null or empty note type leaves out the type filter, so every note of the parent is
    		// listed.
    		if (noteType != null && !noteType.isEmpty()) {			
    			builder.append(" and note.");
    			builder.append(Note.COLUMNS.NOTE_TYPE.name);
    			builder.append(" = \"");
    			builder.append(escapeQuotes(noteType));
    			builder.append("\"");
    		}
    		
    		builder.append(" order by note.");
    		builder.append(Note.COLUMNS.NOTE_DATE.name);
    		builder.append(" DESC");
    		
    		return builder.toString();
		}
		
		@Override
		protected Class getEntityClass() {
			return Note.class;
		}
		
		@Override
		protected String[] getSearchColumnNames() {
			return null;
		}
		
		@Override
		protected int getOptionsMenuRes() {
			return R.menu.note_list_menu;
		}
		
		@Override
		public void add() {
			// The prevent-input flag makes a second tap do nothing while the editor launch is
			// under way.
			if (getPreventInput()) {
				return;
			}
			setPreventInput(true);
			Intent intent = new Intent();
			intent.setClass(getActivity(), getAddActivityClass());
			// The new note's parent comes from this list's own arguments, so it is added to the
			// parent being shown.
			intent.putExtra(NOTE_PARENT_TYPE, getArguments().getString(NOTE_PARENT_TYPE));
			intent.putExtra(NOTE_PARENT_ID, getArguments().getString(NOTE_PARENT_ID));
			intent.putExtra("themeName", getArguments().getString("themeName"));
			addActivityResultLauncher.launch(intent);
		}
		
		@Override
		protected void edit(String entityId) {
			// Nothing opens while input is blocked, for a null id, or when no edit activity class
			// is set.
			if (getPreventInput() || entityId == null || getEditActivityClass() == null) {
				return;
			}
			// Invoice, quote and customer parents need their matching MAINTAIN permission before a
			// note opens; any other parent type opens with no permission check.
			String noteParentType = getArguments().getString(NOTE_PARENT_TYPE);
			if (noteParentType.equalsIgnoreCase(NoteParent.INVOICE.name()) && !AppUser.hasPermission(getActivity(), "MAINTAIN_INVOICE")) {
				return;
			}
			if (noteParentType.equalsIgnoreCase(NoteParent.QUOTE.name()) && !AppUser.hasPermission(getActivity(), "MAINTAIN_QUOTE")) {
				return;
			}
			if (noteParentType.equalsIgnoreCase(NoteParent.CUSTOMER.name()) && !AppUser.hasPermission(getActivity(), "MAINTAIN_CUSTOMER")) {
				return;
			}

			setPreventInput(true);
			Intent intent = new Intent();
			intent.setClass(getActivity(), getEditActivityClass());
			intent.putExtra("au.com.welriza.android.entityId", entityId);
			intent.putExtra("themeName", getArguments().getString("themeName"));
			startActivity(intent);
		}

		@Override
		protected Class getAddActivityClass() {
			return NoteEditActivity.class;
		}

		@Override
		protected Class getEditActivityClass() {
			return NoteEditActivity.class;
		}

		@Override
		protected void display(String entityId) {
			// Tapping a row has no read-only view; it goes through edit and the same permission
			// checks.
			edit(entityId);
		}
		
		public void activateFloatingAdd(FloatingActionButton addButton) {
			if (addButton == null) {
				return;
			}
			// The button is shown first and hidden only when the user lacks the parent type's
			// permission.
			addButton.setVisibility(View.VISIBLE);
			if (getArguments() != null) {
    			String noteParentType = getArguments().getString(NOTE_PARENT_TYPE);
    			if (noteParentType.equalsIgnoreCase(NoteParent.INVOICE.name())) {	
					// The tint follows the parent type, using the colour resource named for that
					// record kind.
					ColorStateList fabButtonBackground = ColorStateList.valueOf(ContextCompat.getColor(addButton.getContext(), R.color.invoice_background_start));
					addButton.setBackgroundTintList(fabButtonBackground);
					if (!AppUser.hasPermission(getActivity(), "MAINTAIN_INVOICE")) {
						addButton.setVisibility(View.GONE);
						return;
					}
    			} else if (noteParentType.equalsIgnoreCase(NoteParent.QUOTE.name())) {
					ColorStateList fabButtonBackground = ColorStateList.valueOf(ContextCompat.getColor(addButton.getContext(), R.color.quote_background_start));
					addButton.setBackgroundTintList(fabButtonBackground);
					if (!AppUser.hasPermission(getActivity(), "MAINTAIN_QUOTE")) {
						addButton.setVisibility(View.GONE);
						return;
					}
    			} else if (noteParentType.equalsIgnoreCase(NoteParent.CUSTOMER.name())) {
					ColorStateList fabButtonBackground = ColorStateList.valueOf(ContextCompat.getColor(addButton.getContext(), R.color.customer_background_start));
					addButton.setBackgroundTintList(fabButtonBackground);
					if (!AppUser.hasPermission(getActivity(), "MAINTAIN_CUSTOMER")) {
						addButton.setVisibility(View.GONE);
						return;
					}
    			} else {
    				// For an unknown parent type, or when there are no arguments, the button stays
    				// visible and untinted but gets no click listener, so it does nothing.
    				return;
    			}
			} else {
				return;
			}
			// Reached only for a known parent type whose permission the user holds; a tap then
			// runs add.
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					add();
				}
			});
		}
		
	}
}
