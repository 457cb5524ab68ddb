package com.mivorio.dev421413.app523835;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The galleries' pager. On every page change, resetPageStates returns its pages to rest.
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ends a caption fade still under way on any page, so each page shows its final state.
     */
    public void resetPageStates() {
        for (int i = 0; i < getChildCount(); i++) {
            View captionPanel = getChildAt(i).findViewById(R.id.captionPanel);
            if (captionPanel != null) {
                captionPanel.clearAnimation();
            }
        }
    }
}
