/*
 * Checks the Search section's filtering by typing terms into its text field and reading back the
 * title of each row in its list. Each expected string lists the matching clips in order, each
 * followed by a semicolon.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.epc.babyguide.R;

import org.junit.Test;

public class SearchTest extends AppTestBase {

	/**
	 * The list is read straight after setText, with no wait in between.
	 */
	private String results(View search, String terms) {
		((EditText)search.findViewById(R.id.edit_text)).setText(terms);
		ListView list = (ListView)search.findViewById(R.id.list_search);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(text(row(list, i), R.id.title)).append(";");
		}
		return names.toString();
	}

	@Test
	public void termsListClipsByNameOrKeywordEachOnce() {
		start();
		View search = section(3);
		// by name
		assertEquals("Making up a bottle;Sterilising bottles;", results(search, "bottle"));
		// by keyword alone
		assertEquals("Checking for fever;", results(search, "thermometer"));
		// as a phone keyboard capitalises it
		assertEquals("Bath time;", results(search, "Bath"));
		// grouped by term, each clip once
		assertEquals("Making up a bottle;Getting a good latch;Feeding positions;Sterilising bottles;", results(search, "feeding bottle"));
		// A term that matches nothing leaves the list empty, so the joined result is the empty
		// string.
		assertEquals("", results(search, "zebra"));
	}
}
