/*
 * The picker's content URI is shown in a SubsamplingScaleImageView turned by the photo's EXIF tag.
 * On Next, the photo's bytes are copied to a timestamped file, and that file's path goes to
 * SketchActivity as an extra, together with the view's centre and scale. The picker opens by
 * itself on a first creation only. Next just shows a warning until the view has loaded an image.
 */
package org.cyvivan.pencilsketchphotomaker;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// The start screen: the user picks a photo, pans and zooms it, and goes on to the sketch screen with
// what is framed.
public class MainActivity extends AppCompatActivity {
    /**
     * The request code that onActivityResult matches to recognise the picker's answer.
     */
    private static final int PICK_PHOTO = 1;

    private SubsamplingScaleImageView cropView;
    /**
     * Set only by a successful pick, in the same step that gives the view its image. openSketch
     * therefore reads it only once the view is ready.
     */
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cropView = findViewById(R.id.crop_view);

        findViewById(R.id.pick_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto();
            }
        });
        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSketch();
            }
        });

        // A recreated screen, whose savedInstanceState is not null, does not open the picker
        // again.
        if (savedInstanceState == null)
            pickPhoto();
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no data, leaves the previous image and photoUri as they
        // were.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            photoUri = data.getData();
            // Applies the EXIF tag so the photo is shown upright, as its tag says.
            cropView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
            cropView.setImage(ImageSource.uri(photoUri));
        }
    }

    private void openSketch() {
        if (!cropView.isReady()) {
            Toast.makeText(this, "Pick a photo first", Toast.LENGTH_SHORT).show();
            return;
        }
        // The sketch screen reads a file path; the copy goes to the crop folder that it removes when left.
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/.Crop Folder");
        // The millisecond timestamp gives each tap on Next its own file name.
        File copy = new File(dir, "photo-" + System.currentTimeMillis());
        try (InputStream in = getContentResolver().openInputStream(photoUri)) {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A failed open, read or write stops here, and the sketch screen is not started.
            Toast.makeText(this, "Fail to load image", Toast.LENGTH_LONG).show();
            return;
        }

        // The centre is in source-image pixels, and the scale is view pixels per source pixel, as
        // SubsamplingScaleImageView reports them. The sketch screen gets both so it can restore
        // the same framing.
        PointF center = cropView.getCenter();
        Intent intent = new Intent(this, SketchActivity.class);
        intent.putExtra("path", copy.getPath());
        intent.putExtra("center_x", center.x);
        intent.putExtra("center_y", center.y);
        intent.putExtra("scale", cropView.getScale());
        startActivity(intent);
    }
}
