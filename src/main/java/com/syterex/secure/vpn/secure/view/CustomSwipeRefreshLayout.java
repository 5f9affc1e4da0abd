package com.syterex.secure.vpn.secure.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syterex.secure.vpn.R;

/**
 * Swipe-to-refresh layout whose "can scroll up" check can target a chosen child view rather than
 * the direct child.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Child view id which can scroll up.
     */
    public int scrollableChildId;
    /**
     * The child view which can scroll up.
     */
    public View scrollableChildView;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSwipeRefreshLayout);
            scrollableChildId = a.getResourceId(R.styleable.CustomSwipeRefreshLayout_csrScrollableChild, 0);
            // Inflated children are not added yet, so onFinishInflate looks again. If neither finds
            // it, scrollableChildView stays null and the default check applies.
            // setScrollableChildView can set the child later.
            scrollableChildView = findViewById(scrollableChildId);
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (null == scrollableChildView) {
            scrollableChildView = findViewById(scrollableChildId);
        }
    }

    /**
     * Whether it is possible for the child view of this layout to
     * scroll up. Override this if the child view is a custom view.
     */
    @Override
    public boolean canChildScrollUp() {
        if (null == scrollableChildView) {
            return super.canChildScrollUp();
        } else if (scrollableChildView instanceof ListView) {
            ListView listView = (ListView) scrollableChildView;
            boolean result;
            // On API 19 and above, canScrollList is used. Older versions count the list as
            // scrolled if its first visible item is past position 0 or sits above the top padding.
            // An empty list counts as not scrolled.
            if (Build.VERSION.SDK_INT >= 19) {
                result = listView.canScrollList(-1);
            } else {
                result = listView.getChildCount() == 0 ? false : listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView.getListPaddingTop();
            }
            return result;
        } else {
            // A direction of -1 asks whether the view can scroll upward.
            return scrollableChildView.canScrollVertically(-1);
        }
    }

    public void setScrollableChildView(View view) {
        this.scrollableChildView = view;
    }

}
