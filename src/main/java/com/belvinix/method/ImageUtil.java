/*
 * Loads images asynchronously into ImageViews through one shared Universal Image Loader instance
 * and a few preset display options. Every display method first calls getInstance, which on first
 * use builds the options and initializes the loader with an app-wide configuration; later calls
 * reuse the same static state. The rotation variant adds a listener that turns landscape bitmaps
 * upright before showing them, and the other variants differ only in placeholder images and memory
 * versus disk caching.
 */
package com.belvinix.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import com.example.nanrenwo.R;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 
 * <p>
 * Title: ImageUtil
 * </p>
 * <p>
 * Description: 图片异步加载方法类
 * </p>
 *
 */
public class ImageUtil {

	/**
	 * Stays null until the first getInstance call; the null check there is the only guard against
	 * building the options and configuration twice.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	/**
	 * Same as options but with a 500 ms fade-in and its own placeholder, used only by
	 * displayImageRotation.
	 */
	private static DisplayImageOptions rotationOptions;
	/**
	 * Like options but also caches images on disk, so they can be reloaded without the network.
	 */
	private static DisplayImageOptions discCacheOptions;
	private static FadeInBitmapDisplayer fadeInBitMapDisplayer;
	// 图片在加载中显示的图片
	private static int imageOnLoading = R.drawable.ic_launcher;
	// 图片在加载中显示的图片
	private static int imageVerticalOnLoading = R.drawable.ic_launcher;

	/**
	 * 单例：得到一个ImageLoader对象
	 * 
	 * @return
	 */
	public static ImageLoader getInstance() {
		// Reading imageLoader alone decides initialization, so the option fields below must be set
		// inside this block before any display call uses them.
		if (imageLoader == null) {
			fadeInBitMapDisplayer = new FadeInBitmapDisplayer(500);
			imageLoader = ImageLoader.getInstance();
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(imageOnLoading)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.showImageOnFail(imageOnLoading)
					.showImageOnLoading(imageOnLoading).cacheInMemory(true)
					.build();
			rotationOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(imageVerticalOnLoading)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.showImageOnFail(imageVerticalOnLoading)
					.showImageOnLoading(imageVerticalOnLoading)
					.displayer(fadeInBitMapDisplayer).cacheInMemory(true)
					.build();
			discCacheOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(imageOnLoading)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.showImageOnFail(imageOnLoading)
					.showImageOnLoading(imageOnLoading).cacheInMemory(true)
					.cacheOnDisc(true)
					.build();
			// Memory cache holds 2 * 1024 * 1024 = 2,097,152 bytes; disk cache holds 52,428,800
			// bytes and at most 100 files. LIFO serves the newest request first, and threads run
			// at priority NORM_PRIORITY - 2, which is 3.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					App.context())
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))// 2M
					.denyCacheImageMultipleSizesInMemory()
					.diskCacheSize(50 * 1024 * 1024) // 50M
					.diskCacheFileCount(100)
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.threadPoolSize(5)
					.build();
			// init must run once before displayImage; that is why each display method calls
			// getInstance first.
			imageLoader.init(config);
		}

		return imageLoader;
	}

	/**
	 * 显示图片，宽大于高时旋转90度显示
	 * 
	 * @param context
	 * @param imgurl
	 * @param imageView
	 */
	public static void displayImageRotation(Context context, String imgurl,
			ImageView imageView) {
		// The return value is ignored; the call is made only for its side effect of initializing
		// imageLoader and rotationOptions.
		getInstance();
		imageLoader.displayImage(imgurl, imageView, rotationOptions,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

						// When width exceeds height, e.g. 800x600, rotating by 90 degrees yields a
						// 600x800 bitmap, which replaces the one the loader has already shown.
						if (loadedImage != null) {
							// 获取Bitmap图片的高和宽
							int height = loadedImage.getHeight();
							int width = loadedImage.getWidth();

							// Raw sizes: scaling both to a low density could round a slightly
							// wider image to square. Square images are not rotated.
							if (width > height) {
								Matrix m = new Matrix();
								m.postRotate(90); // 旋转90度
								// The last argument enables filtering, which smooths the resampled
								// pixels.
								Bitmap rotated = Bitmap.createBitmap(loadedImage,
										0, 0, width, height, m, true);// 生成旋转后的Bitmap
								imageView.setImageBitmap(rotated);

							}
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
	}

	/**
	 * 
	 * <p>
	 * Title: displayImage
	 * </p>
	 * <p>
	 * Description: 调用适配过的显示图片方法
	 * </p>
	 * 
	 * @param context
	 * @param imgurl
	 *            图片地址URL
	 * @param imageView
	 */
	public static void displayImage(Context context, String imgurl,
			ImageView imageView) {
		getInstance();
		// Uses the shared options: stretched scaling, RGB_565 and memory caching only, with no
		// fade-in.
		imageLoader.displayImage(imgurl, imageView, options);
	}

	public static void displayImageForCacheOnDisc(Context context, String imgurl,
			ImageView imageView) {
		getInstance();
		imageLoader.displayImage(imgurl, imageView, discCacheOptions);
	}
	
	/**
	 * Builds fresh options per call with no placeholder images, no memory cache and disk caching
	 * only, so the view keeps its current content while loading.
	 */
	public static void displayImageWithNoStub(Context context, String imgurl,
			ImageView imageView) {
		getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(false).cacheOnDisc(true)
				.build();
		imageLoader.displayImage(imgurl, imageView, options);
	}

}
