/*
 * Shows a three-column grid of images whose asset paths arrive in the "array" intent extra. When
 * an image is tapped, the gallery sends that image's path in a local GALLERY_IMAGE_RECEIVED
 * broadcast and closes itself. The same list backs both the adapter and the click handler, so a
 * grid position indexes the same path in both.
 */
package wearable.android.breel.com.kaleidoscope;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shows the thumbnails given in the "array" extra; a tap sends the chosen one's asset path back to
 * the settings screen as GALLERY_IMAGE_RECEIVED and closes the gallery.
 */
public class WatchFaceGalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each entry is a path inside the app's assets, opened directly in getView and returned
        // as-is on a click.
        final ArrayList<String> thumbnails = getIntent().getStringArrayListExtra("array");

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        // The resource id is 0 because getView builds its own ImageView and never inflates a
        // layout.
        grid.setAdapter(new ArrayAdapter<String>(this, 0, thumbnails) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views always came from this adapter, so the cast to ImageView holds.
                ImageView thumbnail = convertView != null
                        ? (ImageView) convertView : new ImageView(WatchFaceGalleryActivity.this);
                thumbnail.setAdjustViewBounds(true);
                // Each call decodes the full bitmap from assets on the UI thread. If opening
                // fails, the stack trace is printed and the view is returned without a new bitmap
                // set.
                try (InputStream in = getAssets().open(getItem(position))) {
                    thumbnail.setImageBitmap(BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return thumbnail;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // LocalBroadcastManager delivers only inside this process, to receivers registered
                // for this exact action string. The chosen path travels in the "path" extra.
                Intent intent = new Intent("GALLERY_IMAGE_RECEIVED");
                intent.putExtra("path", thumbnails.get(position));
                LocalBroadcastManager.getInstance(WatchFaceGalleryActivity.this).sendBroadcast(intent);
                // finish() comes after the broadcast, so the settings screen gets the path before
                // the gallery goes away.
                finish();
            }
        });
        setContentView(grid);
    }
}
