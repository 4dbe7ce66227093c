package com.ss.android.framework.activity.util;

import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;

/**
 * Section indexer over a filterable adapter that also observes it, so cached section positions are
 * dropped whenever the adapter's data changes.
 */
public class AdapterAlphabetIndexer extends DataSetObserver implements SectionIndexer {

	protected FilterableAdapter mAdapter;
	protected CharSequence mAlphabet;
	private String[] mAlphabetArray;
	private int mAlphabetLength;
	/**
	 * Keyed by the section letter's char value; a negative value is an upper bound for the search,
	 * a non-negative one an exact position.
	 */
	private SparseIntArray mAlphaMap;
	
	private Collator mCollator;
	
	/**
	 * Constructs an indexer of the adapter's items using the provided
	 * alphabet.
	 *
	 * @param adapter The adapter containing the items to index
	 * @param alphabet All letters of the alphabet in the correct order
	 */
	public AdapterAlphabetIndexer(FilterableAdapter adapter, CharSequence alphabet) {
		mAdapter = adapter;
		mAlphabet = alphabet;

		mAlphabetLength = mAlphabet.length();
		mAlphabetArray = new String[mAlphabetLength];
		for (int i = 0; i < mAlphabetLength; i++) {
			mAlphabetArray[i] = Character.toString(mAlphabet.charAt(i));
		}

		mAlphaMap = new SparseIntArray(mAlphabetLength);

		if (adapter != null) {
			adapter.registerDataSetObserver(this);
		}
		
		mCollator = Collator.getInstance();
		// PRIMARY strength ignores case and accents, so "a", "A" and "á" fall into the same
		// section.
		mCollator.setStrength(Collator.PRIMARY);
	}

	@Override
	public Object[] getSections() {
		return mAlphabetArray;

	}
	
	public void setAdapter(FilterableAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(this);
		}
		
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(this);
		}
		
		// Positions cached for the old adapter mean nothing for the new one.
		mAlphaMap.clear();
	}

	/**
	 * An empty word is compared as a single space, so it never matches a letter section.
	 */
	protected int compare(String word, String letter) {
		String firstLetter = word.length() == 0 ? " " : word.substring(0, 1);
		return mCollator.compare(firstLetter, letter);
	}

	@Override
	public int getPositionForSection(int section) {
		SparseIntArray alphaMap = mAlphaMap;
		FilterableAdapter adapter = mAdapter;
		int start = 0;

		// Corner case
		if (adapter == null || mAlphabet == null) {
			return 0;
		} else if (section <= 0) {
			return 0;
		} else if (section >= mAlphabetLength) {
			// Out-of-range sections clamp to the last letter.
			section = mAlphabetLength - 1;
		}

		int count = adapter.getCount();
		char letter = mAlphabet.charAt(section);
		String targetLetter = Character.toString(letter);
		int key = letter;
		int end;
		
		// See if we already know where in the adapter this section starts
		int pos = alphaMap.get(key, Integer.MIN_VALUE);
		if (Integer.MIN_VALUE != pos) {
			// Is it approximate? Using negative value to indicate that it's
			// an approximation and positive value when it is the exact
			// position.
			if (pos >= 0) {
				return pos;
			}
			// A negative cached value is an upper bound, e.g. -40 limits the search to positions
			// below 40.
			end = -pos;
		} else {
			end = count;
		}

		// Start from the previous section's position, if known
		if (section > 0) {
			section--;
			// Math.abs below accepts both exact and approximate cached values as a lower bound.
			int prevPos = alphaMap.get(mAlphabet.charAt(section), Integer.MIN_VALUE);
			if (prevPos != Integer.MIN_VALUE) {
				start = Math.abs(prevPos);
			}
		}

		// Binary search for the first item starting with the target letter
		int mid = (end + start) / 2;
		while (mid < end) {
			String midString = adapter.getItem(mid).toString();
			if (midString == null) {
				// Step back over empty strings
				if (mid == 0) {
					break;
				}
				mid--;
				continue;
			}

			int c = compare(midString, targetLetter);
			if (c != 0) {
				if (c < 0) {
					start = mid + 1;
					if (start >= count) {
						mid = count;
						break;
					}
				} else {
					end = mid;
				}
			} else {
				// If our current match is not the beginning of a run, reduce the end
				if (start == mid) {
					break;
				}
				end = mid;
			}
			mid = (start + end) / 2;
		}

		// Save the position so that it can be used next time
		alphaMap.put(key, mid);

		return mid;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Given the position, we need to figure out the appropriate alphabet index
		// Start by getting the appropriate string
		
		Object item = mAdapter.getItem(position);
		if (item != null) {
			String strPos = item.toString();
			// Linear scan returning the first matching letter; items starting with a character
			// outside the alphabet land in section 0.
			for (int i = 0; i < mAlphabetLength; ++i) {
				if (compare(strPos, Character.toString(mAlphabet.charAt(i))) == 0) {
					return i;
				}
			}
		}
		
		return 0;
	}

	@Override
	public void onChanged() {
		super.onChanged();
		mAlphaMap.clear();
	}

	@Override
	public void onInvalidated() {
		super.onInvalidated();
		mAlphaMap.clear();
	}

}
