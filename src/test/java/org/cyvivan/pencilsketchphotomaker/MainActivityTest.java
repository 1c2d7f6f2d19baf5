/*
 * Drives the launcher activity end to end under Robolectric. It checks the picker intent sent on
 * start and that Next is refused before an image loads. It then feeds back a 2000x1000 PNG as the
 * pick result and checks the intent that opens the sketch screen. That intent is handed to
 * SketchActivityTest's helpers, so the same extras must open a working sketch screen.
 */
package org.cyvivan.pencilsketchphotomaker;

import static org.cyvivan.pencilsketchphotomaker.SketchActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theLauncherPicksAPhotoAndOpensTheSketchScreenOnWhatIsFramed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if any activity other than MainActivity becomes the launcher entry.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(main);
        // The picker is started from onCreate, so it is the first activity started after setup.
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        main.findViewById(R.id.next_btn).performClick();
        // No image is set yet, so the view is not ready and nothing starts.
        assertNull(shadow.getNextStartedActivity());
        assertEquals("Pick a photo first", ShadowToast.getTextOfLatestToast());

        File photo = writePhoto(folder.newFile("photo.png"), 2000, 1000);
        // receiveResult calls onActivityResult with the pick's request code. The photo is given as
        // a file URI, which openInputStream also reads.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        SubsamplingScaleImageView cropView = main.findViewById(R.id.crop_view);
        // The view reports ready only after it has been laid out, drawn and has decoded the image,
        // which waitFor drives.
        waitFor(cropView, cropView::isReady);
        main.findViewById(R.id.next_btn).performClick();

        Intent sketch = shadow.getNextStartedActivity();
        assertEquals(SketchActivity.class.getName(), sketch.getComponent().getClassName());
        File copy = new File(sketch.getStringExtra("path"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/.Crop Folder"), copy.getParentFile());
        // The copy must match byte for byte, so it is the file itself rather than a re-encoded
        // image.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        // A delta of 0 means the extras must be exactly the view's values.
        assertEquals(cropView.getCenter().x, sketch.getFloatExtra("center_x", 0), 0);
        assertEquals(cropView.getCenter().y, sketch.getFloatExtra("center_y", 0), 0);
        assertEquals(cropView.getScale(), sketch.getFloatExtra("scale", 0), 0);

        // The sketch screen opens on the copy, and its filters work.
        SketchActivityTest screen = new SketchActivityTest();
        // open(Intent) only builds the activity and waits, so it works on an instance whose folder
        // rule JUnit never set up.
        screen.open(sketch);
        screen.tapAndWait(0);
        // Filter 0 is the mono filter, and its result must be the photo's grey.
        assertColor(GREY, centre(shown(screen.view(R.id.picture_view))));
    }
}
