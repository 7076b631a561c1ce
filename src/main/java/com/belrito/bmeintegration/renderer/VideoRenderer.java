/*
 * Wraps a native renderer handle with a fixed pool of two reusable I420Frame objects. init fills
 * the pool, marks every slot available and registers the callbacks and this owner with native
 * code. dispose releases each slot's native frame and pointer and then frees that registration.
 * getFrame claims the next free slot in round-robin order and marks its native frame as held;
 * renderFrameDone releases that native frame once, and releaseFrame returns the slot to the pool.
 */
package com.belrito.bmeintegration.renderer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "SameParameterValue", "WeakerAccess"})
public class VideoRenderer
{

	public interface Callbacks
	{
		void renderFrame(I420Frame frame);
	}

	public static class I420Frame
	{
		public int width;
		public int height;

		public int[] yuvStrides;
		public long nativeFramePointer;
		public int rotationDegree;
		public final boolean yuvFrame;
		public int textureId;
		/**
		 * Static, so every frame shares this one array.
		 */
		public static float[] samplingMatrix = new float[]{1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};

		public int frameID; // used in case we're using frame pool

		/**
		 * True when no native frame is held; only the caller whose compareAndSet turns it back to
		 * true releases the frame, so each claim is released at most once.
		 */
		AtomicBoolean isNativeFrameReleased;

		I420Frame(int width, int height, int rotationDegree, long nativeFramePointer)
		{
			this.width = width;
			this.height = height;
			this.yuvStrides = new int[3];
			this.yuvFrame = true;
			this.rotationDegree = rotationDegree;
			this.nativeFramePointer = nativeFramePointer;
			if (rotationDegree % 90 != 0)
			{
				throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotationDegree);
			}

			isNativeFrameReleased = new AtomicBoolean(true);
		}

		public int rotatedWidth()
		{
			// Example: a 640x480 frame at 90 or 270 degrees reports 480 wide and 640 tall, and at
			// 0 or 180 it stays 640x480.
			return rotationDegree % 180 == 0 ? width : height;
		}

		public int rotatedHeight()
		{
			return rotationDegree % 180 == 0 ? height : width;
		}

		@Override
		public String toString()
		{
			return width + "x" + height + ":" + yuvStrides[0] + ":" + yuvStrides[1] + ":" + yuvStrides[2];
		}
	}

	public static native Object initBufferWithIndex(long rendererObjectPtr, int frameId);

	public static native void nativeCopyPlane(int displayWidth, int displayHeight, int srcY, ByteBuffer src, int tmp, long nativeI420FramePointer, int planeIndex);

	public static void renderFrameDone(VideoRenderer.I420Frame frame)
	{
		// A zero pointer means there is no native frame, so nothing is released.
		if (frame.nativeFramePointer != 0 && frame.isNativeFrameReleased.compareAndSet(false, true))
		{
			releaseNativeFrame(frame.nativeFramePointer, frame.frameID);
		}
	}

	public void dispose()
	{
		// A zero handle means init never ran or dispose already ran, so repeated calls do nothing.
		if (m_handle != 0)
		{
			release();
			freeVideoRendererCallback(m_handle);
			m_handle = 0;
		}
	}

	public void init(Callbacks callbacks, long handle)
	{
		// Slots start with zero size and a zero pointer, and every slot is marked available; init
		// must run before any frame is taken.
		for (int i = 0; i < NUMBER_OF_FRAMES_TO_USE; i++)
		{
			frames[i] = new I420Frame(0, 0, 0, 0L);
			frames[i].frameID = i;
			isAvailableFrame[i] = new AtomicBoolean(true);

		}

		m_handle = handle;
		setVideoRendererCallback(m_handle, callbacks, this);

	}

	private void release()
	{

		for (int i = 0; i < NUMBER_OF_FRAMES_TO_USE; i++)
		{
			// A native frame still held in this slot is released first, then the slot's native
			// pointer is freed and the slot is cleared, so init must run again before reuse.
			if (frames[i].isNativeFrameReleased.compareAndSet(false, true /* newValue */))
			{
				releaseNativeFrame(frames[i].nativeFramePointer, frames[i].frameID);
			}
			releaseAllocatedNativePointer(frames[i].nativeFramePointer);
			frames[i] = null;
			isAvailableFrame[i].set(true);
		}
	}

	private I420Frame getFrame()
	{
		I420Frame result = null;

		for (int i = 0; i < NUMBER_OF_FRAMES_TO_USE; i++)
		{
			// Starts at the slot after the last one handed out and tries each slot once, returning
			// null when both are in use. Example: with currentFrameID 0 and slot 0 busy, it moves
			// to 1, claims slot 1 and wraps currentFrameID back to 0.
			if (isAvailableFrame[currentFrameID].compareAndSet(true /* expectedValue */, false /* newValue */))
			{
				result = frames[currentFrameID];
				result.isNativeFrameReleased.set(false); // not really released yet but we assume it will
				currentFrameID++;
				if (currentFrameID >= NUMBER_OF_FRAMES_TO_USE)
				{
					currentFrameID = 0;
				}

				break;
			}
			else
			{
				currentFrameID++;
				if (currentFrameID >= NUMBER_OF_FRAMES_TO_USE)
				{
					currentFrameID = 0;
				}
			}
		}

		return result;
	}

	private void releaseFrame(int frameID)
	{
		if (isAvailableFrame != null)
		{
			// Marks the slot free again without touching its native frame, which renderFrameDone
			// handles.
			isAvailableFrame[frameID].set(true);
		}
	}


	private static native void releaseNativeFrame(long nativeFramePointer, int frameID);

	private native void releaseAllocatedNativePointer(long nativeFramePointer);

	private native void freeVideoRendererCallback(long handle);

	private native void setVideoRendererCallback(long callbackInfoHandle, VideoRenderer.Callbacks callbackObject, Object owner);

	private static final int NUMBER_OF_FRAMES_TO_USE = 2; //! = Number of frame that are used by transceiver

	private long m_handle;
	private I420Frame[] frames = new I420Frame[NUMBER_OF_FRAMES_TO_USE];
	private AtomicBoolean[] isAvailableFrame = new AtomicBoolean[NUMBER_OF_FRAMES_TO_USE];
	private int currentFrameID = 0; // used to not have to check which is the first available frame ... we will use the next frame after the last released frame
}
