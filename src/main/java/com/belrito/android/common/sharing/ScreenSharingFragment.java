/*
 * Shows a remote screen share inside a fragment and lets the user zoom and pan it. The root view's
 * layout listener records the available size, and setSurfacePosition fits the TextureView to the
 * current aspect ratio, centred, and marks the surface ready. showSharing makes the views visible
 * and, unless the chat already has an active share, starts a worker thread that waits for that
 * ready flag before starting the screen sharing session on the view. Touch, double-tap and pinch
 * events update the shared scale and dx/dy fields, which handlePosition clamps and
 * applyScaleAndTranslation writes to the view.
 */
package com.belrito.android.common.sharing;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrito.android.common.activity.fragment.BaseFragment;
import com.belrito.android.common.activity.fragment.CallFragment;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ScreenSharingInfo;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.utils.ChatMenuUtils;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ResUtils;

import org.belrito.common.application.ClientCommonApplication;

public class ScreenSharingFragment extends BaseFragment implements View.OnClickListener, ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = Log.getTagUI(ScreenSharingFragment.class);
    private static final double DEFAULT_RATIO = 1.2222222; // 11/9
    /**
     * Width-to-height ratio of the shared screen, starting at the default. Being static, the last
     * ratio from onRatioUpdated carries over to later instances of this fragment.
     */
    private static double sharingRatio = DEFAULT_RATIO;
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

    private ClientCommonApplication app;
    private View sharingLayout;
    private TextureView sahringView;
    /**
     * Written on the UI thread by setSurfacePosition and polled by the "SetSharing" worker thread,
     * so it must be volatile for the worker to see the change.
     */
    private volatile boolean isSharingSurfaceReady;
    /**
     * Size of the root view, or -1 until the first layout change; setSurfacePosition does nothing
     * while either is -1.
     */
    private int layoutHeight = -1;
    private int layoutWidth = -1;
    private Context context;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * MODE_DRAG is entered only on a touch down while zoomed, MODE_ZOOM on a second finger, and
     * MODE_NONE again on the final finger lift.
     */
    private int mode = MODE_NONE;
    private float scale = 1f;
    private float lastScaleFactor = 0f;
    private float startX = 0f;
    private float startY = 0f;
    private float dx = 0f;
    private float dy = 0f;
    /**
     * Offset at the end of the last clamped move, so a new drag continues from where the previous
     * one left the view.
     */
    private float prevDx = 0f;
    private float prevDy = 0f;
    private ChatBean currentChatBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[screen-sharing] onCreate");
        app = ClientCommonApplication.getInstance();
        // The application context is kept and later used to build the gesture detectors.
        context = this.getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
        // The options menu is only enabled on tablets, matching the check in onCreateOptionsMenu.
        if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_sharing_fragment, container, false);
        // Sizing waits for this listener, because the view has no measured size yet at this point.
        view.addOnLayoutChangeListener(onLayoutChangeListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "[screen-sharing] onViewCreated");
        sharingLayout = view.findViewById(R.id.screen_sharing);
        sahringView = (TextureView) view.findViewById(R.id.sharingView);
        sharingLayout.setVisibility(View.INVISIBLE);
        sahringView.setVisibility(View.INVISIBLE);
        sharingLayout.setOnClickListener(this);

        // Must run after sharingLayout is found, because it attaches the touch listener to that
        // view.
        initScaling();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.xmpp_chat_menu, menu);
            menu.findItem(R.id.action_call_voice).setIcon(ResUtils.generateReusableTintedDrawable(R.drawable.action_voice_regular, ResUtils.getToolbarIconTint()));
            menu.findItem(R.id.action_call_video).setIcon(ResUtils.generateReusableTintedDrawable(R.drawable.action_video_regular, ResUtils.getToolbarIconTint()));
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // currentChatBean stays null until showSharing has been called, so the menu can be
        // prepared before any chat is set.
        ChatMenuUtils.onPrepareOptionsMenu(menu, currentChatBean, true, context);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        ChatMenuUtils.handleCallItemSelected(item, currentChatBean, getActivity());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateToolbar() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(final View view) {
        // Taps on the sharing area toggle the call controls, through the parent's CallFragment
        // when there is one and otherwise through the parent itself.
        if (view == sharingLayout) {
            if (getParentFragment() instanceof CommunicationFragment) {
                CallFragment callFragment = ((CommunicationFragment) getParentFragment()).getCallFragment();
                if (callFragment != null) {
                    callFragment.updateCallControlVisibility();
                } else {
                    ((CommunicationFragment) getParentFragment()).updateCallControlVisibility();
                }
            }
        }
    }

    public void showSharing(final IUssCallbacksListener screenSharingListener, final ChatBean chatBean) {
        currentChatBean = chatBean;
        ScreenSharingInfo info = chatBean.getScreenSharingInfo();
        String url = info.getHost();
        int port = info.getPort();
        String room = info.getRoomId();
        String title = chatBean.getTitle();

        Log.d(TAG, "[screen-sharing] showSharing chat: " + title + " room: " + room);

        sharingLayout.setVisibility(View.VISIBLE);
        sahringView.setVisibility(View.VISIBLE);

        // Sizes the view now if the layout size is already known; otherwise the layout listener
        // does it later and sets the ready flag.
        setSurfacePosition();
        // When the chat already has an active share, only the views are shown and sized, and no
        // new session is started.
        if (chatBean.hasActiveSharing()) {
            return;
        }
        new Thread("SetSharing") {
            @Override
            public void run() {
                // Polls every 200 ms until setSurfacePosition has run at least once, so init
                // always receives a view with final layout params.
                while (!isSharingSurfaceReady) {
                    try {
                        sleep(200);
                    } catch (InterruptedException ignored) {
                    }
                }
                app.getUnifiedScreenSharing().init(sahringView, room);
                Log.d(TAG, "[screen-sharing] init textureView " + sahringView.hashCode());
                // The user string joins the own full JID and the device type, e.g.
                // "<jid>;androidphone".
                String user = generateUser();
                Log.d(TAG, "[screen-sharing] start " + url + " " + port + " " + title + " " + room);
                app.getUnifiedScreenSharing().start(url, port, user, room, screenSharingListener);
            }
        }.start();
    }

    private void initScaling() {
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Returning true here does not consume the touch: the touch listener below ignores
                // the detector's result.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles between unzoomed with no offset and a fixed 2x zoom; the new
                // scale detector discards any pinch state left from earlier gestures.
                if (scale > MIN_ZOOM) {
                    startX = 0f;
                    startY = 0f;
                    dx = 0f;
                    dy = 0f;
                    prevDx = 0f;
                    prevDy = 0f;
                    scale = MIN_ZOOM;
                } else {
                    scaleDetector = new ScaleGestureDetector(context, ScreenSharingFragment.this);
                    scale = 2.0f;
                }
                applyScaleAndTranslation();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                return false;
            }
        });
        sharingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // The gesture detector sees every event first so that double taps are found no
                // matter which mode the switch below picks.
                gestureDetector.onTouchEvent(motionEvent);

                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        if (scale > MIN_ZOOM) {
                            mode = MODE_DRAG;
                            // Start is stored minus the previous offset, so dx resumes from it:
                            // with prevDx 100 and a finger at 500, startX is 400, and moving to
                            // 550 gives dx 150.
                            startX = motionEvent.getX() - prevDx;
                            startY = motionEvent.getY() - prevDy;
                            Log.d(TAG, "[TESTING] prevDx " + prevDx);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (mode == MODE_DRAG) {
                            dx = motionEvent.getX() - startX;
                            dy = motionEvent.getY() - startY;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (mode == MODE_NONE) {
                            break;
                        }
                        mode = MODE_NONE;
                        // Returning here skips the scale detector and the clamping below for the
                        // final lift of a drag or zoom.
                        return true;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        if (mode == MODE_NONE) {
                            break;
                        }
                        // A lifted second finger ends the pinch handling for this event but leaves
                        // the mode unchanged.
                        return true;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        mode = MODE_ZOOM;
                        break;
                    }
                }

                //no need to request disallow on up since if scale is 1 (mode 0) everything will work fine
                scaleDetector.onTouchEvent(motionEvent);

                if (mode == MODE_ZOOM) {
                    // keep the parent from intercepting touches while zooming
                    sharingLayout.getParent().requestDisallowInterceptTouchEvent(true);
                    handlePosition();
                } else if (mode == MODE_DRAG) {
                    handlePosition();
                    // The parent may take over the gesture only when the view is pushed fully to
                    // its right limit with a positive offset; otherwise the drag stays with this
                    // view.
                    sharingLayout.getParent().requestDisallowInterceptTouchEvent(!isBorderX || !(dx > 0));
                    Log.d(TAG, "[TESTING] dx " + dx + " motioneventX " + motionEvent.getX() + " startX " + startX);
                }
                // Returning false when idle lets the view's own touch handling run, so the click
                // listener still fires at scale 1.
                return mode != MODE_NONE;
            }
        });
        // Run before layout, when the view width is 0 and the scale is 1, so both limits are 0 and
        // the offsets reset to 0.
        handlePosition();
    }

    /**
     * True when dx is exactly at the clamped maximum, meaning the left edge of the zoomed content
     * is on screen.
     */
    boolean isBorderX = false;
    private void handlePosition() {
        // With the scale pivot at the view centre, the zoomed content extends width*(scale-1)/2
        // past each side; for width 800 at scale 2 this is (800-400)/2*2 = 400, so dx stays within
        // ±400, and at scale 1 both limits are 0.
        float maxXTranslation = (float) (((sahringView.getWidth() - (sahringView.getWidth() / scale)) / 2) * scale);
        float maxYTranslation = (float) (((sahringView.getHeight() - (sahringView.getHeight() / scale)) / 2) * scale);
        dx = Math.min(Math.max(dx, -maxXTranslation), maxXTranslation);
        dy = Math.min(Math.max(dy, -maxYTranslation), maxYTranslation);

        isBorderX = dx == maxXTranslation;

        // The clamped values are stored so that the next drag starts from the position the view is
        // really drawn at.
        prevDx = dx;
        prevDy = dy;

        applyScaleAndTranslation();
    }

    private void applyScaleAndTranslation() {
        // Scale is applied around the view's pivot, which the translation limits in handlePosition
        // take as the centre.
        sahringView.setScaleX(scale);
        sahringView.setScaleY(scale);
        sahringView.setTranslationX(dx);
        sahringView.setTranslationY(dy);
    }

    private String generateUser() {
        StringBuilder user = new StringBuilder();
        user.append(app.getXmppManager().getOwnFullJid());
        user.append(";");
        // The device type suffix follows the app's tablet flag, not the screen size.
        if (app.isTablet()) {
            user.append("androidtablet");
        } else {
            user.append("androidphone");
        }
        return user.toString();
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    public void onRatioUpdated(double ratio) {
        // Only an actual change triggers a new layout pass.
        if (ratio != sharingRatio) {
            sharingRatio = ratio;
            setSurfacePosition();
        }
    }

    private void setSurfacePosition() {
        int viewHeight = layoutHeight;
        int viewWidth = layoutWidth;
        if ((viewHeight == -1) || (viewWidth == -1)) {
            return;
        }
        FrameLayout.LayoutParams remoteParams = new FrameLayout.LayoutParams(sahringView.getLayoutParams());
        // figure out if it needs to cap by width or height by comparing if the width needed by the
        // fixed height and remote size is larger than the view width;
        int possibleWidth = (int) (viewHeight * sharingRatio);
        // E.g. a 1000x600 area at ratio 11/9 needs 733 px of width, which fits, so the view is
        // 733x600; a 600x900 area would need 1100 px, so the view becomes 600 wide and 600/1.222 =
        // 490 high.
        boolean isPossibleWidthGreater = (possibleWidth > viewWidth);
        if (isPossibleWidthGreater) {
            remoteParams.width = viewWidth;
            remoteParams.height = (int) (viewWidth / sharingRatio);
        } else {
            remoteParams.width = (int) (viewHeight * sharingRatio);
            remoteParams.height = viewHeight;
        }
        remoteParams.gravity = Gravity.CENTER;
        sahringView.setLayoutParams(remoteParams);
        sharingLayout.requestLayout();
        // Only the first call matters to the waiting thread, but the flag is set again on every
        // resize.
        isSharingSurfaceReady = true;
    }

    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only real bound changes take new sizes, so repeated layouts with the same bounds
            // don't reset the view's params.
            final boolean hasChanged = (top != oldTop) || (right != oldRight) || (bottom != oldBottom) || (left != oldLeft);
            if (hasChanged) {
                Log.d(TAG, "[screen-sharing] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top " + top + " oldTop " + oldTop + " right " + right + " oldRight " + oldRight + " bottom " + bottom
                        + " oldBottom " + oldBottom);
                layoutHeight = view.getHeight();
                layoutWidth = view.getWidth();
                setSurfacePosition();
            }
        }
    };

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Returning true lets the detector go on to deliver onScale events for this pinch.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        // A factor whose sign differs from the last one is skipped and clears the stored factor,
        // so the next event is applied.
        if ((lastScaleFactor == 0) || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            scale *= scaleFactor;
            // Keeps zoom between 1x and 4x: scale 3.5 with factor 1.5 would be 5.25 and is cut to
            // 4.
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;
        } else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

    }
}
