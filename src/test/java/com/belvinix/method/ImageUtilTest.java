package com.belvinix.method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.nanrenwo.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void startInitialisesOneLoader() {
		// App.onCreate has already run, so its static context is Robolectric's application.
		assertSame(context, App.context());
		ImageLoader loader = ImageUtil.getInstance();
		assertTrue(loader.isInited());
		assertSame(loader, ImageUtil.getInstance());
	}

	@Test
	public void displayImageStretchesAndCachesInMemory() throws Exception {
		String url = png(20, 10);
		Bitmap shown = load(ImageUtil::displayImage, url);
		// The 20x10 image comes back as 40x20: both sides are doubled, which fits the width of the
		// 40x40 view.
		assertEquals(40, shown.getWidth());
		assertEquals(20, shown.getHeight());
		assertFalse(inMemory(url).isEmpty());
	}

	@Test
	public void displayImageRotationTurnsWideImage() throws Exception {
		Bitmap shown = load(ImageUtil::displayImageRotation, png(20, 10));
		// The 20x10 image is turned a quarter turn to 10x20 and then scaled to 20x40.
		assertEquals(20, shown.getWidth());
		assertEquals(40, shown.getHeight());
		// Only slightly wider than tall, at normal screen density (which Robolectric leaves unset): still turned.
		String url = png(40, 38);
		load(ImageUtil::displayImage, url);
		// The bitmap cached by the first load gets the default density before the second call
		// loads the same URL.
		inMemory(url).get(0).setDensity(DisplayMetrics.DENSITY_DEFAULT);
		shown = load(ImageUtil::displayImageRotation, url);
		// The 40x38 image comes back turned to 38x40 at the same size.
		assertEquals(38, shown.getWidth());
		assertEquals(40, shown.getHeight());
	}

	@Test
	public void displayImageRotationLeavesTallAndSquareImages() throws Exception {
		for (String url : new String[] { png(10, 20), png(10, 10) }) {
			Bitmap shown = load(ImageUtil::displayImageRotation, url);
			// Tall and square images are shown as the very object held in the memory cache, with
			// no turned copy.
			assertSame(inMemory(url).get(0), shown);
		}
	}

	@Test
	public void displayImageForCacheOnDiscWritesDiskCache() throws Exception {
		String url = png(20, 10);
		load(ImageUtil::displayImageForCacheOnDisc, url);
		assertTrue(onDisk(url));
	}

	@Test
	public void displayImageWithNoStubCachesOnDiskOnly() throws Exception {
		String url = png(20, 10);
		load(ImageUtil::displayImageWithNoStub, url);
		assertTrue(onDisk(url));
		assertTrue(inMemory(url).isEmpty());
	}

	@Test
	public void placeholderForEmptyUrlLoadingAndFailure() throws Exception {
		ImageView view = view();
		ImageUtil.displayImage(context, "", view);
		assertTrue(placeholder(view));
		// The file is never created, so the load fails, and the placeholder shows while it runs.
		ImageUtil.displayImage(context, missing(), view);
		assertTrue(placeholder(view));
		// Cleared so that the fail image can be seen to arrive.
		view.setImageDrawable(null);
		// Once the failed load finishes, the loader sets a drawable again, and that drawable is
		// also the placeholder.
		waitFor(() -> view.getDrawable() != null);
		assertTrue(placeholder(view));
	}

	@Test
	public void noStubForEmptyUrlOrFailure() throws Exception {
		ImageView view = view();
		ImageUtil.displayImageWithNoStub(context, "", view);
		assertNull(view.getDrawable());
		ImageUtil.displayImageWithNoStub(context, missing(), view);
		// Here the drawable stays null, so waitFor runs until its full limit of about 3 seconds
		// before the check.
		waitFor(() -> view.getDrawable() != null);
		assertNull(view.getDrawable());
	}

	private ImageView view() {
		ImageView view = new ImageView(context);
		// These layout params give the loader a 40x40 target size to scale to.
		view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
		return view;
	}

	interface Display {
		void show(Context context, String url, ImageView view);
	}

	/** Shows url through display in a 40x40 view and returns the loaded bitmap that the view shows. */
	private Bitmap load(Display display, String url) throws InterruptedException {
		ImageView view = view();
		display.show(context, url, view);
		// The placeholder alone does not end the wait.
		waitFor(() -> bitmap(view) != null && !placeholder(view));
		return bitmap(view);
	}

	private String png(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return "file://" + file.getAbsolutePath();
	}

	private String missing() {
		// No file is ever written at this path.
		return "file://" + new File(folder.getRoot(), "missing.png").getAbsolutePath();
	}

	private static Bitmap bitmap(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static boolean placeholder(ImageView view) {
		return view.getDrawable() != null
				&& shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.ic_launcher;
	}

	private static List<Bitmap> inMemory(String url) {
		return MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageUtil.getInstance().getMemoryCache());
	}

	private static boolean onDisk(String url) {
		return DiskCacheUtils.findInCache(url, ImageUtil.getInstance().getDiskCache()) != null;
	}

	/** UIL loads on its own threads and posts the result to the main looper. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The loop gives up after 300 rounds of 10 ms, about 3 seconds, without failing, so the
		// caller's assertions report a timeout.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Running the main looper's pending tasks delivers the bitmaps posted there.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

}
