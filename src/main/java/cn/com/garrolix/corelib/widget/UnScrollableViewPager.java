/*
 * A ViewPager that ignores swipe gestures, so pages change only through code while touches still
 * reach the child views.
 */
package cn.com.garrolix.corelib.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不能滑动切换页面的ViewPager，只能通过setCurrentItem切换
 */
public class UnScrollableViewPager extends ViewPager {

	public UnScrollableViewPager(Context context) {
		super(context);
	}

	public UnScrollableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 不拦截触摸事件，子View照常接收
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * Returning false means the pager does not consume the touch, so ViewPager's drag handling
	 * never runs and the event goes back to the parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
