/*
 * Shows row recycling in WindowsListAdapter over a two-item WindowsListAdapterData: one row is
 * built and then reused for the second item.
 */
package com.norteza.Widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PTTBaseAdapterTest {

	@Test
	public void recycledRowKeepsItsHolderAndShowsTheNewItem() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		WindowsListAdapterData data = new WindowsListAdapterData();
		data.addItem(new WindowVisualItem(icon, "Editor", false, null));
		data.addItem(new WindowVisualItem(icon, "Terminal", true, null));
		WindowsListAdapter adapter = new WindowsListAdapter(data, activity);
		FrameLayout parent = new FrameLayout(activity);

		assertEquals(2, adapter.getCount());
		// A null convertView makes the adapter build a new row, whose tag is the WindowViewHolder
		// that shows the first item's name.
		View row = adapter.getView(0, null, parent);
		WindowViewHolder holder = (WindowViewHolder) row.getTag();
		assertEquals("Editor", holder.name.getText().toString());

		// Passing that row back as convertView for item 1 must return the same View and reuse its
		// holder, with only the name text changed.
		assertSame(row, adapter.getView(1, row, parent));
		assertSame(holder, row.getTag());
		assertEquals("Terminal", holder.name.getText().toString());
	}
}
