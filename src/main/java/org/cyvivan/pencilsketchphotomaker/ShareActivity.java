/*
 * Shows the image file whose path arrives in the "path" extra. The share button offers that file
 * through the system chooser, as an ACTION_SEND with a file URI as its stream. The path is read
 * once in onCreate and captured by the click listener.
 */
package org.cyvivan.pencilsketchphotomaker;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class ShareActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        final String path = getIntent().getStringExtra("path");
        ImageView pictureView = findViewById(R.id.share_picture);
        // decodeFile returns null for a path it cannot decode, which leaves the view empty.
        pictureView.setImageBitmap(BitmapFactory.decodeFile(path));

        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                startActivity(Intent.createChooser(send, getString(R.string.share)));
            }
        });
    }
}
