/*
 * Keeps the input history newest first and without duplicates, and stores it in SharedPreferences
 * as numbered keys plus a count. load must run before any other method, because load is what
 * creates the list.
 */
package de.solvovia.main;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class InputStrings
{
	private List<String> mInputStrings;
	private static final String PREF_INPUT_STRINGS = "IN";
	private static final String PREF_INPUT_STRINGS_COUNT = "IN_COUNT";
	private static final int MAX_INPUT_STRINGS_COUNT = 100;

	void add(String input)
	{
		// An input that is already present is moved to the front instead of being stored twice.
		int pos = mInputStrings.indexOf(input);
		if (-1 != pos)
		{
			mInputStrings.remove(input);
		}
		mInputStrings.add(0,input);
	}

	void clear()
	{
		mInputStrings.clear();
	}

	List<String> getInputStrings()
	{
		return mInputStrings;
	}

	void save(SharedPreferences.Editor prefs)
	{
		// Only the 100 newest entries are written. Example: with 130 entries, keys IN_0 to IN_99
		// are written and IN_COUNT is set to 100.
		int count = Math.min(MAX_INPUT_STRINGS_COUNT,mInputStrings.size());

		for (int pos =0; pos <count; pos++)
		{
			prefs.putString(PREF_INPUT_STRINGS + "_" + Integer.toString(pos),mInputStrings.get(pos));

		}
		prefs.putInt(PREF_INPUT_STRINGS_COUNT,count);
	}

	void load(SharedPreferences prefs)
	{
		int in_count = prefs.getInt(PREF_INPUT_STRINGS_COUNT,0);

		if (in_count>0)
		{

			List<String>inputStrings = new ArrayList<String>(in_count);

			for (int pos=0; pos <in_count; pos++)
			{
				inputStrings.add(prefs.getString(PREF_INPUT_STRINGS + "_" + Integer.toString(pos),""));
			}
			mInputStrings=inputStrings;
		}
		else
		{
			mInputStrings=new ArrayList<String>();
		}
	}
}
