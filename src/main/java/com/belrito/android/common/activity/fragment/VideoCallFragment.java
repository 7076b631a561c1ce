/*
 * Shows remote and local video inside one layout. The remote view is scaled to fit with bars on
 * two sides, and the local preview is a draggable view a quarter of the layout's size. A layout
 * change, an aspect-ratio callback or a rotation clears the readiness flags, restarts
 * WaitSurfacesThread and repositions the views on the UI thread. The thread checks every 200 ms
 * and passes both views to SipCallManager.setVideoViews once both are positioned. An orientation
 * listener turns the display rotation into degrees and asks the call manager to rotate the camera
 * when the angle changes.
 */
package com.belrito.android.common.activity.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.Log;

import org.belrito.android.calling.R;

public class VideoCallFragment extends BaseFragment implements View.OnClickListener, VideoViewsAspectRatioListener
{
	protected static final String TAG = Log.getTagUI(VideoCallFragment.class);

	/**
	 * This ratio is used until a callback reports the real one. The two ratio fields are static,
	 * so the last reported values are shared by every instance and outlive a single fragment.
	 */
	private static final double DEFAULT_RATIO = 1.2222222;
	private static double remoteRatio = DEFAULT_RATIO;
	private static double localRatio = DEFAULT_RATIO;
    private SipCallManager sipCallManager;
    private TextView label_video_call_hold_status;
    private ImageView video_mute_light;
    private OrientationEventListener mOrientationListener;
    /**
     * Holds the last angle that rotateCamera accepted; -1 makes sure the first real angle counts
     * as a change.
     */
    private int mRotateAngle = -1;
    
    private RelativeLayout videoViews;
    private RelativeLayout remoteView;
    private RelativeLayout localView;
    
    /**
     * These are volatile because the UI thread writes them and WaitSurfacesThread reads them in
     * its loop.
     */
    private volatile boolean isLocalViewReady;
    private volatile boolean isRemoteViewReady;
    
    /**
     * -1 means the layout has not been measured yet, and both positioning methods return early
     * until the layout listener fills these in.
     */
    private int layoutWidth = -1;
    private int layoutHeight = -1;
    
    private LocalSurfaceTouchListener localSurfaceTouchListener;
    
    private WaitSurfacesThread waitForViewsThread;
    
	private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener()
    {
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			// Only a real change of bounds records the new size and repositions both views, so
			// repeated layout passes with the same bounds cost nothing.
			if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft)
			{
				Log.d(TAG, "[surfaces] onLayoutChangeListener left " + left + " oldLeft " + oldLeft
						+ " top " + top +" oldTop " + oldTop
						+ " right " + right + " oldRight " + oldRight
						+ " bottom " + bottom + " oldBottom " + oldBottom);
				layoutWidth = v.getWidth();
				layoutHeight = v.getHeight();
				setSurfacesPositions();
			}
		}
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "[surfaces] onCreate");
        sipCallManager = CallController.getInstance().getSipCallManager();
        
        mOrientationListener = new OrientationEventListener(getActivity())
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
            	if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN)
            	{
            		// rotateCameraIfChanged returns false only when there is no activity, the
            		// fragment is detached or there is no view; the listener then turns itself
            		// off.
            		if(!rotateCameraIfChanged())
            		{
            			this.disable();
            		}
            	}
            }
        };
        // The listener starts off and is turned on in onViewCreated, once the views it repositions
        // exist.
        mOrientationListener.disable();
        
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.call_fragment_video, container, false);
        // This listener is the only place where layoutWidth and layoutHeight get set.
        view.addOnLayoutChangeListener(onLayoutChangeListener);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "[surfaces] onViewCreated");
        video_mute_light = (ImageView) view.findViewById(R.id.video_mute_light);
        Call currentCall = sipCallManager.getCurrentCall();
        if(currentCall != null)
        {
        	video_mute_light.setVisibility(currentCall.isMuted() ? View.VISIBLE : View.INVISIBLE);
        }

        label_video_call_hold_status = (TextView) view.findViewById(R.id.label_video_call_hold_status);
        label_video_call_hold_status.setBackgroundColor(CallController.getInstance().getColorProvider().getSecondaryBackground(label_video_call_hold_status.getContext()));
        videoViews = (RelativeLayout) view.findViewById(R.id.videoViews);
        remoteView = (RelativeLayout) view.findViewById(R.id.remoteVideoView);
        localView = (RelativeLayout) view.findViewById(R.id.localVideoView);
        
        localSurfaceTouchListener = new LocalSurfaceTouchListener();
        localView.setOnTouchListener(localSurfaceTouchListener);
        // All video views start hidden. The positioning methods skip invisible views, so nothing
        // is sized until showVideo or a ratio callback makes them visible.
        videoViews.setVisibility(View.INVISIBLE);
        localView.setVisibility(View.INVISIBLE);
        remoteView.setVisibility(View.INVISIBLE);
        
        // Registers this fragment to receive the aspect-ratio callbacks handled below.
        sipCallManager.setWebRtcMediaListener(this);
        
        videoViews.setOnClickListener(this);
        
        if(mOrientationListener != null)
        {
        	mOrientationListener.enable();
        }
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// The thread restarts on every resume. If both flags are already true from an earlier
    	// layout, it passes the views on right away.
    	startWaitForViewsThread();
    }
    
    private void startWaitForViewsThread()
    {
    	if(waitForViewsThread != null)
    	{
    		// stopThread only sets a flag. The old thread returns at its next check, which comes
    		// within about 200 ms, and it skips the hand-off once the flag is set.
    		waitForViewsThread.stopThread();
    	}
		waitForViewsThread = new WaitSurfacesThread();
		waitForViewsThread.start();
    }
    
    @Override
    public void onPause()
    {
    	// The wait thread stops before super.onPause, so no hand-off is started for a paused
    	// fragment.
    	stopWaitForViewsThread();
    	super.onPause();
    }
    
    private void stopWaitForViewsThread()
    {
    	if(waitForViewsThread != null)
    	{
    		waitForViewsThread.stopThread();
    		waitForViewsThread = null;
    	}
    }
    
    @Override
    public void onHiddenChanged(boolean hidden)
    {
    	// Only the local preview follows the hidden state; the remote view keeps its visibility.
    	if (hidden)
    	{
    		localView.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		localView.setVisibility(View.VISIBLE);
    	}
    	super.onHiddenChanged(hidden);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	Log.d(TAG, "[surfaces] onConfigurationChanged ");
    	super.onConfigurationChanged(newConfig);
    	rotateCameraIfChanged();
    }
    
	@Override
    public void onDestroyView()
    {
        // The listener is set to null here. onViewCreated checks for null, so a view built again
        // without a new onCreate has no orientation tracking.
        if (mOrientationListener != null)
        {
        	mOrientationListener.disable();
        	mOrientationListener = null;
        }
        
        final View view = getView();
        if(view != null)
        {
        	view.removeOnLayoutChangeListener(onLayoutChangeListener);
        }

        if(localView != null)
        {
        	localView.setOnTouchListener(null);
        	localSurfaceTouchListener = null;
        }
        
        if(videoViews != null)
        {
        	videoViews.setOnClickListener(null);
        }
        
        // Stops the call manager from sending aspect-ratio callbacks to a fragment whose views are
        // gone.
        sipCallManager.removeWebRtcMediaListener();
        
        super.onDestroyView();
    }

	@Override
	public void onClick(View v)
	{
	    if(v == localView)
	    {
	        return;
	    }

        // Any other tap on the video area asks a parent CallFragment, if there is one, to toggle
        // the call controls.
        Fragment parentFragment = getParentFragment();

        if (parentFragment != null && parentFragment instanceof CallFragment)
        {
            ((CallFragment) parentFragment).updateCallControlVisibility();
        }
	}
	
	public void showVideo()
	{
		Log.d(TAG, "[surfaces] showVideo");
		// All three views must be VISIBLE before setSurfacesPositions runs, because the
		// positioning methods skip hidden views.
		videoViews.setVisibility(View.VISIBLE);
		remoteView.setVisibility(View.VISIBLE);
		localView.setVisibility(View.VISIBLE);
    	setSurfacesPositions();
	}
	
    public void setMuted(boolean isMuted)
    {
        video_mute_light.setVisibility(isMuted ? View.VISIBLE : View.INVISIBLE);
    }
	
	public void setOnHold(final boolean enabledFlag, final boolean selectedFlag)
	{
		// The flag pairs lead to these results. Not enabled but selected shows the remote-hold
		// text, but only when the current call is held remotely. Enabled and selected shows the
		// local on-hold text. Enabled and not selected hides the label. Neither flag leaves the
		// label as it is.
		if (!enabledFlag && selectedFlag)
		{
		    Call currentCall = sipCallManager.getCurrentCall();

		    if (currentCall != null)
		    {
		        if (currentCall.isRemoteHold())
		        {
		            label_video_call_hold_status.setVisibility(View.VISIBLE);
		            label_video_call_hold_status.setText(R.string.btn_call_held_remote_value);
		        }
		        else
		        {
		            label_video_call_hold_status.setVisibility(View.GONE);
		            label_video_call_hold_status.setText("");
		        }
		    }
		}
		else if (enabledFlag && selectedFlag)
		{
		    label_video_call_hold_status.setVisibility(View.VISIBLE);
		    label_video_call_hold_status.setText(R.string.onhold_uppercase);
		}
		else if (enabledFlag && !selectedFlag)
		{
		    label_video_call_hold_status.setVisibility(View.GONE);
		    label_video_call_hold_status.setText("");
		}
	}
    
    @Override
    public void setLocalVideoViewAspectRatio(final float ratio)
    {
    	// The float ratio is widened to double before it is compared with the stored value. The
    	// work is skipped only when the ratio is unchanged and the view is already positioned.
    	if(localRatio != ratio || !isLocalViewReady)
    	{
        	runOnUiThreadIfAttached(new Runnable()
        	{
        		@Override
        		public void run()
        		{
        			Log.d(TAG, "[surfaces] setLocalSurfaceAspectRatio " + ratio);
        			localView.setVisibility(View.VISIBLE);
        			localRatio = ratio;
        			// The flag is cleared before the thread restarts, so the new thread waits for
        			// the position computed next.
        			isLocalViewReady = false;
        			startWaitForViewsThread();
        			setLocalSurfacePosition(ratio);
        		}
        	});
    	}
    }
    
    @Override
    public void setRemoteVideoViewAspectRatio(final float ratio)
    {
    	if(remoteRatio != ratio || !isRemoteViewReady)
    	{
        	runOnUiThreadIfAttached(new Runnable()
        	{
        		@Override
        		public void run()
        		{
        			Log.d(TAG, "[surfaces] setRemoteSurfaceAspectRatio " + ratio);
        			remoteView.setVisibility(View.VISIBLE);
        			remoteRatio = ratio;
        			isRemoteViewReady = false;
        			startWaitForViewsThread();
        			setRemoteSurfacePosition(ratio);
        		}
        	});
    	}
    }
    
    /**
     * Clears both flags, restarts the wait thread and places both views using the stored ratios.
     * All of this runs on the UI thread, and only if the fragment is attached.
     */
    private void setSurfacesPositions()
    {
    	runOnUiThreadIfAttached(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			startWaitForViewsThread();
    			isRemoteViewReady = false;
    			isLocalViewReady = false;
    			setRemoteSurfacePosition(remoteRatio);
    			setLocalSurfacePosition(localRatio);
    		}
    	});
    }
    
    
    private void setRemoteSurfacePosition(double ratio)
    {
    	View view = getView();
    	
    	if(view == null)
    	{
    		return;
    	}
    	
    	// A hidden remote view is not positioned, so isRemoteViewReady stays false and the wait
    	// thread keeps waiting.
    	if(remoteView.getVisibility() == View.VISIBLE)
    	{
    		int viewHeight = layoutHeight;
    		int viewWidth = layoutWidth;
    		
        	Log.d(TAG, "[surfaces] viewHeight: " + viewHeight + " viewWidth: " + viewWidth);
        	
        	if(viewHeight == -1 || viewWidth == -1)
        	{
        		return;
        	}
        	
        	ViewGroup.LayoutParams remoteParams = remoteView.getLayoutParams();

        	Log.d(TAG, "[surfaces] setRemoteSurfacePosition LayoutParams before width: " + remoteParams.width + " height: " + remoteParams.height);
        	
        	// For a 1000x600 layout at ratio 1.5, the width fits (900 ≤ 1000): 900x600 at x=50. At
        	// ratio 2.0 it would be 1200 > 1000, so the result is 1000x500 at y=50.
        	int possibleWidth = (int) (viewHeight * ratio);
        	
        	if(possibleWidth > viewWidth) // two stripes (top & bottom)
        	{
        		remoteParams.width = viewWidth;
        		remoteParams.height = (int) (viewWidth / ratio);
        		remoteView.setLayoutParams(remoteParams);
        		
        		remoteView.setX(0);
        		remoteView.setY((viewHeight - remoteParams.height) / 2);
        	}
        	else // two stripes (left & right)
        	{
        		remoteParams.width = (int) (viewHeight * ratio);
        		remoteParams.height = viewHeight;
        		remoteView.setLayoutParams(remoteParams);
        		
        		remoteView.setX((viewWidth - remoteParams.width) / 2);
        		remoteView.setY(0);
        	}
        	
        	videoViews.requestLayout();
        	isRemoteViewReady = true;
        	Log.d(TAG, "[surfaces] setRemoteSurfaceReady true");
    	}
    }
    
    private void setLocalSurfacePosition(double ratio)
    {
    	View view = getView();
    	
    	if(view == null)
    	{
    		return;
    	}
    	
    	if(localView.getVisibility() == View.VISIBLE)
    	{
    		int viewHeight = layoutHeight;
    		int viewWidth = layoutWidth;
    		
        	boolean isLandscape;
        	// The layout counts as portrait only when it is taller than it is wide; a square
        	// layout counts as landscape.
        	if(viewHeight == -1 || viewWidth == -1)
        	{
        		return;
        	}
        	else if(viewHeight > viewWidth)
        	{
        		isLandscape = false;
        	}
        	else
        	{
        		isLandscape = true;
        	}
        	
        	ViewGroup.LayoutParams localParams = localView.getLayoutParams();
        	
        	// Landscape uses a quarter of the height: 1000x600 at ratio 1.5 gives 225x150.
        	// Portrait uses a quarter of the width: 600x1000 at ratio 0.75 gives 150x200.
        	if(isLandscape)
        	{
        		localParams.height = viewHeight / 4;
        		localParams.width = (int)(localParams.height * ratio);
        		localView.setLayoutParams(localParams);
        	}
        	else
        	{
        		localParams.width = viewWidth / 4;
        		localParams.height = (int)(localParams.width / ratio);
        		localView.setLayoutParams(localParams);
        	}
        	
        	Log.d(TAG, "[surfaces] setLocalSurfacePosition width: " + localParams.width + " height: " + localParams.height + " isLandscape " + isLandscape);

        	// The preview may move horizontally from a medium offset to the right edge, and
        	// vertically from the top to just above the video-control strip.
        	int minLocalX = (int)SipUtils.translateDimensionToPixels(CallController.getInstance().getContext(), R.dimen.viewOffsetMedium);
        	int maxLocalX = (int) (viewWidth - localParams.width);
        	int minLocalY = 0;
        	int maxLocalY = (int) (viewHeight - localParams.height - SipUtils.translateDimensionToPixels(CallController.getInstance().getContext(), R.dimen.video_control_height));
        	
        	// Limits are refreshed every time the preview is sized, so dragging always uses the
        	// current layout size.
        	localSurfaceTouchListener.setBorders(minLocalX, maxLocalX, minLocalY, maxLocalY);
        	
        	// A preview the user dragged keeps its place and is only pulled back inside the new
        	// maximums. Otherwise it snaps to the bottom-left corner at minLocalX and maxLocalY.
        	if(localSurfaceTouchListener.isLocalMoved())
        	{
        		float x = localView.getX();
        		float y = localView.getY();
        		if(x > maxLocalX)
        		{
        			localView.setX(maxLocalX);
        		}
        		if(y > maxLocalY)
        		{
        			localView.setY(maxLocalY);
        		}
        	}
        	else
        	{
        		localView.setX(minLocalX);
        		localView.setY(maxLocalY);
        	}

        	videoViews.requestLayout();
        	isLocalViewReady = true;
        	Log.d(TAG, "[surfaces] setLocalSurfaceReady true");
    	}
    }
    
    
    private boolean rotateCameraOnOrientationChange(int rotation)
    {
        Log.d(TAG, "[surfaces] rotateCameraOnOrientationChange " +  rotation);

        // The surfaces are repositioned before the camera is rotated, whatever the camera call
        // returns.
        setSurfacesPositions();
        
        boolean result = false;
        try
        {
            result = sipCallManager.rotateCamera(rotation);
        }
        catch (Exception ex)
        {
            // A failure is logged and returns false, so mRotateAngle stays the same and the next
            // orientation event tries again.
            Log.e(Log.getTagClient(getClass()), "", ex);
        }
    	
    	return result;
    }
    
    private boolean rotateCameraIfChanged()
    {
        Activity activity = getActivity();

        if (activity == null || isDetached() || getView() == null)
        {
        	return false;
        }

        int angle = activity.getWindowManager().getDefaultDisplay().getRotation();

        // Surface rotation constants become degrees; any other value is left as it is.
        switch (angle)
        {
            case Surface.ROTATION_0:
                angle = 0;
                break;
            case Surface.ROTATION_90:
                angle = 90;
                break;
            case Surface.ROTATION_180:
                angle = 180;
                break;
            case Surface.ROTATION_270:
                angle = 270;
                break;
        }

        boolean isLandscape = CallController.getInstance().isDefaultOrientationLandscape();

        // Devices that are landscape by default get 90 degrees added, wrapping around: 270 becomes
        // 360, which becomes 0.
        if(isLandscape)
        {
        	Log.d(TAG, "[surfaces] Device is landscape by default");
        	angle += 90;
        	if(angle >= 360)
        	{
        		angle -= 360;
        	}
        }

        if(angle != mRotateAngle)
        {
        	if(rotateCameraOnOrientationChange(angle))
        	{
        		mRotateAngle = angle;
        	}
        }
        
        // This returns true even when the camera did not rotate, so the orientation listener stays
        // on.
        return true;
    }
    
    /**
     * Drags the local preview using raw screen coordinates, and keeps it inside limits that
     * setLocalSurfacePosition sets.
     */
    private class LocalSurfaceTouchListener implements View.OnTouchListener
    {
    	private boolean isLocalMoved;
    	
        private float lastTouchX;
        private float lastTouchY;
        private int activePointerId = -1;
        
        private int minLocalX;
        private int maxLocalX;
        private int minLocalY;
        private int maxLocalY;
    	
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
		    final int action = MotionEventCompat.getActionMasked(ev);
		    switch (action)
		    {
			    case MotionEvent.ACTION_DOWN:
			    {
			            lastTouchX = ev.getRawX();
			            lastTouchY = ev.getRawY();
			            activePointerId = MotionEventCompat.getPointerId(ev, 0);
			            break;
			    }
				    
			    case MotionEvent.ACTION_MOVE:
			    {
		            // Stops the parent from taking over the gesture while the preview is being
		            // dragged.
		            v.getParent().requestDisallowInterceptTouchEvent(true);
		            isLocalMoved = true;
			        
		            final float x = ev.getRawX();
			        final float y = ev.getRawY();
	
					final float dx = x - lastTouchX;
					final float dy = y - lastTouchY;
					
				    final float newX = v.getX() + dx;
				    final float newY = v.getY() + dy;
				    
				    // Each axis moves only when its new position stays strictly inside the limits.
				    // Otherwise that axis stays put for this event, so the preview can stop short
				    // of an edge by up to one step.
				    if(newX > minLocalX && newX < maxLocalX)
				    {
				    	v.setX(v.getX() + dx);
				    }
				    
				    if(newY > minLocalY && newY < maxLocalY)
				    {
			    		v.setY(v.getY() + dy);
			    	}
				            
					v.invalidate();
	
					lastTouchX = x;
					lastTouchY = y;
					break;
			    }
				            
			    // isLocalMoved stays true after a normal release, so later repositioning keeps the
			    // dragged place. A cancel clears it instead, so the next layout snaps the preview
			    // back to its corner.
			    case MotionEvent.ACTION_UP: 
			    {
	                    v.getParent().requestDisallowInterceptTouchEvent(false);
	                    activePointerId = -1;
	                    break;
			    }
			    case MotionEvent.ACTION_CANCEL:
			    {
	                    v.getParent().requestDisallowInterceptTouchEvent(false);
	                    isLocalMoved = false;
	                    activePointerId = -1;
	                    break;
			    }
				            
			    case MotionEvent.ACTION_POINTER_UP:
			    {
			            final int pointerIndex = MotionEventCompat.getActionIndex(ev);
			            final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
	
			            // When the tracked pointer lifts, the other pointer takes over tracking,
			            // and the last position is reset from the event's raw coordinates.
			            if (pointerId == activePointerId)
			            {
			                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			                
			                lastTouchX = ev.getRawX();
			                lastTouchY = ev.getRawY();
			                
			                activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
			            }
			            break;
			    }
		    }       
		    // Every event is consumed, so touches on the preview never reach the video area's
		    // click listener.
		    return true;
		}
		
		public boolean isLocalMoved()
		{
			return isLocalMoved;
		}
		
		public void setBorders(int minLocalX, int maxLocalX, int minLocalY, int maxLocalY)
		{
			this.minLocalX = minLocalX;
			this.maxLocalX = maxLocalX;
			this.minLocalY = minLocalY;
			this.maxLocalY = maxLocalY;
		}
    	
    }
	
	private class WaitSurfacesThread extends Thread
	{
		private boolean stop;
		
		public WaitSurfacesThread()
		{
			super("WaitSurfacesThread");
		}
		
		@Override
		public void run()
		{
			// This loop runs on the background thread and checks both readiness flags every 200
			// ms.
			while (!isLocalViewReady || !isRemoteViewReady)
			{
				if (stop)
				{
					return;
				}
				try
				{
					sleep(200);
				}
				catch (InterruptedException e)
				{
				}
			}

			// Rechecking stop here keeps a stopped thread from handing over views after both flags
			// turn true.
			if (!stop)
			{
				// setVideoViews is called from this background thread, not from the UI thread.
				sipCallManager.setVideoViews(localView, remoteView);
			}
		}
		
		public void stopThread()
		{
			stop = true;
		}
	}

	@Override
	protected View getFocusPool()
	{
		return null;
	}
	
	@Override
    public void updateToolbar()
    {
        // The options menu is redrawn only while the fragment is attached to an activity.
        if (getActivity() != null)
        {
            getActivity().supportInvalidateOptionsMenu();
        }
    }
	
}
