/*
 * Robolectric tests of the sketch screen, driven from outside through its views and a few of its
 * package-visible fields. Each test writes a one-colour photo to a temporary folder, opens the
 * screen with the extras the start screen sends, and waits for the filter tiles to appear. A tap
 * then starts a filter, and waitFor pumps the main looper until the progress circle hides again.
 * Colour checks read the centre pixel of the bitmap an ImageView shows and allow 2 per channel.
 * The tests that check the ad counter and the last full-screen ad reset that static state first.
 */
package org.cyvivan.pencilsketchphotomaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SketchActivityTest {
    // The photo is one colour, so every crop and resize of it keeps that colour; its grey is 124.
    static final int PHOTO_COLOR = Color.rgb(200, 100, 50);
    /**
     * 0.299*200 + 0.587*100 + 0.114*50 = 124.2, which rounds to 124.
     */
    static final int GREY = Color.rgb(124, 124, 124);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by open. All the helpers below read from the activity opened last.
     */
    SketchActivity activity;

    /**
     * Static so that MainActivityTest writes its photo the same way. PNG is lossless, so every
     * pixel decodes back as PHOTO_COLOR.
     */
    static File writePhoto(File file, int width, int height) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO_COLOR);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // Opens the sketch screen on a 2000x1000 photo at scale 0.25, as the start screen does, and waits for its filters.
    void open() throws Exception {
        File photo = writePhoto(folder.newFile("photo.png"), 2000, 1000);
        // The centre 1000,500 is the middle of the 2000x1000 photo.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SketchActivity.class)
                .putExtra("path", photo.getPath()).putExtra("center_x", 1000f).putExtra("center_y", 500f)
                .putExtra("scale", 0.25f);
        open(intent);
    }

    void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
        // A first child in the style container is taken as the sign that the screen has finished
        // loading.
        waitFor(() -> tiles().getChildCount() > 0);
    }

    // Runs the main looper, drawing the image view as the screen would, until the condition holds.
    static void waitFor(SubsamplingScaleImageView imageView, BooleanSupplier condition) throws Exception {
        // Runs at most 500 rounds of 20 ms, about ten seconds, before the final assert fails the
        // test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drawing is skipped while the view is hidden or has no width, since a zero-sized
            // bitmap cannot be created for the Canvas.
            if (imageView.getVisibility() == View.VISIBLE && imageView.getWidth() > 0)
                imageView.draw(new Canvas(Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888)));
            // The sleep lets background decoding threads progress between looper runs.
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails here rather than
        // at a later, less clear assert.
        assertTrue(condition.getAsBoolean());
    }

    void waitFor(BooleanSupplier condition) throws Exception {
        // The sketch screen's preview is the view drawn while waiting.
        waitFor((SubsamplingScaleImageView) view(R.id.pre_view), condition);
    }

    LinearLayout tiles() {
        return activity.findViewById(R.id.style_container);
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    void tap(int filter) {
        // The filter index is the tile's position in the container: in these tests 0 is mono and 1
        // is colour.
        tiles().getChildAt(filter).performClick();
    }

    void tapAndWait(int filter) throws Exception {
        tap(filter);
        // The progress circle going back to GONE is the signal that a filter has finished.
        waitFor(() -> view(R.id.progress_circle).getVisibility() == View.GONE);
    }

    static Bitmap shown(View imageView) {
        // Throws ClassCastException if the view shows anything other than a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    static int centre(Bitmap bitmap) {
        // With a one-colour photo, the centre pixel stands for the whole image.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static void assertColor(int expected, int actual) {
        // Alpha is not compared. Each channel may differ by 2 to absorb rounding in scaling and
        // filtering.
        assertEquals(Color.red(expected), Color.red(actual), 2);
        assertEquals(Color.green(expected), Color.green(actual), 2);
        assertEquals(Color.blue(expected), Color.blue(actual), 2);
    }

    @Test
    public void opensOnTheCropAndListsEachFilterWithItsThumbnail() throws Exception {
        open();
        SubsamplingScaleImageView preView = (SubsamplingScaleImageView) view(R.id.pre_view);
        // The preview must restore the scale and centre that were passed in, within a pixel.
        assertEquals(0.25f, preView.getScale(), 0.001f);
        assertEquals(1000f, preView.getCenter().x, 1f);
        assertEquals(500f, preView.getCenter().y, 1f);
        // Exactly two tiles, one per filter.
        assertEquals(2, tiles().getChildCount());
        assertColor(Color.rgb(0x9E, 0x9E, 0x9E), centre(shown(tiles().getChildAt(0))));
        assertColor(Color.rgb(0xEF, 0x6C, 0x00), centre(shown(tiles().getChildAt(1))));
    }

    @Test
    public void applyingAFilterMarksItsTileAndShowsTheResultOfTheCrop() throws Exception {
        open();
        tap(0);
        // The circle shows as soon as the tap is handled, before any result exists.
        assertEquals(View.VISIBLE, view(R.id.progress_circle).getVisibility());
        int marked = centre(shown(tiles().getChildAt(0)));
        // A tapped tile is marked by a tint whose blue exceeds its red, unlike its grey thumbnail.
        assertTrue(Color.blue(marked) > Color.red(marked));
        tap(1); // ignored while the first filter runs
        waitFor(() -> view(R.id.progress_circle).getVisibility() == View.GONE);

        // Tile 1 kept its own thumbnail, so the ignored tap did not mark it.
        assertColor(Color.rgb(0xEF, 0x6C, 0x00), centre(shown(tiles().getChildAt(1))));
        // The visible area, 4 x the view, kept inside the photo and capped at 960 on its long side.
        View preView = view(R.id.pre_view);
        // For example, a 400x300 view at scale 0.25 covers 1600x1200 source pixels, cut to
        // 1600x1000. At 960 wide the crop is 1000*960/1600 = 600 high, using integer division as
        // Util.resizeBitmapByLongSize does.
        int width = Math.min(2000, preView.getWidth() * 4), height = Math.min(1000, preView.getHeight() * 4);
        assertEquals(960, activity.originBitmap.getWidth());
        assertEquals(height * 960 / width, activity.originBitmap.getHeight());
        Bitmap result = shown(view(R.id.picture_view));
        assertEquals(960, result.getWidth());
        assertColor(GREY, centre(result));
        // The colour button is visible once a mono result is shown.
        assertEquals(View.VISIBLE, view(R.id.colorBtn).getVisibility());

        // A colour filter gives the crop itself; coming back to the mono filter hits the cache.
        Bitmap first = activity.originFilteredBitmap;
        tapAndWait(1);
        assertColor(PHOTO_COLOR, centre(shown(view(R.id.picture_view))));
        tapAndWait(0);
        assertSame(first, activity.originFilteredBitmap);

        // Tapping the selected filter again shows the crop, then runs the filter again.
        tap(0);
        // Checked before waiting: the crop is shown at once, while the rerun is still in progress.
        assertSame(activity.originBitmap, shown(view(R.id.picture_view)));
        waitFor(() -> view(R.id.progress_circle).getVisibility() == View.GONE);
        assertColor(GREY, centre(shown(view(R.id.picture_view))));
    }

    @Test
    public void aPhotoTurnedByItsExifTagIsCroppedAsThePreviewShowsIt() throws Exception {
        // Stored as 200x100, red left and blue right; the tag turns it a quarter clockwise, red on top.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Canvas canvas = new Canvas(photo);
        // Clipping to x 100 to 200 before filling paints only the right half blue.
        canvas.clipRect(100, 0, 200, 100);
        canvas.drawColor(Color.BLUE);
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the tag changes; the stored pixels stay 200x100.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The centre 50,100 and scale 0.25 are in the turned 100x200 frame, so the visible area
        // covers the whole photo.
        open(new Intent(RuntimeEnvironment.getApplication(), SketchActivity.class).putExtra("path", file.getPath())
                .putExtra("center_x", 50f).putExtra("center_y", 100f).putExtra("scale", 0.25f));
        // A filter run is needed before originBitmap is checked.
        tapAndWait(1);

        Bitmap crop = activity.originBitmap;
        assertEquals(100, crop.getWidth());
        assertEquals(200, crop.getHeight());
        // Red at the top and blue at the bottom show that the crop was turned by the tag before it
        // was cut.
        assertColor(Color.RED, crop.getPixel(50, 50));
        assertColor(Color.BLUE, crop.getPixel(50, 150));
    }

    @Test
    public void aPhotoThatNoLongerDecodesRunsNoFilterAndLeavesTheFiltersUsable() throws Exception {
        open();
        // originPath is the file the screen is expected to decode on a filter tap, so renaming it
        // makes the next decode fail.
        File photo = new File(activity.originPath);
        File moved = new File(photo.getPath() + ".moved");
        assertTrue(photo.renameTo(moved));
        tap(0);
        assertEquals("Fail to load image", ShadowToast.getTextOfLatestToast());
        // No filter is left running: the circle is hidden, and once the file is back the same
        // filter runs to a grey result.
        assertEquals(View.GONE, view(R.id.progress_circle).getVisibility());

        assertTrue(moved.renameTo(photo));
        tapAndWait(0);
        assertColor(GREY, centre(shown(view(R.id.picture_view))));
    }

    @Test
    public void theSeekBarBlendsOriginalAndResultAndKeepsTheValueOnTheFilter() throws Exception {
        open();
        tapAndWait(0);
        activity.seekBar.setProgress(100);
        // Progress 100 of 255 weights the result, and the remaining 155 weights the original. Red
        // is (12400 + 31000)/255 = 170, green (12400 + 15500)/255 = 109, and blue (12400 +
        // 7750)/255 = 79.
        int r = (124 * 100 + 200 * 155) / 255, g = (124 * 100 + 100 * 155) / 255, b = (124 * 100 + 50 * 155) / 255;
        assertColor(Color.rgb(r, g, b), centre(shown(view(R.id.picture_view))));

        tapAndWait(1);
        // A filter shown for the first time starts at full strength, 255.
        assertEquals(255, activity.seekBar.getProgress());
        tapAndWait(0);
        // Returning to filter 0 restores its own value of 100.
        assertEquals(100, activity.seekBar.getProgress());
        assertColor(Color.rgb(r, g, b), centre(shown(view(R.id.picture_view))));
    }

    void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at y 100; only x matters to the swipe.
        view(R.id.picture_view).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    @Test
    public void swipingMovesTheBlendOneStepPerThreePixelsWithinItsRange() throws Exception {
        open();
        tapAndWait(0);
        TextView percent = (TextView) view(R.id.mixed_text);
        touch(MotionEvent.ACTION_DOWN, 200);
        // Moving 30 px left is 30 / 3 = 10 steps, so 255 drops to 245, and 245/255 shows as 96%.
        touch(MotionEvent.ACTION_MOVE, 170);
        assertEquals(245, activity.seekBar.getProgress());
        assertEquals(View.VISIBLE, percent.getVisibility());
        assertEquals("96%", percent.getText().toString());
        // Moving 90 px right would add 30 and reach 275, but the value stops at 255.
        touch(MotionEvent.ACTION_MOVE, 260);
        assertEquals(255, activity.seekBar.getProgress());
        // Moving 1260 px left is 420 steps, and the value stops at 0.
        touch(MotionEvent.ACTION_MOVE, -1000);
        assertEquals(0, activity.seekBar.getProgress());
        assertEquals("0%", percent.getText().toString());
        touch(MotionEvent.ACTION_UP, -1000);
        assertEquals(View.GONE, percent.getVisibility());
    }

    @Test
    public void theColourButtonMixesTheResultLumaWithTheOriginalChromaThenGoesBackToMono() throws Exception {
        open();
        tapAndWait(0);
        com.github.clans.fab.FloatingActionButton colorBtn = (com.github.clans.fab.FloatingActionButton) view(R.id.colorBtn);
        colorBtn.performClick();
        // The button's colour shows the mode: this colour while colour mixing is on, #AAAAAA after
        // switching back.
        assertEquals(Color.parseColor("#4A1273"), colorBtn.getColorNormal());
        Bitmap colored = shown(view(R.id.picture_view));
        assertColor(Color.rgb(172, 116, 42), centre(colored));

        colorBtn.performClick();
        assertEquals(Color.parseColor("#AAAAAA"), colorBtn.getColorNormal());
        assertColor(GREY, centre(shown(view(R.id.picture_view))));
        colorBtn.performClick();
        // The colour result is kept, so switching on again reuses the same bitmap instead of
        // mixing anew.
        assertSame(colored, activity.filteredBitmap);
    }

    @Test
    public void saveWritesTheShownPictureAndTheShareScreenSendsIt() throws Exception {
        open();
        tapAndWait(0);
        // A blend is set so the saved picture differs from the plain result, which shows that the
        // shown mix is what gets written.
        activity.seekBar.setProgress(100);
        view(R.id.save_btn).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        File saved = new File(started.getStringExtra("path"));
        // Saved pictures go directly in the app-name folder on external storage, not in the crop
        // folder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)), saved.getParentFile());
        // Compared as colours with tolerance, because the saved file is decoded again.
        assertColor(centre(activity.mixedBitmap), centre(BitmapFactory.decodeFile(saved.getPath())));

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        assertColor(centre(activity.mixedBitmap), centre(shown(share.findViewById(R.id.share_picture))));
        share.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream URI must point at the saved file itself.
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveBeforeAnyResultSaysSoAndLeavesNoFileAndNoShareScreen() throws Exception {
        open();
        view(R.id.save_btn).performClick();
        assertEquals("Fail to save image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // list() returns null when the path is not a directory, so this also expects the folder to
        // exist and be empty.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)).list().length);
    }

    @Test
    public void backRemovesTheCropFolderAndLeaves() throws Exception {
        open();
        File crop = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/.Crop Folder/sub");
        assertTrue(crop.mkdirs());
        // A nested file checks that the folder is removed together with its contents, not only
        // when it is empty.
        writePhoto(new File(crop, "crop.png"), 10, 10);
        activity.onBackPressed();
        assertFalse(crop.getParentFile().exists());
        // Back also finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlineOneBannerAndAFullScreenAdAtStartAndEveryNthTap() throws Exception {
        // FBInter.interstitialAd is static, so it is cleared before the check.
        FBInter.interstitialAd = null;
        open();
        LinearLayout ads = (LinearLayout) view(R.id.linearAds);
        assertEquals(1, ads.getChildCount());
        activity.addFBBannerAds();
        // A second call to addFBBannerAds must not add a second banner.
        assertEquals(1, ads.getChildCount());
        assertNotNull(FBInter.interstitialAd);

        FBInter.interstitialAd = null;
        // The tap counter is static too. Starting from 0 with an interval of 3, taps 1 and 2 load
        // no full-screen ad and tap 3 loads one.
        DelightHelper.filterTaps = 0;
        // i % 2 alternates between the two filters, so each tap runs a filter rather than hitting
        // the selected one.
        for (int i = 1; i < DelightHelper.FULL_AD_INTERVAL; i++)
            tapAndWait(i % 2);
        assertNull(FBInter.interstitialAd);
        tapAndWait(0);
        assertNotNull(FBInter.interstitialAd);
    }

    @Test
    public void offlineNoAds() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no active network is how the screen is expected to tell that it is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FBInter.interstitialAd = null;
        open();
        assertEquals(0, ((LinearLayout) view(R.id.linearAds)).getChildCount());
        assertNull(FBInter.interstitialAd);
    }
}
