/*
 * Loads contact avatars into ImageViews in the background, backed by an in-memory bitmap cache. A
 * cached bitmap is shown at once; otherwise an initials placeholder is shown and a request is
 * pushed onto a shared stack. A single worker thread pops requests newest first and calls the
 * subclass's getBitmap. It caches non-null results and posts them to the main looper only if the
 * view's tag still equals the requested key. The worker ends once the stack is empty, and
 * queueImage starts a new one on demand.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.belrito.android.utils.Log;

import java.util.Iterator;
import java.util.Stack;

import org.belrito.common.application.ClientCommonApplication;

public abstract class AvatarManager {

    // Get max available VM memory, exceeding this amount will throw an
    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
    // int in its constructor.
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // Use 1/16th of the available memory for this memory cache.
    final int cacheSize = maxMemory / 16;

    private LruCache<String, Bitmap> imageMap = new LruCache<String, Bitmap>(cacheSize) {

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            return value.getHeight() * value.getWidth() * 4 / 1024;
        }

    };
    private ImageQueue imageQueue = new ImageQueue();
    private ImageQueueManager queueManager = new ImageQueueManager();
    /**
     * This first thread is only created here; queueImage starts it, and replaces it after it
     * terminates.
     */
    private Thread imageLoaderThread = new Thread(queueManager, "imageLoaderThread");

    /**
     * Called on the loader thread, not the UI thread. A null result is not cached and leaves the
     * placeholder in place.
     */
    protected abstract Bitmap getBitmap(String key);

    public void displayImage(String key, ImageView imageView, String initials) {
        displayImage(key, imageView, initials, false ,  false);
    }

    /*Function to display the large profile avatar*/
    public void displayProfileImage(String key, ImageView imageView, String initials) {
        displayImage(key, imageView, initials, true ,  false);
    }

    /*Function to display the avatar in the chat screen*/
    public void displayChatImage(String key, ImageView imageView, String initials) {
        displayImage(key, imageView, initials, false ,  true);
    }



    private void displayImage(String key, ImageView imageView, String initials ,boolean isProfile,boolean isSendChatScreen) {
        Log.d("Avatar", "Avatar search for key: " + key);
        // A cache hit is applied synchronously and nothing is queued.
        if (imageMap.get(key) != null) {
            imageView.setImageBitmap(imageMap.get(key));
        } else {
            queueImage(key, imageView);
            if (isProfile) {
                AvatarUtils.setDefaultProfileAvatar(imageView, initials);
              } else if(isSendChatScreen){
                 AvatarUtils.setDefaultChatAvatar(imageView,initials);}
            else {
                AvatarUtils.setDefaultAvatar(imageView, initials);
            }

        }
    }


    public void removeAvatar(String key) {
        imageMap.remove(key);
    }

    private void queueImage(String key, ImageView imageView) {
        // Drops any older pending request for the same view, so a recycled view loads only its
        // latest key.
        imageQueue.clean(imageView);
        ContactImage contactImage = new ContactImage(key, imageView);
        synchronized (imageQueue.contactImages) {
            imageQueue.contactImages.push(contactImage);
            imageQueue.contactImages.notifyAll();
        }
        // The worker exits when the stack drains, and a terminated Thread cannot be restarted, so
        // a fresh one is made at slightly lower priority.
        if (imageLoaderThread == null || imageLoaderThread.getState() == Thread.State.TERMINATED) {
            imageLoaderThread = new Thread(queueManager, "imageLoaderThread");
            imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        }
        // A running worker will pick up the pushed entry itself, so only a NEW thread needs
        // starting.
        if (imageLoaderThread.getState() == Thread.State.NEW) {
            imageLoaderThread.start();
        }
    }

    private class ImageQueueManager implements Runnable {

        @Override
        public void run() {
            Handler handler = new Handler(ClientCommonApplication.getInstance().getMainLooper());
            // The size is read outside the lock, so isEmpty is checked again under the lock before
            // popping, in case clean emptied the stack in between.
            while (imageQueue.contactImages.size() != 0) {
                ContactImage imageToLoad;
                synchronized (imageQueue.contactImages) {
                    if (imageQueue.contactImages.isEmpty()) {
                        break;
                    }
                    imageToLoad = imageQueue.contactImages.pop();
                }
                Bitmap bmp = getBitmap(imageToLoad.key);
                if (bmp != null) {
                    imageMap.put(imageToLoad.key, bmp);
                }
                Object tag = imageToLoad.badge.getTag();
                // Callers must set the view's tag to the key. If the view was reused for another
                // key, the result is skipped here but stays cached for later.
                if (tag != null && ((String) tag).equals(imageToLoad.key)) {
                    BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.badge);
                    // Views may only be touched on the UI thread, so the update is posted to the
                    // main looper.
                    handler.post(bmpDisplayer);

                }
            }
        }

    }

    private static class BitmapDisplayer implements Runnable {

        Bitmap bitmap;
        ImageView badge;

        public BitmapDisplayer(Bitmap bitmap, ImageView badge) {
            this.bitmap = bitmap;
            this.badge = badge;
        }

        public void run() {
            if (bitmap != null) {
                badge.setImageBitmap(bitmap);
            }
        }

    }

    private static class ImageQueue {

        /**
         * A Stack makes the newest request load first, which favours the views most recently
         * bound.
         */
        private Stack<ContactImage> contactImages = new Stack<ContactImage>();

        //removes all queued entries for this ImageView
        public void clean(ImageView imageView) {
            synchronized (contactImages) {
                Iterator<ContactImage> iterator = contactImages.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().badge == imageView) {
                        iterator.remove();
                    }
                }
            }
        }

    }

    private static class ContactImage {

        public String key;
        public ImageView badge;

        public ContactImage(String key, ImageView badge) {
            this.key = key;
            this.badge = badge;
        }

    }

}
