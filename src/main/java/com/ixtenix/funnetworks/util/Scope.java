/*
 * Ties bitmaps and image views to a scope opened by enter() and released by exit(). BitmapIDScope
 * counts how often each drawable resource is loaded, decodes it once and recycles it when the
 * count drops to zero. ImageViewIDScope remembers every view given a bitmap. Each exit() posts a
 * task to the UI thread that releases everything under the scope's lock. enter() must run before
 * any load or setBitmap, since it creates the collections they use.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Scope {

	private static final String TAG = "com.ixtenix.funnetworks.util.Scope";

	public static class BitmapIDScope {

		/**
		 * Count of outstanding loads of one resource and its decoded bitmap.
		 */
		private class RefBitmap{
			private int refNo;
			private Bitmap bmp;
		}

		private Activity activity;
		private Map<Integer,RefBitmap> loadedBitmaps;
		private Set<Bitmap> manuallyLoadedBitmaps;

		public BitmapIDScope(Activity activity){
			this.activity = activity;
		}

		public synchronized Bitmap loadBitmap(Bitmap bmp){
			this.manuallyLoadedBitmaps.add(bmp);
			return bmp;
		}

		public synchronized void unloadBitmap(Bitmap bmp){
			bmp.recycle();
		}

		/**
		 * The count is read before it is incremented, so only the first load decodes; later loads
		 * share that bitmap. Two loads leave the count at 2.
		 */
		public synchronized Bitmap loadBitmap(int res){
			RefBitmap bmp = loadedBitmaps.get(res);
			if (bmp == null){
				bmp = new RefBitmap();
				loadedBitmaps.put(res, bmp);
			}
			if (bmp.refNo++ > 0){
				return bmp.bmp;
			}else{
				Bitmap b = BitmapFactory.decodeResource(activity.getResources(), res);
				bmp.bmp = b;
				return b;
			}
		}

		/**
		 * Returns true while references remain and false once none do; at zero the bitmap is
		 * recycled. With a count of 2 the first call returns true and the second recycles the
		 * bitmap and returns false. The entry stays in the map, so a later load decodes the bitmap
		 * again.
		 */
		public synchronized boolean unloadBitmap(int res){
			RefBitmap bmp = loadedBitmaps.get(res);
			if (bmp == null){
				return false;
			}else{
				if (bmp.refNo == 0) return false;
				bmp.refNo--;
				if (bmp.refNo == 0){
					if (bmp.bmp == null) return false;
					bmp.bmp.recycle();
					return false;
				}else{
					return true;
				}
			}
		}

		/**
		 * Replaces the collections, so a second enter() drops the tracking of everything loaded
		 * before it.
		 */
		public synchronized BitmapIDScope enter(){
			loadedBitmaps = new HashMap<Integer, RefBitmap>();
			manuallyLoadedBitmaps = new HashSet<Bitmap>();
			return this;
		}

		public synchronized void exit(){
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Under the scope's lock, so a load on another thread cannot change the maps
					// while they are walked.
					synchronized (BitmapIDScope.this) {
						for (int i : loadedBitmaps.keySet()) {
							// Repeats until the count reaches zero, which recycles every id's
							// bitmap however many loads are outstanding.
							while (unloadBitmap(i)) {
							}
						}
						loadedBitmaps.clear();
						for (Bitmap b : manuallyLoadedBitmaps) {
							unloadBitmap(b);
						}
						manuallyLoadedBitmaps.clear();
					}
				}

			});			
		}

	}

	/**
	 * Views passed to setBitmap are kept until exit(), which clears the image of each of them.
	 */
	public static class ImageViewIDScope {
		private Activity activity;
		private Set<ImageView> views;

		public ImageViewIDScope(Activity activity){
			this.activity = activity;
		}

		public synchronized ImageViewIDScope enter(){
			views = new HashSet<ImageView>();
			return this;
		}

		public synchronized void exit(){
			activity.runOnUiThread(new Runnable() {

				public void run() {
					synchronized (ImageViewIDScope.this) {
						for (ImageView iv : views) {
							iv.setImageDrawable(null);
						}
						views.clear();
					}
				}
			});
		}

		public synchronized ImageViewIDScope setBitmap(int view, Bitmap bmp){
			ImageView imageView = (ImageView)activity.findViewById(view);
			return setBitmap(imageView, bmp);
		}

		public synchronized ImageViewIDScope setBitmap(ImageView view, Bitmap bmp){
			view.setImageBitmap(bmp);
			views.add(view);
			return this;
		}

		public synchronized ImageViewIDScope setScaledBitmap(ImageView view, Bitmap bmp, float width, float height){
			// The float sizes are truncated, so 99.7 becomes 99 pixels; the scaled copy is created
			// with filtering.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, (int)width, (int)height, true);
			return setBitmap(view, scaledBitmap);
		}

		/**
		 * Clears the image but leaves the view in the set, so exit() clears it again.
		 */
		public synchronized ImageViewIDScope unsetBitmap(int view){
			ImageView imageView = (ImageView)activity.findViewById(view);
			imageView.setImageDrawable(null);
			return this;
		}
	}

}
