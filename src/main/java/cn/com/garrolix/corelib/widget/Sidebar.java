/*
 * Draws a fixed column of 27 index letters ("#" then A to Z) and, while it is touched, scrolls an
 * attached ListView to the section whose title matches the letter under the finger. setListView
 * must be called before touch events arrive. It stores the list and reads its adapter as a
 * SectionIndexer, unwrapping a HeaderViewListAdapter and keeping its header count so selections
 * land past the headers. onMeasure splits the height into equal row bands that onDraw and
 * onTouchEvent both use. An optional hint TextView shows the current letter during a drag.
 */
package cn.com.garrolix.corelib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.garrolix.corelib.utils.DensityUtils;

public class Sidebar extends View {
	/**
	 * Letters in drawing order: row i of the measured height maps to SECTIONS[i], and these
	 * strings are compared with the adapter's section titles.
	 */
	private final String[] SECTIONS = { "#", "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };
	private final int BACKGROUND_COLOR_PRESSED = Color.parseColor("#50000000");

	/**
	 * Horizontal centre for the text, which is centre-aligned, and the height of one letter row;
	 * both are set in onMeasure.
	 */
	private int mDrawWidth, mDrawHeight;
	private TextView mHintTextView;
	private ListView mListView;
	private SectionIndexer mSectionIndexer;
	/**
	 * Number of list header views, added to adapter positions because ListView positions count the
	 * headers first.
	 */
	private int mIndex = 0;

	private Paint mPaint;

	public Sidebar(Context context) {
		super(context);
		init();
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Sidebar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mDrawWidth = getMeasuredWidth() / 2;
		// A measured height of 540 gives 540 / 27 = 20 px per row.
		mDrawHeight = getMeasuredHeight() / SECTIONS.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < SECTIONS.length; i++) {
			// Each letter's baseline sits at the bottom of its row: with 20 px rows, "#" is at
			// y=20 and "Z" at y=540.
			canvas.drawText(String.valueOf(SECTIONS[i]), mDrawWidth,
					mDrawHeight * (i + 1), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN has no break, so after highlighting the bar and showing the hint it falls
		// into the ACTION_MOVE code and jumps at once.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				setBackgroundColor(BACKGROUND_COLOR_PRESSED);
				if (mHintTextView != null) {
					mHintTextView.setVisibility(View.VISIBLE);
				}
			case MotionEvent.ACTION_MOVE :
				// Reads the indexer here if it was not obtained earlier; this needs mListView to
				// be set.
				if(mSectionIndexer == null) {
					setSectionIndexer();
				}
				// The cast applies to getY before the integer division, so y=45 with 20 px rows
				// gives row 2 ("B"); y=-25 gives -1 and is clamped to 0, and a y past the bottom
				// is clamped to 26 ("Z").
				final int currentPos = (int) event.getY() / mDrawHeight;
				int tmpPosition = 0;
				if (currentPos >= SECTIONS.length) {
					tmpPosition = SECTIONS.length - 1;
				} else if (currentPos < 0) {
					tmpPosition = 0;
				} else {
					tmpPosition = currentPos;
				}
				final String[] sections = (String[]) mSectionIndexer
						.getSections();
				// Scans the titles from last to first and stops at the first one equal to the
				// letter; if none matches, the list stays put but the hint still updates.
				for (int i = sections.length - 1; i > -1; i--) {
					if (sections[i].equals(SECTIONS[tmpPosition])) {
						// An adapter position of 5 with one header selects list row 6.
						mListView.setSelection(mSectionIndexer
								.getPositionForSection(i) + mIndex);
						break;
					}
				}
				invalidate();
				if (mHintTextView != null) {
					mHintTextView.setText(SECTIONS[tmpPosition]);
				}
				break;
			// UP and CANCEL reset the bar, then fall through to default, so their return value
			// comes from super.onTouchEvent.
			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_CANCEL :
				setBackgroundColor(Color.TRANSPARENT);
				invalidate();
				if (mHintTextView != null) {
					mHintTextView.setVisibility(View.GONE);
				}
			default :
				return super.onTouchEvent(event);
		}
		// Returning true for DOWN and MOVE keeps the rest of the gesture coming to this view.
		return true;
	}

	public void setListView(ListView listView) {
		mListView = listView;
		setSectionIndexer();
	}

	private void setSectionIndexer() {
		// The adapter, or the one a HeaderViewListAdapter wraps, must implement SectionIndexer;
		// the casts throw ClassCastException otherwise.
		ListAdapter adapter = mListView.getAdapter();
		if(adapter instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
			mSectionIndexer = (SectionIndexer) headerViewListAdapter.getWrappedAdapter();
			mIndex = headerViewListAdapter.getHeadersCount();
		} else {
			mSectionIndexer = (SectionIndexer) mListView.getAdapter();
			mIndex = 0;
		}
	}

	public void setHintTextView(TextView tv) {
		mHintTextView = tv;
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextSize(DensityUtils.sp2px(getContext(), 10.0F));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}
}
