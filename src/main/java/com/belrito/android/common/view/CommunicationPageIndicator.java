/*
 * Adds two behaviours to the base indicator: it moves the active dot when its ViewPager settles on
 * a page, and it can hide itself on a timer. The timer is one Runnable posted to a Handler of the
 * creating thread. Every show, turning the timer off and detaching from the window each cancel it
 * first, so at most one hide is ever pending.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The page indicator of the communication view: an ImagePageIndicator that follows its
 * ViewPager and, when it has a hide timer, hides itself a few seconds after being shown.
 */
public class CommunicationPageIndicator extends ImagePageIndicator {

    /**
     * How long the indicator stays visible when it has a hide timer.
     */
    private static final long HIDE_DELAY_MS = 3000;

    private boolean hasHideTimer;

    private Handler handler = new Handler();

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public CommunicationPageIndicator(Context context) {
        super(context);
    }

    public CommunicationPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasHideTimer(boolean hasHideTimer) {
        this.hasHideTimer = hasHideTimer;
        if (!hasHideTimer) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    /**
     * Shows or hides the indicator. A shown indicator with a hide timer hides again after the
     * delay.
     */
    public void updateVisibility(boolean visible) {
        // Cancelling first restarts the delay, so repeated shows keep the indicator up for three
        // seconds after the last show.
        handler.removeCallbacks(hideRunnable);
        setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && hasHideTimer) {
            handler.postDelayed(hideRunnable, HIDE_DELAY_MS);
        }
    }

    /**
     * Keeps the active dot on the page the pager shows. The pager position is mapped to the page
     * slot (0 chat, 1 call, 2 sharing) through the slots present, in their order.
     */
    public void setViewPager(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int index = 0;
                // Absent slots take no pager position. With only chat and sharing present,
                // position 1 skips chat (index 0), then the missing call slot, and lands on
                // sharing, slot 2.
                for (int page = 0; page <= 2; page++) {
                    if (hasPage(page)) {
                        if (index == position) {
                            setCurrentPage(page);
                            return;
                        }
                        index++;
                    }
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending hide from running on a view that has left the window.
        handler.removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }
}
