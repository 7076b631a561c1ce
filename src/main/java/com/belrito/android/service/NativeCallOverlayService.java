/*
 * Shows callControlPanel as a floating, draggable window over other apps. Each start removes any
 * panel already attached, then adds callControlPanel as a non-focusable TYPE_PHONE window centred
 * on screen. The touch listener moves the window by changing params.x and params.y from raw screen
 * offsets. It turns a short, nearly stationary touch into performClick, whose handler brings
 * LauncherActivity forward and stops the service. onDestroy detaches the panel, so windowManager
 * and callControlPanel are shared between the start and teardown paths.
 */
package com.belrito.android.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.util.IntentUtils;

import org.belrito.common.application.ClientCommonApplication;

public class NativeCallOverlayService extends Service {

    private WindowManager windowManager;
    private RelativeLayout callControlPanel;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Removing the previous panel first stops repeated starts from stacking windows.
        if (callControlPanel != null) {
            windowManager.removeView(callControlPanel);
            callControlPanel = null;
        }

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // TYPE_PHONE windows draw above ordinary app windows and need the draw-over-other-apps
        // permission.
        int LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and TRANSLUCENT keeps the
        // panel's transparent areas see-through.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With CENTER gravity, params.x and params.y are offsets from the screen centre, so the
        // panel starts at 0,0.
        params.gravity = Gravity.CENTER;
        windowManager.addView(callControlPanel, params);

        callControlPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IntentUtils.createSingleTopActivityIntent(NativeCallOverlayService.this, LauncherActivity.class);
                ClientCommonApplication.getInstance().startActivity(intent);
                // stopSelf leads to onDestroy, which removes the panel.
                stopSelf();
            }
        });

        callControlPanel.setOnTouchListener(new View.OnTouchListener() {

            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private int finalTouchX;
            private int finalTouchY;
            private long touchStartTime = 0;
            private long touchEndTime = 0;
            // Largest finger travel on either axis, in raw pixels, that still counts as a tap.
            private int maxClickOffset = ViewConfiguration.getTouchSlop();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Window position and finger position are saved at touch start; MOVE and
                        // UP measure against them.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        touchStartTime = System.currentTimeMillis();
                        // Consuming DOWN is required to keep receiving MOVE and UP for this
                        // gesture.
                        return true;
                    case MotionEvent.ACTION_UP:
                        touchEndTime = System.currentTimeMillis();
                        // A click needs a release within the tap timeout; the finger travel compared
                        // here is measured in raw screen coordinates.
                        if (touchEndTime - touchStartTime <= ViewConfiguration.getTapTimeout() &&
                                (Math.abs(event.getRawX() - initialTouchX) <= maxClickOffset) &&
                                (Math.abs(event.getRawY() - initialTouchY) <= maxClickOffset))
                        {
                            // The listener consumes DOWN and UP, so the view's own click handling
                            // never sees them, and the click listener runs only through this call.
                            v.performClick();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // For example, with the window at x=0 and the finger down at rawX 500, a
                        // move to rawX 620 sets params.x to 0 + 120 = 120, so the panel follows
                        // the finger by the same distance.
                        finalTouchX = initialX + ((int) (event.getRawX() - initialTouchX));
                        params.x = finalTouchX;
                        finalTouchY = initialY + ((int) (event.getRawY() - initialTouchY));
                        params.y = finalTouchY;
                        windowManager.updateViewLayout(callControlPanel, params);
                        return true;
                }
                // Other actions, such as cancel, go to the view's default handling.
                return false;
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when a start removed the panel without adding a new one, or when it was already
        // detached.
        if (callControlPanel != null) {
            windowManager.removeView(callControlPanel);
            callControlPanel = null;
        }
    }
}
