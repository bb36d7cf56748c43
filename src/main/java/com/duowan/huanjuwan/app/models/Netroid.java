/*
 * Builds one process-wide HTTP stack and hands out its pieces: a request queue with a disk cache,
 * an image loader with an in-memory bitmap cache on top of that queue, and a file downloader on
 * the same queue. getInstance creates the object lazily under a lock, and the constructor runs
 * init with the application context, so every caller shares one queue. The two nested listeners
 * put a fetched bitmap into a view held only weakly. When the bitmap came over the network, they
 * also store it through OfflineDataManager for offline use.
 */
package com.duowan.huanjuwan.app.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.duowan.huanjuwan.app.HuanjuwanApplication;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.views.AsyncImageView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Network;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.cache.BitmapImageCache;
import com.duowan.mobile.netroid.cache.DiskCache;
import com.duowan.mobile.netroid.image.NetworkImageView;
import com.duowan.mobile.netroid.stack.HurlStack;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.duowan.mobile.netroid.toolbox.ImageLoader;

import java.lang.ref.WeakReference;

public class Netroid {
	private static final String HTTP_DISK_CACHE_DIR_NAME = "netroid";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes of on-disk HTTP cache.
     */
    private static final int HTTP_DISK_CACHE_SIZE = 100 * 1024 * 1024;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes for the in-memory bitmap cache used by the image loader.
     */
    private static final int HTTP_MEMORY_CACHE_SIZE = 4 * 1024 * 1024;
    private static final String USER_AGENT = "netroid.cn";

    private static Netroid mInstance = null;
    private static final Object lock = new Object();

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private FileDownloader mFileDownloader;

    /**
     * The null check and the creation run under one lock, so two threads calling at once cannot
     * build two queues.
     */
    public static Netroid getInstance() {
        synchronized (lock) {
            if (mInstance == null) {
            	mInstance = new Netroid();
            }
        }
        return mInstance;
    }

    private Netroid() {
        init(HuanjuwanApplication.getAppContext());
	}

    public void init(Context ctx) {
        Network network = new BasicNetwork(new HurlStack(USER_AGENT, null), "UTF-8");
        DiskCache diskCache = new DiskCache(Utils.getDiskCacheDir(ctx, HTTP_DISK_CACHE_DIR_NAME), HTTP_DISK_CACHE_SIZE);

        // The loader and the downloader are built over this same queue, so image loads, downloads
        // and plain requests share its network and disk cache. The queue is started only after all
        // three exist. Calling init again replaces all three with new objects.
        mRequestQueue = new RequestQueue(network, 10, diskCache);
        mImageLoader = new SelfImageLoader(mRequestQueue, new BitmapImageCache(HTTP_MEMORY_CACHE_SIZE), null, null);
        mFileDownloader = new FileDownloader(mRequestQueue, 1);
        mRequestQueue.start();
    }
    
    public void displayImage(final String url, final ImageView imageView){
    	// The listener sets the bitmap on the view; the zeros pass no default or error image
    	// resource, and 0 for width and height in the get call.
    	ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, 0, 0);
        mImageLoader.get(url, listener, 0, 0);
    }

    public void displayImage(final String url, final NetworkImageView imageView) {
        imageView.setImageUrl(url,mImageLoader);
    }

    public FileDownloader.DownloadController addFileDownload(String storeFilePath, String url, Listener<Void> listener) {
    	return mFileDownloader.add(storeFilePath, url, listener);
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public FileDownloader getFileDownloader() {
        return this.mFileDownloader;
    }
    
    public void addToRequestQueue(final Request request) {
    	mRequestQueue.add(request);
    }
    
    /**
     * Holds the view through a WeakReference, so a pending request does not keep a discarded view
     * in memory. If the view is gone, the bitmap is still saved.
     */
    public static class ImageViewListener extends Listener<Bitmap> {
    	private String urlString;
    	private WeakReference<ImageView> mImageViewRef;
    	private boolean isNetworking = false;

    	public ImageViewListener(String urlString, ImageView imageView) {
    		this.urlString = urlString;
    		mImageViewRef = new WeakReference<ImageView>(imageView);
    	}

		@Override
		public void onSuccess(Bitmap response) {
			ImageView imageView = mImageViewRef.get();
			if (imageView != null) {
				imageView.setImageBitmap(response);
			}
			// isNetworking is set only by onNetworking, so a bitmap served from cache is not
			// written again to the offline store.
			if (isNetworking) {
				OfflineDataManager.getInstance().saveImage(response, urlString);
			}
		}
		
		@Override
		public void onNetworking() {
			super.onNetworking();
			isNetworking = true;
		}
    }
    
    public static class AsyncImageViewListener extends Listener<Bitmap> {
    	private String urlString;
    	private WeakReference<AsyncImageView> mImageViewRef;
    	private boolean isNetworking = false;

    	public AsyncImageViewListener(String urlString, AsyncImageView imageView) {
    		this.urlString = urlString;
    		mImageViewRef = new WeakReference<AsyncImageView>(imageView);
    	}

		@Override
		public void onSuccess(Bitmap response) {
			AsyncImageView imageView = mImageViewRef.get();
			// A recycled view may now show another URL. Comparing its current URL with this
			// listener's keeps a late response from overwriting the newer image.
			if (imageView != null && imageView.getUrlString().equals(urlString)) {
				imageView.setImageBitmap(response);
			}
			if (isNetworking) {
				OfflineDataManager.getInstance().saveImage(response, urlString);
			}
		}
		
		@Override
		public void onNetworking() {
			super.onNetworking();
			isNetworking = true;
		}
    }

}
