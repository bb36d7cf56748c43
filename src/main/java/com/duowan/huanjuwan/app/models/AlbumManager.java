package com.duowan.huanjuwan.app.models;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.duowan.huanjuwan.app.HuanjuwanApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's images from MediaStore, newest first. The id list and the path list come from the
 * same query, so position i of one belongs to position i of the other.
 */
public class AlbumManager {

	private static AlbumManager mInstance = null;

	private ContentResolver mResolver;
	private List<String> mImageIds = null;
	private List<String> mImagePaths = null;

	private AlbumManager() {
		mResolver = HuanjuwanApplication.getAppContext().getContentResolver();
	}

	public synchronized static AlbumManager getInstance() {
		if (mInstance == null) {
			mInstance = new AlbumManager();
		}
		return mInstance;
	}

	/**
	 * Queries MediaStore again and returns the paths; the id list is refreshed with them.
	 */
	public synchronized List<String> getAllImagePath() {
		loadImages();
		return mImagePaths;
	}

	public synchronized List<String> getAllImageIdList() {
		if (mImageIds == null) {
			loadImages();
		}
		return mImageIds;
	}

	private void loadImages() {
		List<String> ids = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor c = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String path = c.getString(1);
					if (path != null) {
						ids.add(String.valueOf(c.getLong(0)));
						paths.add(path);
					}
				}
			} finally {
				c.close();
			}
		}
		mImageIds = ids;
		mImagePaths = paths;
	}

	/**
	 * Loads the image's MediaStore thumbnail off the main thread. The view is tagged with the id,
	 * so a recycled view does not get a late thumbnail of another image.
	 */
	public void setThumbnailView(final ImageView imageView, final String imageId) {
		imageView.setTag(imageId);
		imageView.setImageBitmap(null);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return MediaStore.Images.Thumbnails.getThumbnail(mResolver, Long.parseLong(imageId),
						MediaStore.Images.Thumbnails.MINI_KIND, null);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (imageId.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
