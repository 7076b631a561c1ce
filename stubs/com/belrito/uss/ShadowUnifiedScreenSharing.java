/*
 * Stands in for the native engine: the screen-sharing client behind the natives of
 * UnifiedScreenSharing (the maker's native client of a sharing server, with its renderer, which
 * does not exist here and is not rebuilt). There is no sharing server and nothing is drawn: start
 * keeps the room the client joins (host, port and room) and, after it has returned, reports from
 * the client's own thread the connection states up to "share started" with the shared screen's
 * ratio; stop reports the room stopped, and stopAll and release stop every room. The hooks
 * presenterStops and closeRoom play the sharing server. Listed in
 * src/test/resources/robolectric.properties.
 */
package com.belrito.uss;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@Implements(UnifiedScreenSharing.class)
public class ShadowUnifiedScreenSharing {

    /** The ratio of the presenter's screen, width to height. */
    static final double SHARED_RATIO = 16.0 / 9.0;

    /** The client's own thread: every callback is raised from it, in order. */
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Screen sharing events");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The rooms joined and not stopped yet, by room id. */
    private static final Map<String, Room> ms_rooms = new ConcurrentHashMap<String, Room>();

    /** A room the client has joined: where the sharing server is, and who gets the callbacks. */
    public static final class Room {
        public final String host;
        public final int port;
        public final String id;
        final ShadowUnifiedScreenSharing client;
        final IUssCallbacksListener listener;

        Room(String host, int port, String id, ShadowUnifiedScreenSharing client, IUssCallbacksListener listener) {
            this.host = host;
            this.port = port;
            this.id = id;
            this.client = client;
            this.listener = listener;
        }
    }

    /** The room of that id that a client has joined and not stopped, or null. */
    public static Room room(String id) {
        return ms_rooms.get(id);
    }

    /** The sharing server: the presenter stops sharing his screen; the client stays in the room. */
    public static void presenterStops(String id) {
        final Room room = ms_rooms.get(id);
        if (room != null) {
            EVENTS.execute(new Runnable() {
                @Override
                public void run() {
                    room.listener.onStateChanged(UnifiedScreenSharing.USS_STATE_ShareStopped,
                            UnifiedScreenSharing.USS_STATUS_Code_No_Error, room.id);
                }
            });
        }
    }

    /** The sharing server closes the room with that status, e.g. USS_STATUS_RoomDurationExceeded. */
    public static void closeRoom(String id, final int status) {
        final Room room = ms_rooms.remove(id);
        if (room != null) {
            EVENTS.execute(new Runnable() {
                @Override
                public void run() {
                    room.listener.onStateChanged(UnifiedScreenSharing.USS_STATE_RoomClosed, status, room.id);
                }
            });
        }
    }

    @Implementation
    protected boolean start(String host, int port, String user, String roomId, final IUssCallbacksListener cb) {
        final Room room = new Room(host, port, roomId, this, cb);
        ms_rooms.put(roomId, room);
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                int ok = UnifiedScreenSharing.USS_STATUS_Code_No_Error;
                cb.onStateChanged(UnifiedScreenSharing.USS_STATE_Connecting, ok, room.id);
                cb.onStateChanged(UnifiedScreenSharing.USS_STATE_Connected, ok, room.id);
                cb.onStateChanged(UnifiedScreenSharing.USS_STATE_JoinRoomResult, ok, room.id);
                cb.onRatioUpdated(SHARED_RATIO, room.id);
                cb.onStateChanged(UnifiedScreenSharing.USS_STATE_ShareStarted, ok, room.id);
            }
        });
        return true;
    }

    @Implementation
    protected void stop(String roomId) {
        final Room room = ms_rooms.remove(roomId);
        if (room != null) {
            EVENTS.execute(new Runnable() {
                @Override
                public void run() {
                    room.listener.onStateChanged(UnifiedScreenSharing.USS_STATE_ShareStopped,
                            UnifiedScreenSharing.USS_STATUS_Code_No_Error, room.id);
                }
            });
        }
    }

    @Implementation
    protected void stopAll() {
        for (Room room : ms_rooms.values()) {
            if (room.client == this) {
                stop(room.id);
            }
        }
    }

    @Implementation
    protected void release() {
        stopAll();
    }
}
