/*
 * Subclasses decide for each message whether to hold it during a pause and how to process it.
 * handleMessage queues copies while paused, and resume drains that queue on the handler's thread
 * before new messages follow.
 */
package com.belrito.android.util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler that holds back messages while it is paused: storeMessage decides for each one whether
 * it waits for resume() or is processed at once.
 */
public abstract class PauseHandler extends Handler
{
    private final List<Message> queue = new ArrayList<Message>();
    private boolean paused;

    public final void pause()
    {
        paused = true;
    }

    /**
     * Processes the held messages in the order they came.
     */
    public final void resume()
    {
        paused = false;
        // Checking paused on each pass stops the drain if processMessage pauses the handler again;
        // the rest stays queued.
        while (!paused && !queue.isEmpty())
        {
            Message message = queue.remove(0);
            processMessage(message);
            message.recycle();
        }
    }

    /**
     * @return true to hold the message until resume, false to process it now
     */
    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg)
    {
        if (paused && storeMessage(msg))
        {
            // The looper recycles msg after handleMessage returns, so a copy is queued instead.
            Message copy = new Message();
            copy.copyFrom(msg);
            queue.add(copy);
        }
        else
        {
            processMessage(msg);
        }
    }
}
