/*
 * Holds list entries, filters them by a case-insensitive prefix match, and provides alphabet
 * sections for fast scrolling through an AdapterAlphabetIndexer built over this adapter. The
 * indexer registers itself as an observer of this adapter, so each notifyDataSetChanged, including
 * the one in setData, clears its cached section positions.
 */
package com.ss.android.framework.activity.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.SectionIndexer;

import com.ss.android.framework.R;
import com.ss.android.framework.util.LocaleHelper;

import java.util.List;

public class DomainEntityAdapter<Entry extends DomainEntityListEntry> extends FilterableAdapter<Entry, String> implements SectionIndexer {

   private final LayoutInflater mInflater;
   private AdapterAlphabetIndexer indexer;

   public DomainEntityAdapter(Context context) {
      this(context, 0);
   }

   public DomainEntityAdapter(Context context, int flags) {
      super(context, flags);

      mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      indexer = new AdapterAlphabetIndexer(this, context.getString(R.string.alphabet));
   }

   @Override
   protected String prepareFilter(final CharSequence constraint) {
      // A null constraint becomes "", and every label starts with "", so clearing the filter lets
      // all entries through; lowercasing in the app locale matches how passesFilter lowercases
      // labels.
      return constraint == null ? "" : constraint.toString().toLowerCase(LocaleHelper.instance().getLocale(getContext()));
   }

   @Override
   protected boolean passesFilter(Entry entry, String filter) {
      // Example: the filter "smi" fails the whole-label test on "john smith" but passes on its
      // second word "smith".
      final String label = entry.toString().toLowerCase(LocaleHelper.instance().getLocale(getContext()));

      // include entities that fully match the start of the label
      if (label.startsWith(filter)) {
         return true;
      }

      // for labels with multiple words, include the entity if any word starts with the filter
      final String[] words = label.split(" ");
      for (final String word : words) {
         if (word.trim().startsWith(filter)) {
            return true;
         }
      }

      return false;
   }

   public LayoutInflater getLayoutInflater() {
      return mInflater;
   }

   @Override
   public long getItemId(int position) {
      // An item that is null gets -1 as its id instead of its entity's numerical id.
      if (this.getItem(position) != null)
         return ((DomainEntityListEntry)this.getItem(position)).getEntity().getNumericalId();
      else
         return -1;
   }

   public void setData(List<Entry> data) {
      // Passing null just empties the adapter; observers are notified in both cases.
      clear();

      if (data != null) {
         addAll(data);
      }

      notifyDataSetChanged();
   }

   @Override
   public Object[] getSections() {
      return indexer.getSections();
   }
   
   @Override
   public int getPositionForSection(int section) {
      return indexer.getPositionForSection(section);
   }

   @Override
   public int getSectionForPosition(int position) {
      return indexer.getSectionForPosition(position);
   }
   
   /**
    * Ids come from each entity's numerical id rather than the row position, which is why they are
    * reported as stable.
    */
   @Override
   public boolean hasStableIds() {
      return true;
   }
}
