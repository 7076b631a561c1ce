/*
 * Checks that a paused handler holds the messages its storeMessage accepts, handles refused ones
 * at once, and replays the held ones in order on resume.
 */
package com.belrito.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PauseHandlerTest {

    private static final int UPDATE_CALLS = 1;

    private final List<Integer> processed = new ArrayList<Integer>();

    private final PauseHandler handler = new PauseHandler() {
        @Override
        protected boolean storeMessage(Message message) {
            return message.what != UPDATE_CALLS;
        }

        @Override
        protected void processMessage(Message message) {
            // Encodes what and arg1 as one number, so (3, 2) is recorded as 32 and the order of
            // handling can be compared in a single list.
            processed.add(message.what * 10 + message.arg1);
        }
    };

    @Test
    public void pausedMessagesWaitForResumeUnlessNotStored() {
        handler.pause();
        handler.obtainMessage(2, 1, 0).sendToTarget();
        handler.obtainMessage(UPDATE_CALLS, 0, 0).sendToTarget();
        handler.obtainMessage(3, 2, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(10), processed);

        // No looper idle is needed here, because the held messages are already handled when resume
        // returns.
        handler.resume();
        assertEquals(List.of(10, 21, 32), processed);

        handler.obtainMessage(4, 0, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(10, 21, 32, 40), processed);
    }
}
