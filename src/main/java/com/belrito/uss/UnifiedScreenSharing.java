/*
 * Drives a native screen-sharing client that renders into an Android TextureView. The static block
 * loads the native libraries, and the constructor allocates the native instance. init binds the
 * view's surface to a room ID, either at once or when the surface becomes available, and start
 * joins with a listener for state callbacks. connect bundles init and start under one unique ID,
 * disconnect stops it, and release frees the native instance.
 */
package com.belrito.uss;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.belrito.android.utils.Log;

public class UnifiedScreenSharing
{

    public static final double DEFAULT_RATIO = 1.2222222;
    
    /** unique TAG to identify your logs in LogCat system*/
    private static String TAG = "com.belrito.UnifiedScreenSharing";

    public static final int USS_STATE_Offline      = 0;
    public static final int USS_STATE_Connected    = 1;
    public static final int USS_STATE_Connecting   = 2;
    public static final int USS_STATE_Disconnected = 3;
    public static final int USS_STATE_Disconnecting= 4;
    public static final int USS_STATE_JoinRoomResult = 5;
    public static final int USS_STATE_ShareStarted = 6;
    public static final int USS_STATE_SharePaused  = 7;
    public static final int USS_STATE_ShareStopped = 8;
    public static final int USS_STATE_RoomClosed   = 9;
    public static final int USS_STATE_ShareResumed = 10;
    
    
    /**
     * Sharer states use their own numbering, so 0 and 1 overlap USS_STATE_Offline and
     * USS_STATE_Connected; compare a value only against its own group.
     */
    public static final int USS_STATE_SharerStarted = 0;
    public static final int USS_STATE_SharerStoped  = 1;
    
    /**
     * Status codes fall in two ranges, 0 to 3 and 4000 to 4003.
     */
    public static final int USS_STATUS_Code_404_Not_Found_Error     = 1;
    public static final int USS_STATUS_Code_409_User_Already_Joined = 2;
    public static final int USS_STATUS_Code_503_Capacity_Exceeded   = 3;
    public static final int USS_STATUS_Code_No_Error                = 0;

    public static final int USS_STATUS_Participant_Dissmissed       = 4000;
    public static final int USS_STATUS_Room_Closing_Owner_Request   = 4001;
    public static final int USS_STATUS_RoomDurationExceeded         = 4002;
    public static final int USS_STATUS_InactiveForTooLong           = 4003;
    
    /**
     * Each version carries an explicit code that setSslMethodVersion passes to native, e.g. TLSv12
     * sends 5; getValueCode is used, not ordinal.
     */
    public static enum SslMethodVersion {
        SSLv2(0), SSLv23(1), SSLv3(2), TLSv1(3), TLSv11(4), TLSv12(5);
        private int value;

        private SslMethodVersion(int val) {
            this.value = val;
        }
        public int getValueCode() {return value;}        
    };
    
    private long m_handle;
    /**
     * The view from the latest init call; each call replaces it and installs a new surface
     * listener on it.
     */
    private TextureView view;
    /**
     * Applied each time a surface is attached; starts as Color.GRAY.
     */
    private int color = Color.GRAY;

    /**
     * Does nothing; the native libraries are loaded in the static initializer.
     */
    public static void initializeStaticDependencies() { };

    static
    {
        // Load failures are logged and swallowed so the class still initializes; any later native
        // call then fails with UnsatisfiedLinkError.
        try {
            Log.d(TAG, "Loading ussclient lib");
            System.loadLibrary("UCLoggerCore");
            System.loadLibrary("UCUtilsCore");
            System.loadLibrary("UCWebSocketsCore");
            System.loadLibrary("ussclient");
            Log.d(TAG, "All libs have been loaded");
        } catch(Throwable e)
        {
            Log.e(TAG, "Can not load native libs", e);
        }
    }
    
    public UnifiedScreenSharing()
    {
        initInstance();
    }

    /**
     * Allocate basic structure in memory
     */
    private native boolean initInstance();

    /**
     * Releases the native Unified Screen Sharing instance.
     */
    public native void release();

    /**
     * Use thi function to enable low level native library  protocol log
     * @param valueToSet
     */
    public native void enableLoggingCalback(boolean valueToSet);
    
    /**
     * Stops all rooms.
     */
    public native void stopAll();
    
    /**
     * After init instance, throw this function you able to connect to USS room
     * 
     * @param connectionURL
     * @param reconnectionFrequency
     * @param roomID
     * @param cb
     */
    public native boolean start(String     connectionURL,
                                int        reconnectionFrequency,
                                String     roomID,
                                String     uniqueID,
                                IUssCallbacksListener cb);
    
    /**
     * Stop this room identify by his ID.
     */
    public native void stop(String roomID);

    /**
     * Sets the background color used for the room.
     */
    private native void setBackgroundColorForRoom(int color, String roomID);
    
    /**
     * Attaches the rendering surface to the room.
     * @param view
     * @param roomID
     */
    private native void initSurface(Object view, String roomID);
    
    /**
     * <b> NOT FOR USE. </b>
     */
    private native void replaceSurface(Object surface, String uniqueID);

    /**
     * Adds a certificate.
     */
    public native boolean addCertificate(byte[] data);

    /**
     * Protocol selection function.
     * @param protocolIndex
     */
    public native void useProtocolVersion(int   protocolIndex);

    /**
     * Registers a callback that receives lib warnings and errors
     * @param listener
     */
    public native void registerUssLogingCallback(IUssLoggingCallbackListener listener);
    
    /**
     * Releases the rendering surface of the room
     */
    private native void destroySurface(String roomID);

    /**
     * Returns true only when the view already had a valid surface and it was attached now. False
     * means the surface is attached later from onSurfaceTextureAvailable, or not at all if it is
     * not valid.
     */
    public boolean init(final TextureView view, final String roomID)
    {
        this.view = view;
        boolean ret = false;
        // This replaces any earlier listener on the view, so its callbacks serve only the room ID
        // of the latest init.
        this.view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                    int height)
            {
            }
            
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface)
            {
            }
            
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
              if(surface != null) {
                Surface sur = new Surface(surface);
                if(sur.isValid())
                {
                    initSurface(sur, roomID);
                    // The color is applied after the surface is attached, so a change through
                    // setBackgroundColor takes effect only at the next attach.
                    setBackgroundColorForRoom(color, roomID); 
                }
              }
            }
            
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                // Releases the room's native surface; returning false tells TextureView not to
                // release the SurfaceTexture itself.
                destroySurface(roomID);
                return false;
            }
          });
        // Covers a surface created before the listener was set, for which
        // onSurfaceTextureAvailable does not fire again.
        SurfaceTexture remoteSurface = view.getSurfaceTexture();
        if (remoteSurface != null) {
            Surface sur = new Surface(remoteSurface);
            if (sur.isValid())
            {
                initSurface(sur, roomID);
                setBackgroundColorForRoom(color, roomID);
                ret = true;
            }
          }
        
        return ret;
    }
    
    /**
     * Same as init.
     */
    public boolean replace(final TextureView view, final String roomID)
    {        
        return init(view, roomID);
    }

    /**
     * Only stores the color; nothing is sent to native until a surface is next attached.
     */
    public void setBackgroundColor(int color)
    {  
        this.color = color;
    }
    
    public void setSslMethodVersion(SslMethodVersion value) {
        this.setUssSslMethodVersion(value.getValueCode());
    }
    private native void setUssSslMethodVersion(int   protocolIndex);

    public boolean connect(String    url,
                           TextureView view,
                           String    uniqueID,
                           IUssCallbacksListener callback)
    {
        // The unique ID also serves as the room key for the surface, and init's result is ignored.
        // The return value is start's, called with -1 and an empty room ID.
        init(view, uniqueID);
        return start(url, -1, "", uniqueID, callback);
    }
    
    public boolean disconnect(String    uniqueID)
    {
        // Returns true whatever stop did, since stop reports nothing back.
        stop(uniqueID);
        return true;
    }
}
