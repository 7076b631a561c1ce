/*
 * Shows a centered row of clickable page icons for up to three pages, keyed 0, 1 and 2, whose
 * resources and hints point to chat, voice call and screen share. addPage builds an indicator for
 * a key and stores it in pageMap, and update then inserts into the layout each stored indicator
 * whose tag is not yet a child. The current page number is kept apart from the map:
 * selectCurrentPage marks the matching indicator active, a click reports the tapped key to the
 * listener, and the number survives state saving through SavedState.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.CommunicationPagerListener;
import com.cellcom.cellapp.R;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.common.application.ClientCommonApplication;

public class ImagePageIndicator extends LinearLayout implements View.OnClickListener {

    /**
     * Current page.
     */
    private int mCurrentPage;
    /**
     * Listener.
     */
    private CommunicationPagerListener mListener;
    private Context context;
    /**
     * Sorted by key, so update and selectCurrentPage walk pages in order 0, 1, 2. It is
     * initialized before the constructor body runs, so the constructor's update and selection
     * calls run over an empty map and change nothing.
     */
    Map<Integer, CommunicationIndicator> pageMap = new TreeMap<Integer, CommunicationIndicator>();

    /**
     * Basic constructor.
     *
     * @param context {@link Context}.
     */
    public ImagePageIndicator(Context context) {
        super(context);
        this.context = context;
        setGravity(Gravity.CENTER);
        update();
        setCurrentPage(0);
        selectCurrentPage();
    }

    /**
     * Basic constructor.
     *
     * @param context {@link Context}.
     * @param attrs   {@link AttributeSet}.
     */
    public ImagePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setGravity(Gravity.CENTER);
        update();
    }

    /**
     * Update view with data.
     */
    private void update() {
        // Each key is looked up as a view tag, so a page already added is skipped and repeated
        // calls never duplicate children.
        for (int i : pageMap.keySet()) {
            if (findViewWithTag(i) == null) {
                // Key 0 is inserted at index 0, and key 1 at index 1 when more than one page is
                // stored; other keys are appended. Example: add page 2, then 0, then 1, and the
                // children become [2], then [0, 2], then [0, 1, 2].
                if (i == 0) {
                    addView(pageMap.get(i), 0);
                } else if ((pageMap.size() > 1) &&
                        (i == 1)) {
                    addView(pageMap.get(i), 1);
                } else {
                    addView(pageMap.get(i));
                }
            }
        }
    }

    public void addPage(int page) {
        // Keys other than 0, 1 and 2 leave this null, so nothing is stored, though update still
        // runs.
        CommunicationIndicator indicator = null;
        switch (page) {
            case 0: {
                indicator = new CommunicationIndicator(context, R.drawable.chat_view_page);
                indicator.setTag(0);
                indicator.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.accessibility_swipe_to_chat_hint));
                break;
            }
            case 1: {
                indicator = new CommunicationIndicator(context, R.drawable.audio_view_page);
                indicator.setTag(1);
                indicator.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.accessibility_swipe_to_voice_call_hint));
                break;
            }
            case 2: {
                indicator = new CommunicationIndicator(context, R.drawable.sharing_view_page);
                indicator.setTag(2);
                indicator.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.accessibility_swipe_to_screen_share_hint));
                break;
            }
        }
        // For a key already present, the freshly built indicator is dropped and the existing one
        // is kept.
        if ((indicator != null) && (!pageMap.containsKey(page))) {
            indicator.setOnClickListener(this);
            pageMap.put(page, indicator);
        }
        update();
    }
    
    public void removePage(int page) {
    	// Removes the indicator from both the map and the layout. The current page is left as is,
    	// so if it was this key, no remaining indicator becomes active.
    	CommunicationIndicator indicator = pageMap.remove(page);
    	if (indicator != null) {
    		removeView(indicator);
    	}
    }
    
    public boolean hasPage(int page) {
    	return pageMap.containsKey(page);
    }

    public void setCurrentPage(int page) {
        mCurrentPage = page;
        selectCurrentPage();
    }

    public void selectCurrentPage() {
        for (int i : pageMap.keySet()) {
            CommunicationIndicator temp = pageMap.get(i);
            if (temp != null) {
                // Only the indicator whose key equals mCurrentPage is set active; every other one
                // is set inactive.
                temp.setActive((i == mCurrentPage) ? true : false);
            }
        }
    }

    public void updateCallIndicator(boolean isVideo) {
        // Key 1 is the call page. The icon swap is posted to the UI thread, so callers may be on
        // another thread, but context must be an Activity for the cast.
        final CommunicationIndicator page = pageMap.get(1);
        if (page != null) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    page.setIcon(isVideo ? R.drawable.video_view_page : R.drawable.audio_view_page);
                }
            });
        }
    }

    public void updateChatMessageCount(int count) {
        // Unlike updateCallIndicator, this touches the view on the caller's thread. It does
        // nothing when no page with key 0 is stored.
        CommunicationIndicator page = pageMap.get(0);
        if (page != null) {
            page.setCount(count);
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof CommunicationIndicator) {
            CommunicationIndicator page = (CommunicationIndicator) v;
            // Tags are the boxed page keys set in addPage. The listener must be set before any
            // indicator can be clicked.
            mListener.switchPage((Integer) page.getTag());
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable savedState) {
        final SavedState ss = (SavedState) savedState;
        super.onRestoreInstanceState(ss.getSuperState());
        // Only the number is restored; the active highlight is reapplied on the next
        // setCurrentPage or selectCurrentPage call.
        mCurrentPage = ss.currentPage;
        update();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.currentPage = this.mCurrentPage;
        return ss;
    }

    public void setCommunicationPagerListener(CommunicationPagerListener listener) {
        this.mListener = listener;
    }

    static class SavedState extends BaseSavedState {
        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields must be read in the order writeToParcel writes them: superclass state first,
            // then currentPage.
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }

        /**
         * Android uses this creator to rebuild the state from a parcel through the private
         * constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
