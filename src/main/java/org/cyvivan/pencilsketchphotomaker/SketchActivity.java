/*
 * Turns a cropped photo into a sketch by running a TensorFlow model chosen from a strip of filter
 * tiles, then lets the user blend, recolour and save the result. onCreate loads the photo into the
 * zooming preview, using the path, centre and scale passed in the launching intent; once the
 * preview reports the image loaded, initFilters builds the tiles from filters.json. A tap on a
 * tile crops the original with makeOriginImage and starts an InferenceTask, which checks
 * CacheManager first, otherwise runs the model off the main thread and hands the bitmap back in
 * onPostExecute. The originBitmap, originFilteredBitmap, filteredBitmap and mixedBitmap fields are
 * shared by these steps: the seek bar and swipe gesture draw the filtered layer over the crop into
 * mixedBitmap, which the save button writes as a PNG.
 */
package org.cyvivan.pencilsketchphotomaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class SketchActivity extends AppCompatActivity {
    public static final boolean USE_THUMB_MODEL = false;
    /**
     * Side length in pixels of thumbBitmap and of the square input that a thumbnail InferenceTask
     * feeds its model.
     */
    public static final int THUMB_BITMAP_SIZE = 480;

    static {
        // Loads the native inference library when the class is first used, before preProcess
        // creates any TensorFlowInferenceInterface.
        System.loadLibrary("tensorflow_inference");
    }

    private ImageView pictureView;
    /**
     * Zoomable view that shows the photo at the chosen crop before any processing; makeOriginImage
     * hides it and pictureView takes over.
     */
    private SubsamplingScaleImageView preView;
    /**
     * True while the colour-restored layer from makeColoredStyle is shown instead of the plain
     * model output; initColorBtn clears it for each new result.
     */
    private Boolean colorToggled = false;
    private List<Filter> filterList;
    private CacheManager cacheManager;

    Filter currentFilter = null;
    /**
     * The layer that setAlpha draws over originBitmap: either the model output or its recoloured
     * version.
     */
    Bitmap filteredBitmap = null;
    /**
     * What pictureView shows and the save button writes; setAlpha rebuilds it on every seek bar
     * change.
     */
    Bitmap mixedBitmap = null;
    /**
     * Set when a tile tap starts a run and cleared in onPostExecute, or when decoding fails, so
     * taps made during a run are ignored.
     */
    private Boolean nowProcessing = false;

    /**
     * Crop parameters from the launching intent; originPath, originScale and originCenter also
     * make up the cache keys, so the same crop of the same photo reuses earlier model output.
     */
    PointF originCenter;
    Float originScale;
    String originPath;
    Boolean originSaveNeeded;
    /**
     * Built lazily by makeOriginImage on the first tile tap: the crop, turned by its EXIF tag and
     * scaled to a long side of Filter.RECT_WIDTH. Every later run and blend starts from it.
     */
    Bitmap originBitmap = null;
    /**
     * Untouched model output of the last run, kept so that turning colour off can restore it.
     */
    Bitmap originFilteredBitmap = null;
    Boolean originRotated = false;
    Bitmap thumbBitmap;

    FloatingActionButton floatingActionButton;

    /**
     * Pixel and tensor buffers written by each InferenceTask.doInBackground; as activity fields
     * they keep one run's values until the next run replaces them.
     */
    private int[] intValues;
    private float[] floatValues;

    int countvideo = 2;
    boolean adsShow = false;


    /**
     * Reports whether the active network is connected or connecting. With no active network
     * getActiveNetworkInfo returns null, and the resulting exception, like any other raised here,
     * yields false.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    LinearLayout linearAdsBanner;
    AdView adView;

    /**
     * Adds the banner only when online and only if the container has no children yet, so repeated
     * calls don't stack a second AdView.
     */
    void addFBBannerAds() {
        linearAdsBanner = findViewById(R.id.linearAds);
        AdSettings.addTestDevice(DelightHelper.HASH_ID);
        if (isOnline() && linearAdsBanner.getChildCount() <= 0) {
            adView = new AdView(this, DelightHelper.ADS_FACEBOOK_BANNER_ID, AdSize.BANNER_HEIGHT_50);
            linearAdsBanner.addView(adView);
            adView.loadAd();
        }
    }

    /**
     * Static handle on the running screen, set in onCreate and cleared in onDestroy only if it
     * still points at this instance.
     */
    public static Activity setting_activity;

    /**
     * Calls FBInter.FullScreen and then adds the banner; onCreate calls this only when online and
     * only logs any exception it throws.
     */
    private void loadAds() {
        FBInter.FullScreen(this);

        addFBBannerAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        setting_activity = this;
        if (isOnline()) {
            try {
                loadAds();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        floatingActionButton = findViewById(R.id.colorBtn);
        filterList = new ArrayList<Filter>();
        pictureView = findViewById(R.id.picture_view);
        preView = findViewById(R.id.pre_view);
        preView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {

            }

            // initFilters runs once the preview reports the photo loaded, so tiles appear only for
            // a photo that opened.
            @Override
            public void onImageLoaded() {
                SketchActivity.this.initFilters();
            }

            @Override
            public void onPreviewLoadError(Exception e) {

            }

            @Override
            public void onImageLoadError(Exception e) {

            }

            @Override
            public void onTileLoadError(Exception e) {

            }

            @Override
            public void onPreviewReleased() {

            }
        });

        cacheManager = CacheManager.getInstance();

        //get crop parameters from the intent
        Intent intent = getIntent();
        // A null extras bundle throws and is only logged; missing float extras read as 0.
        // ORIENTATION_USE_EXIF turns the preview by the photo's EXIF tag, the same frame that
        // makeOriginImage reproduces.
        if (intent != null) {
            try {
                Bundle extras = intent.getExtras();

                originPath = extras.getString("path");
                originCenter = new PointF();//center
                originCenter.x = extras.getFloat("center_x");
                originCenter.y = extras.getFloat("center_y");
                originScale = extras.getFloat("scale");
                originSaveNeeded = extras.getBoolean("save");

                preView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                preView.setImage(ImageSource.uri(originPath));
                // Restores the zoom and centre the user chose, so the preview's visible area is
                // the crop region later cut out by makeOriginImage.
                preView.setScaleAndCenter(originScale, originCenter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // back button event
        ImageView backButton = findViewById(R.id.img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //seek bar
        saveBtn = findViewById(R.id.save_btn);
        seekBar = findViewById(R.id.seek);
        // The mix bar stays hidden until the first model result arrives in onPostExecute, because
        // setAlpha needs originBitmap, filteredBitmap and currentFilter.
        seekBar.setVisibility(View.GONE);
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

                closeMenu();

                // Each change, whether from the user or from a setProgress call, redraws the
                // blend. The values set in this file stay within 0..255 and are used directly as
                // paint alpha.
                setAlpha(value);
            }
        });

        // color button event
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleColorBtn();
            }
        });

        //save button
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getOutputMediaFile returns null when the folder can't be made; the stream
                // constructor then throws, the failure toast shows, and fos stays null, so the
                // finally block does nothing.
                File pictureFile = getOutputMediaFile();
                String path = null;

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(pictureFile);
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    mixedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                    path = pictureFile.getAbsolutePath();


                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Fail to save image", Toast.LENGTH_LONG).show();
                } finally {
                    // ShareActivity opens only once the picture is written. path stays null if
                    // compressing failed before it was set, and the empty file is removed.
                    if (fos != null) {
                        try {
                            fos.close();
                            if (path == null) {
                                pictureFile.delete();
                            } else {
                                Intent i = new Intent(getApplicationContext(), ShareActivity.class);
                                i.putExtra("path", path);
                                startActivity(i);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The static reference is dropped so that the closed screen and its bitmaps can be freed.
        if (setting_activity == this)
            setting_activity = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Removes the hidden crop folder under the app's folder on external storage before
        // leaving, so crop files from this session are not left behind.
        File cropDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/.Crop Folder");
        deleteDirectory(cropDir);
        super.onBackPressed();
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory: each subdirectory
     * is emptied by the recursive call before it, and finally path itself, is removed. A path that
     * is not a directory or doesn't exist is left alone.
     */
    private static void deleteDirectory(File path) {
        if (path.isDirectory()) {
            String[] children = path.list();
            for (int i = 0; i < children.length; i++) {
                File file = new File(path, children[i]);
                if (file.isDirectory()) {
                    deleteDirectory(file);
                    file.delete();
                } else {
                    file.delete();
                }
            }
            path.delete();
        }
    }

    //save button
    ImageView saveBtn;

    /**
     * Builds, but does not create, a PNG path in the app-named folder at the root of external
     * storage, making the folder first and returning null if that fails. The name joins a random
     * number from 100 to 1000 with a minute-resolution timestamp, so two saves in the same minute
     * differ only by that number.
     */
    private File getOutputMediaFile() {

        String root = String.valueOf(Environment.getExternalStorageDirectory());
        String fname = getResources().getString(R.string.app_name);
        File mediaStorageDir = new File(root + "/" + fname);

        if (!mediaStorageDir.exists()) {

            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());

        String fileName = "Sketch" + "-" + (getRandomNumber(100, 1000)) + "_" + timeStamp + ".png";
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);
        return mediaFile;
    }

    /**
     * Inclusive at both ends: for 100 and 1000, nextInt(901) gives 0..900, and adding 100 gives
     * 100..1000.
     */
    private int getRandomNumber(int min, int max) {
        Random r = new Random();
        return r.nextInt(max - min + 1) + min;

    }


    //register event about swipe to seekBar
    DiscreteSeekBar seekBar;

    /**
     * Switches between the plain model output and the colour-restored version. The bar first goes
     * back to 255, which shows the filter at full strength over the original. Turning colour off
     * points filteredBitmap back at originFilteredBitmap, and turning it on builds or fetches the
     * coloured layer. This needs a finished result, so the button is hidden during a run and shown
     * again by initColorBtn.
     */
    private void toggleColorBtn() {
        seekBar.setProgress(255);
        if (colorToggled) {
            colorToggled = false;
            floatingActionButton.setColorNormal(Color.parseColor("#AAAAAA"));
            filteredBitmap = originFilteredBitmap;
            mixedBitmap = filteredBitmap;
            pictureView.setImageBitmap(mixedBitmap);
        } else {
            colorToggled = true;
            floatingActionButton.setColorNormal(Color.parseColor("#4A1273"));
            makeColoredStyle();
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy in which a fixed window, rows 201..599 and columns
     * 201..799, is shifted horizontally: columns left of 500 take the pixel five to their right,
     * and the others take the pixel five to their left. Outside the window each pixel is split
     * into channels and packed back unchanged; for example alpha 255, red 10, green 20 and blue 30
     * repack to the same int.
     */
    public Bitmap pixelTranslate(Bitmap bitmap) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] rgb = new int[w * h];
        int[] ARGB = new int[w * h];

        bitmap.getPixels(rgb, 0, w, 0, 0, w, h);

        Bitmap modif = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int index = w * i + j;
                int r = Color.red(rgb[index]);
                int g = Color.green(rgb[index]);
                int b = Color.blue(rgb[index]);
                int a = Color.alpha(rgb[index]);


                if ((i > 200 && i < 600) && (j > 200 && j < 800)) {

                    if (j < 500)
                        ARGB[index] = rgb[index + 5];
                    else
                        ARGB[index] = rgb[index - 5];

                } else
                    ARGB[index] = (a << 24) + (r << 16) + (g << 8) + b;
            }
        }
        modif.setPixels(ARGB, 0, w, 0, 0, w, h);


        return modif;

    }

    /**
     * Keeps the lightness of the model output but restores the original photo's colour. Both
     * pixels are converted with integer studio-range YUV (BT.601) formulas, Y is taken from the
     * filtered pixel and U and V from the original, and the result is converted back. It is cached
     * under the filter's key plus a colored suffix, so a repeat toggle is only a lookup. Both
     * inputs must share dimensions, which holds because postProcess resizes the output to the
     * origin's size.
     */
    private void makeColoredStyle() {
        String cacheKey = originPath + "//" + originScale.toString() + "//" + originCenter.toString() + "//" + currentFilter.name + "//" + currentFilter.version + "//colored";
        Bitmap cachedBitmap = cacheManager.getBitmap(cacheKey);
        if (cachedBitmap != null) {
            mixedBitmap = cachedBitmap;
            filteredBitmap = cachedBitmap;
            pictureView.setImageBitmap(mixedBitmap);
            return;
        }

        int intImage1[];
        int intImage2[];
        int dataImage3[];

        int imageWidth = originBitmap.getWidth();
        int imageHeight = originBitmap.getHeight();

        int size = imageWidth * imageHeight;

        intImage1 = new int[size];
        intImage2 = new int[size];
        dataImage3 = new int[size];

        originBitmap.getPixels(intImage1, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        originFilteredBitmap.getPixels(intImage2, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        int r1 = 0;
        int g1 = 0;
        int b1 = 0;
        int r2 = 0;
        int g2 = 0;
        int b2 = 0;
        // x is the outer loop and index is imageHeight*x+y, which still covers every slot
        // 0..size-1 exactly once. The same index is read from both inputs and written to the
        // output, so each pixel's result lands in its own place.
        for (int x = 0; x < imageWidth; ++x)
            for (int y = 0; y < imageHeight; ++y) {
                int index = imageHeight * x + y;

                r1 = (intImage1[index] & 0xff0000) >> 16;
                g1 = (intImage1[index] & 0xff00) >> 8;
                b1 = (intImage1[index] & 0xff) >> 0;

                int u1, v1, y2, r, g, b;

                // Shift binds looser than addition, so each line computes (sum + 128) >> 8: the
                // coefficients are scaled by 256, and the added 128 rounds. U and V are offset by
                // 128, so neutral grey sits at 128.
                u1 = (r1 * -38 - g1 * 74 + b1 * 90 + 128 >> 8) + 128;
                v1 = (r1 * 90 - g1 * 94 - b1 * 18 + 128 >> 8) + 128;

                r2 = (intImage2[index] & 0xff0000) >> 16;
                g2 = (intImage2[index] & 0xff00) >> 8;
                b2 = (intImage2[index] & 0xff) >> 0;

                // Example: a white filtered pixel gives (255*220 + 128) >> 8 = 219, plus 16 = 235,
                // the top of the studio luma range.
                y2 = (r2 * 66 + g2 * 129 + b2 * 25 + 128 >> 8) + 16;

                // luma from the filtered pixel, chroma from the original pixel
                r = ((y2 - 16) * 298 + (v1 - 128) * 409 + 128) >> 8;
                g = ((y2 - 16) * 298 - (u1 - 128) * 100 - (v1 - 128) * 208 + 128) >> 8;
                b = ((y2 - 16) * 298 + (u1 - 128) * 516 + 128) >> 8;

                // With y2 at 235 and neutral chroma u1 = v1 = 128, r = (219*298 + 128) >> 8 = 255,
                // so white stays white; these clamps catch combinations that go past 0..255.
                if (r < 0) r = 0;
                else if (r > 255) r = 255;

                if (g < 0) g = 0;
                else if (g > 255) g = 255;

                if (b < 0) b = 0;
                else if (b > 255) b = 255;

                // Alpha is forced opaque whatever the inputs held.
                dataImage3[index] = (0xff << 24) | (r << 16) | (g << 8) | b;

            }

        Bitmap bitmapCombined = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

        bitmapCombined.setPixels(dataImage3, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        mixedBitmap = bitmapCombined;
        filteredBitmap = bitmapCombined;
        pictureView.setImageBitmap(mixedBitmap);
        cacheManager.setBitmap(cacheKey, mixedBitmap);
    }




    /**
     * Reads filters.json in one go, sizing the buffer from available(), and for each entry builds
     * a Filter and inflates a tile. Each tile's view id is set to its index, so the shared click
     * handler can find its Filter in filterList. Any failure stops the loop and is only logged, so
     * tiles built before it remain.
     */
    private void initFilters() {
        try {
            InputStream is = getAssets().open("filters.json");

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            JSONArray filterJson = new JSONArray(json);
            LinearLayout styleContainer;
            styleContainer = findViewById(R.id.style_container);

            for (int i = 0; i < filterJson.length(); i++) {
                Filter filter = new Filter(filterJson.getJSONObject(i));
                filterList.add(filter);

                View child = getLayoutInflater().inflate(R.layout.edit_grid_item, null);
                ImageView imageView = child.findViewById(R.id.img_theme);
                filter.imageView = imageView;

                imageView.setImageBitmap(filter.thumbBitmap);
                imageView.setId(i);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The ad counter is checked on every tap, but a pending ad is shown only
                        // after the next result arrives, in onPostExecute.
                        if (DelightHelper.loadFullADByCounter()) {
                            adsShow = true;
                        }
                        int filterId = view.getId();
                        // Taps are ignored while a run is in progress, so only one InferenceTask
                        // at a time writes the shared bitmaps and buffers.
                        if (filterId < 0 || filterId > filterList.size() || nowProcessing) {
                            return;
                        }

                        Filter f = filterList.get(filterId);
                        // A second tap on the selected filter first clears it and shows the plain
                        // crop; the code below then selects it again and reruns it, which the
                        // cache answers at once if its result was stored.
                        if (f == currentFilter) {
                            currentFilter.imageView.setImageBitmap(currentFilter.thumbBitmap);
                            currentFilter = null;
                            reset();
                        }
                        nowProcessing = true;

                        selectFilter(f);

                        //caching
                        String cacheKey = originPath + "//" + originScale.toString() + "//" + originCenter.toString() + "//" + f.name + "//" + f.version;

                        if(originBitmap == null)
                            makeOriginImage();
                        // A photo that fails to decode leaves nothing to run the filter on.
                        if (originBitmap == null) {
                            nowProcessing = false;
                            return;
                        }
                        // The false flag makes this a full-size run rather than a thumbnail run.
                        new InferenceTask(f, originBitmap, pictureView,false).execute(cacheKey);

                    }
                });

                styleContainer.addView(child);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setSeekBarAlpha(int alpha) {
        seekBar.setProgress(alpha);
    }

    /**
     * Rebuilds mixedBitmap by drawing originBitmap and then filteredBitmap over it with paint
     * alpha: 0 shows only the crop, 255 only the filter, and 128 roughly an even mix. The value is
     * stored on currentFilter, so when that filter is picked again onPostExecute restores its mix
     * through setSeekBarAlpha.
     */
    private void setAlpha(int alpha) {

        mixedBitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), originBitmap.getConfig());
        Canvas canvas = new Canvas(mixedBitmap);
        canvas.drawBitmap(originBitmap, 0f, 0f, null);

        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(filteredBitmap, 0f, 0f, paint);

        pictureView.setImageBitmap(mixedBitmap);
        currentFilter.alpha = alpha;
    }

    /**
     * Cuts out the region the preview showed; the crop size is the preview's size divided by the
     * zoom, so a 1080 by 1920 view at scale 2.0 gives 540 by 960 source pixels around
     * originCenter. Only the first call does work, and later calls return at the guard. On a
     * decode failure it shows a toast and leaves originBitmap null, which the tile handler checks.
     */
    public void makeOriginImage() {
        if(originBitmap != null)
            return;

        int width = (int) (preView.getWidth() / originScale);
        int height = (int) (preView.getHeight() / originScale);

        Bitmap srcBitmap = BitmapFactory.decodeFile(originPath);
        if (srcBitmap == null) {
            Toast.makeText(this, "Fail to load image", Toast.LENGTH_LONG).show();
            return;
        }
        // The preview turns the photo by its EXIF orientation, and the crop centre is given in
        // that turned frame, so the decoded pixels are turned the same way.
        int degrees = 0;
        try {
            degrees = new ExifInterface(originPath).getRotationDegrees();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap rotatedBitmap = Util.rotateBitmap(srcBitmap, degrees);
        // Bitmap equality here is by identity. Only when rotateBitmap returns a new bitmap is the
        // source recycled, and originRotated records that a turn happened.
        if (!srcBitmap.equals(rotatedBitmap)) {
            originRotated = true;
            srcBitmap.recycle();
        }

        originBitmap = Util.cropBitmap(rotatedBitmap, width, height, originCenter);
        // Caps the long side at Filter.RECT_WIDTH, the width used by every full-size model input,
        // then makes a THUMB_BITMAP_SIZE square thumbnail.
        originBitmap = Util.resizeBitmapByLongSize(originBitmap, Filter.RECT_WIDTH);
        thumbBitmap = Util.resizeAndCenterCropBitmap(originBitmap, THUMB_BITMAP_SIZE);

        // The zoomable preview gives way to the plain ImageView, which shows all later results.
        preView.setVisibility(View.GONE);
        pictureView.setImageBitmap(originBitmap);
    }

    /**
     * Returns a copy with watermark.png drawn at alpha 127 of 255, about half opacity, in the
     * bottom-right corner; if the asset can't be read, the copy is returned without it.
     */
    private Bitmap watermark(Bitmap bitmap) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap newBitmap = Bitmap.createBitmap(w, h, bitmap.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap, 0f, 0f, null);

        Paint paint = new Paint();
        paint.setAlpha(127);

        try {
            Bitmap wm = BitmapFactory.decodeStream(getAssets().open("watermark.png"));
            canvas.drawBitmap(wm, w - wm.getWidth(), h - wm.getHeight(), paint);
        } catch (Exception e) {
        }
        return newBitmap;
    }

    /**
     * Runs one filter model on one bitmap off the main thread. doInBackground returns the cached
     * bitmap when the key is known. Otherwise preProcess picks a model shape and opens its graph,
     * the pixels are fed in as floats, the output is fetched back into the same buffer, and
     * postProcess restores the origin's orientation and size. onPostExecute then either sets a
     * thumbnail tile or installs the result as the new filtered layer.
     */
    private class InferenceTask extends AsyncTask<String, Integer, Boolean> {
        private static final String INPUT_NODE = "deepsketch/input";
        private static final String OUTPUT_NODE = "deepsketch/output";

        private ImageView view;
        private Bitmap input;
        private Bitmap origin;
        private Bitmap output;
        private Bitmap result;
        private Filter filter;
        private boolean rotated;
        private int width, height;
        /**
         * Zero unless the constructor marks a thumbnail run; for full runs preProcess sets
         * TYPE_RECT or TYPE_SQUARE.
         */
        private int type;
        private TensorFlowInferenceInterface inferenceInterface;

        private long elapsed;
        private long start;
        private long end;

        public InferenceTask(Filter filter, Bitmap origin, ImageView view, Boolean thumb) {
            this.filter = filter;
            this.origin = origin;
            this.view = view;
            if(thumb)
                type = Filter.TYPE_THUMB;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Full runs show the spinner and hide the colour button, which initColorBtn shows
            // again with the result; thumbnail runs change neither.
            if(type != Filter.TYPE_THUMB) {
                start = System.currentTimeMillis();
                ProgressBar progressCircle = findViewById(R.id.progress_circle);
                progressCircle.setVisibility(View.VISIBLE);
                floatingActionButton.hide(false);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A thumbnail run only replaces its filter's tile picture.
            if(type == Filter.TYPE_THUMB) {
                filter.thumbBitmap = this.result;
                view.setImageBitmap(filter.thumbBitmap);
                return;
            }

            ProgressBar progressCircle = findViewById(R.id.progress_circle);
            progressCircle.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
            if (adsShow) {
                FBInter.FullScreen(SketchActivity.this);
                adsShow = false;
            }
            view.setImageBitmap(this.result);
            // All three layers start as the raw output, and updatePicture resets the colour toggle
            // and attaches the swipe. nowProcessing is cleared only after these fields are set, so
            // the next tap sees a complete state.
            SketchActivity.this.originFilteredBitmap = this.result;
            SketchActivity.this.filteredBitmap = this.result;
            SketchActivity.this.mixedBitmap = this.result;
            SketchActivity.this.updatePicture();
            SketchActivity.this.nowProcessing = false;
            // Moves the bar to this filter's last mix value, which is 255 on first use.
            setSeekBarAlpha(filter.alpha);

            elapsed = end - start;
            Bundle params = new Bundle();
            params.putString("filter_name", this.filter.name);
            params.putString("filter_version", this.filter.version);
            params.putString("process_time", String.valueOf(elapsed));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            //check caching
            String cacheKey = params[0];
            // A cache hit skips the model entirely; cached bitmaps are stored after postProcess,
            // so they already have the origin's size and orientation.
            Bitmap cachedBitmap = cacheManager.getBitmap(cacheKey);
            if (cachedBitmap != null) {
                result = cachedBitmap;
                return true;
            }

            // preprocess
            rotated = false;
            input = origin;
            preProcess();
            intValues = new int[width * height];
            input.getPixels(intValues, 0, width, 0, 0, width, height);
            // Colour models take interleaved R, G, B floats in 0..255, shape 1 x height x width x
            // 3. The others take one luma value per pixel with weights 0.299, 0.587 and 0.114,
            // shape 1 x height x width x 1; for example pure red 255 gives about 76.2.
            if(filter.color.equals("color")) {
                System.out.println("[devtest] filter.color == color");
                floatValues = new float[width * height * 3];

                for (int i = 0; i < intValues.length; ++i) {
                    final int val = intValues[i];
                    floatValues[i * 3 + 0] = (((val >> 16) & 0xFF));
                    floatValues[i * 3 + 1] = (((val >> 8) & 0xFF));
                    floatValues[i * 3 + 2] = ((val & 0xFF));
                }

                inferenceInterface.feed(INPUT_NODE, floatValues, 1, height, width, 3);
            } else {
                floatValues = new float[width * height];
                for (int i = 0; i < intValues.length; ++i) {
                    final int val = intValues[i];
                    floatValues[i] = (0.299f * Color.red(val) + 0.587f * Color.green(val) + 0.114f * Color.blue(val));
                }
                inferenceInterface.feed(INPUT_NODE, floatValues, 1, height, width, 1);
            }



            inferenceInterface.run(new String[]{OUTPUT_NODE}, false);
            // The output is fetched into the input buffer, so it is read in the same height x
            // width x channels layout. The session is closed right after, and each run opens its
            // own in preProcess.
            inferenceInterface.fetch(OUTPUT_NODE, floatValues);
            inferenceInterface.close();

            if(filter.color.equals("color")) {
                for (int i = 0; i < intValues.length; ++i) {
                    // Output floats are truncated to ints and packed as opaque pixels; the grey
                    // branch copies one value into all three channels.
                    int R = (int) floatValues[i * 3 + 0];
                    int G = (int) floatValues[i * 3 + 1];
                    int B = (int) floatValues[i * 3 + 2];
                    intValues[i] = 0xFF000000 | (R << 16) | (G << 8) | (B << 0);
                }
            } else {
                for (int i = 0; i < intValues.length; ++i) {
                    int luma = (int) floatValues[i];
                    intValues[i] = (0xFF000000 | (luma << 16) | (luma << 8) | (luma << 0));
                }
            }

            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            output.setPixels(intValues, 0 , width, 0, 0, width, height);
            System.out.println("[devtest] inferencing succeeded");

            // result is cached under the key only after orientation and size are restored, which
            // lets a later cache hit return it unchanged.
            postProcess();
            cacheManager.setBitmap(cacheKey, result);
            return true;
        }

        /**
         * Full runs always feed a landscape bitmap 960 pixels wide: a portrait origin is first
         * turned a quarter turn, then a height up to 540 uses the rect model at 960 by 540, and
         * anything taller uses the square model at 960 by 960. Example: a 960 by 720 crop is
         * taller than 540, so it is stretched to 960 by 960; a 960 by 540 crop goes in unchanged.
         * Thumbnail runs read the origin as a THUMB_BITMAP_SIZE square.
         */
        private void preProcess() {

            if(type == Filter.TYPE_THUMB) {
                input = origin;
                width = THUMB_BITMAP_SIZE;
                height = THUMB_BITMAP_SIZE;
                type = Filter.TYPE_THUMB;
            } else {
                System.out.println("[devtest] o-w:" + origin.getWidth() + ", o-h:" + origin.getHeight());
                if (origin.getWidth() < origin.getHeight()) {
                    input = Util.rotateBitmap(origin, 90);
                    rotated = true;
                }

                System.out.println("[devtest] i-w:" + origin.getWidth() + ", i-h:" + origin.getHeight());
                width = Filter.RECT_WIDTH;

                if (input.getHeight() <= Filter.RECT_HEIGHT) {
                    height = Filter.RECT_HEIGHT;
                    type = Filter.TYPE_RECT;
                    if (input.getHeight() != Filter.RECT_HEIGHT || input.getWidth() != Filter.RECT_WIDTH)
                        input = Util.resizeBitmap(input, Filter.RECT_WIDTH, Filter.RECT_HEIGHT);
                } else {
                    height = Filter.SQUARE_HEIGHT;
                    type = Filter.TYPE_SQUARE;
                    if (input.getHeight() != Filter.SQUARE_HEIGHT || input.getWidth() != Filter.SQUARE_WIDTH)
                        input = Util.resizeBitmap(input, Filter.SQUARE_WIDTH, Filter.SQUARE_HEIGHT);
                }
            }

            // doInBackground closes the session once its output is fetched.
            inferenceInterface = new TensorFlowInferenceInterface(getAssets(), filter.getPath(type));
        }

        /**
         * Undoes preProcess: the quarter turn is reversed and the output is resized to the
         * origin's size, so the result lines up pixel for pixel with originBitmap in setAlpha and
         * makeColoredStyle.
         */
        private void postProcess() {
            if(type == Filter.TYPE_THUMB) {
                // TYPE_THUMB marks a thumbnail run. Its 480x480 output is shrunk to the 200-pixel
                // size used by the filter tiles.
                result = Util.resizeBitmap(output, 200, 200);
            } else {
                if (rotated)
                    output = Util.rotateBitmap(output, -90);

                result = Util.resizeBitmap(output, origin.getWidth(), origin.getHeight());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * One style from filters.json: its name and version pick both the tile picture and the model
     * assets, and alpha keeps the last mix chosen for it.
     */
    private class Filter {
        public static final int RECT_WIDTH = 960;
        public static final int RECT_HEIGHT = 540;
        public static final int SQUARE_WIDTH = 960;
        public static final int SQUARE_HEIGHT = 960;
        /**
         * Model shape codes passed to getPath; InferenceTask.type holds one of them, or 0 before
         * preProcess runs.
         */
        private static final int TYPE_RECT = 1;
        private static final int TYPE_SQUARE = 2;
        private static final int TYPE_THUMB = 3;

        private static final String pathPrefix = "file:///android_asset/";

        public ImageView imageView;
        public String name;
        public String version;
        public String display;
        public String color;
        public int alpha = 255;
        public Bitmap thumbBitmap;

        public Filter(String name, String version, String display, String color) {
            this.name = name;
            this.version = version;
            this.display = display;
            this.color = color;
        }

        /**
         * Fields are read in order and any failure is only logged, so a bad entry leaves the later
         * fields null; a missing thumbnail asset, for example, leaves thumbBitmap null.
         */
        public Filter(JSONObject jsonObject) {
            try {
                this.name = jsonObject.getString("name");
                this.version = jsonObject.getString("version");
                this.display = jsonObject.getString("display");
                this.color = jsonObject.getString("color");
                // The tile picture is the asset named name-vVERSION-thumb.jpg, for example
                // sketch-v2-thumb.jpg for name sketch and version 2, centre-cropped to 200 pixels.
                this.thumbBitmap = BitmapFactory.decodeStream(getAssets().open(name + "-v" + version + "-thumb.jpg"));
                this.thumbBitmap = Util.resizeAndCenterCropBitmap(this.thumbBitmap, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getPath(int type) {
            String appender;
            switch(type) {
                case TYPE_RECT:
                    appender = "rect";
                    break;
                case TYPE_SQUARE:
                    appender = "square";
                    break;
                case TYPE_THUMB:
                    appender = "thumb";
                    break;
                default:
                    return null;
            }
            return (pathPrefix + name + "-" + appender + "-v" + version + ".pb");
        }
    }

    /**
     * Called after each finished full run. Swipes on the picture move the mix bar by distance
     * divided by 3, subtracted from the current value and clamped to 0..255, with the percentage
     * shown in mixed_text until the swipe ends. Example: a 30-pixel swipe from 255 gives 255 - 10
     * = 245, shown as 245*100/255 = 96%.
     */
    private void updatePicture() {
        initColorBtn();

        // attach seek bar to image view
        pictureView.setOnTouchListener(new SwipeTouchListener(getBaseContext()) {
            private static final float RATE = 3.0f;

            private void setProgress(float distance) {
                TextView textView = SketchActivity.this.findViewById(R.id.mixed_text);
                textView.setVisibility(View.VISIBLE);
                int progress = SketchActivity.this.seekBar.getProgress() - (int) (distance / RATE);
                if (progress < 0)
                    progress = 0;
                if (progress > 255)
                    progress = 255;
                int percent = progress * 100 / 255;
                textView.setText("" + percent + "%");

                SketchActivity.this.seekBar.setProgress(progress);
            }

            @Override
            public void onSwipeLeft(float distance) {
                setProgress(distance);
            }

            @Override
            public void onSwipeRight(float distance) {
                setProgress(distance);
            }

            @Override
            public void onSwipeEnd() {
                TextView textView = SketchActivity.this.findViewById(R.id.mixed_text);
                textView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Puts the colour button back in its untoggled state for a fresh result; toggleColorBtn relies
     * on colorToggled matching the button's colour.
     */
    private void initColorBtn() {
        floatingActionButton.show(false);
        colorToggled = false;
        floatingActionButton.setColorNormal(Color.parseColor("#AAAAAA"));
    }

    /**
     * Marks the tapped tile: the previous tile gets its plain picture back, and the new one is
     * redrawn with check-200.png over it at alpha 157 of 255, about 62% opacity. If the check
     * asset fails to load, the tile stays unmarked but currentFilter is still updated.
     */
    private void selectFilter(Filter filter) {
        closeMenu();

        if (currentFilter != null) {
            currentFilter.imageView.setImageBitmap(currentFilter.thumbBitmap);
        }
        currentFilter = filter;

        try {
            InputStream checkStream = getAssets().open("check-200.png");
            Bitmap thumb = filter.thumbBitmap;
            Bitmap check = BitmapFactory.decodeStream(checkStream);
            checkStream.close();
            int checkAlpha = 157;

            Bitmap markedThumb = Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), thumb.getConfig());
            Canvas canvas = new Canvas(markedThumb);
            canvas.drawBitmap(thumb, 0f, 0f, null);

            Paint paint = new Paint();
            paint.setAlpha(checkAlpha);
            canvas.drawBitmap(check, 0f, 0f, paint);

            filter.imageView.setImageBitmap(markedThumb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to the unfiltered crop: the colour button is hidden, both layers point at
     * originBitmap, and the swipe listener is removed because there is no filter to mix.
     */
    private void reset() {
        floatingActionButton.hide(false);

        pictureView.setImageBitmap(originBitmap);
        filteredBitmap = originBitmap;
        mixedBitmap = filteredBitmap;
        pictureView.setOnTouchListener(null);
    }

    private void closeMenu() {
    }
}
