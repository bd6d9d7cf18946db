/*
 * Drives the Sidebar letter index with touch events and checks that it shows the touched letter in
 * a hint view and scrolls the attached ListView to that letter's section. The list has a header
 * view, and its adapter has sections only for A, C, D and Z. That lets the test also cover a
 * letter with no section and a touch far below the bar.
 */
package cn.com.garrolix.corelib.widget;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;

import cn.com.garrolix.AppTestCase;

import static org.junit.Assert.assertEquals;

public class SidebarTest extends AppTestCase {

	/**
	 * getPositionForSection returns the first name starting with the section letter, or 0 when
	 * none does; getSectionForPosition always returns 0.
	 */
	private static class Names extends ArrayAdapter<String> implements SectionIndexer {
		private final String[] sections = {"A", "C", "D", "Z"};

		Names(Context context, String... names) {
			super(context, android.R.layout.simple_list_item_1, names);
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).startsWith(sections[section])) return i;
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
	}

	private static void touch(View view, int action, int y) {
		// Builds a single event at x 10 and the given y, dispatches it, then recycles it back into
		// the MotionEvent pool.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static int shownFirst(ListView list) {
		// Lays the list out at 300 by 100 so that it works out which row comes first after the
		// scroll the sidebar requested.
		list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 300, 100);
		return list.getFirstVisiblePosition();
	}

	@Test
	public void touchingALetterMovesTheListToItsSection() {
		ListView list = new ListView(app);
		list.addHeaderView(new TextView(app));
		list.setAdapter(new Names(app, "Anna", "Amy", "Carl", "Cindy", "Dora", "Dave", "Zack", "Zara", "Zed", "Zoe"));
		TextView hint = new TextView(app);
		hint.setVisibility(View.GONE);
		Sidebar sidebar = new Sidebar(app);
		sidebar.setListView(list);
		sidebar.setHintTextView(hint);
		FrameLayout screen = new FrameLayout(app);
		screen.addView(sidebar);
		// The bar is 20 wide and 270 high; which letter lies under each y depends on how Sidebar
		// divides that height.
		screen.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 20, 270);

		touch(screen, MotionEvent.ACTION_DOWN, 35);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("C", hint.getText().toString());
		// Carl, the first C name, is adapter item 2, and the header before it makes it list row 3.
		assertEquals(3, shownFirst(list));
		// A y of 500 is below the bar, yet the touch lands on the last letter, Z; Zack is item 6,
		// so row 7.
		touch(screen, MotionEvent.ACTION_MOVE, 500);
		assertEquals("Z", hint.getText().toString());
		assertEquals(7, shownFirst(list));
		touch(screen, MotionEvent.ACTION_MOVE, 25);
		// B has no section in the adapter, so the hint shows B but the list stays at row 7.
		assertEquals("B", hint.getText().toString());
		assertEquals(7, shownFirst(list));
		touch(screen, MotionEvent.ACTION_UP, 25);
		// Lifting the finger hides the hint again.
		assertEquals(View.GONE, hint.getVisibility());
	}
}
