/*
 * Reads every title once at construction, sorts an array of row indexes with a Collator for the
 * default locale, and maps each sorted position to a row of the wrapped cursor. mPosition holds
 * the sorted position, from -1 (before first) to count (after last). Each move method goes through
 * moveToPosition, which clamps to that range and moves the wrapped cursor only for a real row.
 */
package com.zalvovex.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Shows the rows of a cursor ordered by font_title, as the current locale sorts text.
 */
public class SortCursor extends CursorWrapper {

	private final Integer[] mOrder;
	private int mPosition = -1;

	public SortCursor(Cursor cursor) {
		super(cursor);
		final String[] titles = new String[cursor.getCount()];
		mOrder = new Integer[titles.length];
		int column = cursor.getColumnIndex("font_title");
		for (int i = 0; i < titles.length; i++) {
			cursor.moveToPosition(i);
			titles[i] = cursor.getString(column);
			mOrder[i] = i;
		}
		final Collator collator = Collator.getInstance();
		Arrays.sort(mOrder, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				// String.valueOf turns a null title into "null", so a row without a title sorts as
				// that word instead of throwing.
				return collator.compare(String.valueOf(titles[a]), String.valueOf(titles[b]));
			}
		});
	}

	@Override
	public int getPosition() {
		return mPosition;
	}

	@Override
	public boolean moveToPosition(int position) {
		int count = mOrder.length;
		// With 3 rows, moveToPosition(5) sets mPosition to 3 (after last) and returns false, and
		// moveToNext from -1 lands on 0.
		mPosition = Math.max(-1, Math.min(position, count));
		return mPosition >= 0 && mPosition < count && super.moveToPosition(mOrder[mPosition]);
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(mPosition + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(mOrder.length - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(mPosition + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(mPosition - 1);
	}

	@Override
	public boolean isFirst() {
		return mOrder.length > 0 && mPosition == 0;
	}

	@Override
	public boolean isLast() {
		return mOrder.length > 0 && mPosition == mOrder.length - 1;
	}

	@Override
	public boolean isBeforeFirst() {
		return mOrder.length == 0 || mPosition == -1;
	}

	@Override
	public boolean isAfterLast() {
		return mOrder.length == 0 || mPosition == mOrder.length;
	}
}
