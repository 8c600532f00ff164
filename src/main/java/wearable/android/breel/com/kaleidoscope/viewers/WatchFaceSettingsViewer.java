/*
 * Wires the watch-face settings views of the host activity and turns user actions into key/value
 * string messages passed to dataMapManager.sendMessage. Thumbnail asset paths are listed into
 * array, and tapping the preview or the choose button opens the gallery activity with that list.
 * The gallery's pick comes back as the local broadcast "GALLERY_IMAGE_RECEIVED", which is shown,
 * saved in SessionSavedValues and sent as an image id. setDefaults applies a received config to
 * the toggles, and destroy must be called to drop the receiver registered during construction.
 */
package wearable.android.breel.com.kaleidoscope.viewers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.google.android.gms.wearable.DataMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import wearable.android.breel.com.kaleidoscope.R;
import wearable.android.breel.com.kaleidoscope.WatchFaceGalleryActivity;
import wearable.android.breel.com.kaleidoscope.utils.DataMapManager;
import wearable.android.breel.com.kaleidoscope.utils.SessionSavedValues;

public class WatchFaceSettingsViewer {

    public ArrayList<String> array = new ArrayList<String>();
    public static final String KEY_WATCHFACE_TYPE = "WATCHFACE_TYPE";
    public static final String KEY_HOUR_FORMAT_TYPE = "HOUR_FORMAT_TYPE";
    public static final String KEY_AUTO_MODE_SWTICH = "AUTO_MODE_SWTICH";
    public static final String KEY_IMAGE_UPDATE = "IMAGE_UPDATE";
    private ImageView currentImageChoosen;
    private Button chooseBtn;
    /**
     * Static, so the value is shared by all instances. createUI resets it to null, and each
     * broadcast sets it to the full picked path.
     */
    public static String galleryImageChoosen;
    private View gallerySelectionView;
    private ToggleButton switchBtn;
    private Typeface tf;
    private Activity context;
    private SessionSavedValues savedSession;
    private static final String TAG = "WatchFaceSettingsViewer";
    public DataMapManager dataMapManager;
    private ToggleButton twentyFourClockBtn;
    private ToggleButton togglenumeric;

    public WatchFaceSettingsViewer(Activity context, DataMapManager dataMapManager){
        this.context = context;
        this.dataMapManager = dataMapManager;
        // The activity's content view must already be set, because createUI looks up every view by
        // id and uses the results without null checks.
        createUI();
    }

    public void destroy() {
        // Undoes the registration made in createUI. Without it, the broadcast manager keeps a
        // reference to this receiver and through it to the activity.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(galleryImageReceiver);
    }

    private void createUI() {
        savedSession = new SessionSavedValues(context);
        LocalBroadcastManager.getInstance(context).
                registerReceiver(galleryImageReceiver, new IntentFilter("GALLERY_IMAGE_RECEIVED"));

        currentImageChoosen = (ImageView)context.findViewById(R.id.currentImageChoosen);
        chooseBtn = (Button)context.findViewById(R.id.chooseButton);
        // Must run before checkThumbnailImage, whose fallback reads array.get(0).
        addToList("thumbnails");

        setupButtonListener(
                currentImageChoosen,
                new Intent(context, WatchFaceGalleryActivity.class));

        setupButtonListener(
                chooseBtn,
                new Intent(context, WatchFaceGalleryActivity.class));

        galleryImageChoosen = null;
        gallerySelectionView = context.findViewById(R.id.gallerySelectionView);

        switchBtn = (ToggleButton) context.findViewById(R.id.switchBtn);
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/FuturaStd-Book.otf");
        switchBtn.setTypeface(tf);

        // The preview reflects the switch state from the layout. setDefaults calls
        // checkSwitchBtnValue again once a config arrives.
        if(switchBtn.isChecked()) {
            currentImageChoosen.setImageBitmap(bitmapFromAssets("placeHolder/cycle_thumbnail.png"));
        } else {
            checkThumbnailImage();
        }

                switchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkSwitchBtnValue();
                        // The value is sent as the text "true" or "false". checkSwitchBtnValue
                        // runs first, so the screen already matches the new state.
                        dataMapManager.sendMessage(KEY_AUTO_MODE_SWTICH, String.valueOf(switchBtn.isChecked()));
                    }
                });

        twentyFourClockBtn = (ToggleButton) context.findViewById(R.id.twentyFourClockBtn);
        twentyFourClockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataMapManager.sendMessage(KEY_HOUR_FORMAT_TYPE, String.valueOf(twentyFourClockBtn.isChecked()));
            }
        });

        togglenumeric = (ToggleButton) context.findViewById(R.id.togglenumeric);
        togglenumeric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 24-hour toggle can only be used while the numeric face is selected.
                // setDefaults applies the same rule.
                twentyFourClockBtn.setEnabled(togglenumeric.isChecked());
                dataMapManager.sendMessage(KEY_WATCHFACE_TYPE, String.valueOf(togglenumeric.isChecked()));
            }
        });
    }

    private BroadcastReceiver galleryImageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("path");
            galleryImageChoosen = path;
            // The prefix is stripped only for parsing the id. The bitmap and the stored value both
            // use the full path in galleryImageChoosen.
            path = path.replace("thumbnails/", "");
            currentImageChoosen.setImageBitmap(bitmapFromAssets(galleryImageChoosen));
            savedSession.store(SessionSavedValues.CURRENT_CHOOSEN_THUMBNAIL, galleryImageChoosen);
            // The image id is the second dot-separated part of the file name
            StringTokenizer tokens = new StringTokenizer(path, ".");
            // Example: "thumbnails/a.3.png" becomes "a.3.png", the tokens are "a", "3" and "png",
            // and imageId is "3". A file name with no dot makes the second nextToken throw
            // NoSuchElementException.
            tokens.nextToken();
            String imageId = tokens.nextToken();
            Log.d("WatchFaceSettingsViewer", "BroadcastReceiver path:" + path + " - " + imageId);
            dataMapManager.sendMessage(KEY_IMAGE_UPDATE, imageId);
        }
    };

    /**
     * With auto mode on, the choose button is hidden and the cycle placeholder is shown. With it
     * off, the button returns and the saved or default thumbnail is shown.
     */
    private void checkSwitchBtnValue() {
        if(switchBtn.isChecked()) {
            chooseBtn.setVisibility(View.INVISIBLE);
            currentImageChoosen.setImageBitmap(bitmapFromAssets("placeHolder/cycle_thumbnail.png"));
        } else {
            chooseBtn.setVisibility(View.VISIBLE);
            checkThumbnailImage();
        }
    }


    /**
     * The stored gallery pick takes priority. Otherwise the first listed asset is used, which
     * throws if the thumbnails folder is empty.
     */
    private void checkThumbnailImage() {
        if(savedSession.getCurrentThumbnail() != null) {
            currentImageChoosen.setImageBitmap(bitmapFromAssets(savedSession.getCurrentThumbnail()));
        } else {
            currentImageChoosen.setImageBitmap(bitmapFromAssets(array.get(0)));
        }
    }


    public void setDefaults(DataMap config) {
        Log.d(TAG, "setDefaults");
        String watchFace = config.getString(KEY_WATCHFACE_TYPE);
        String hourString = config.getString(KEY_HOUR_FORMAT_TYPE);
        // A missing key counts as false. Boolean.valueOf is case-insensitive, so "TRUE" is true
        // and any other text is false.
        togglenumeric.setChecked(Boolean.valueOf(watchFace != null ? watchFace : "false"));
        twentyFourClockBtn.setChecked(Boolean.valueOf(hourString != null ? hourString : "false"));
        // Boolean.valueOf(null) yields false, so a missing auto-mode key also turns the switch
        // off.
        switchBtn.setChecked(Boolean.valueOf(config.getString(KEY_AUTO_MODE_SWTICH)));
        // setChecked does not fire the OnClickListeners, so applying a config sends no messages
        // back. The enabled state and the preview are refreshed here instead.
        twentyFourClockBtn.setEnabled(togglenumeric.isChecked());
        checkSwitchBtnValue();
    }

    private void setupButtonListener(
            View view,
            final Intent intentToStart
    ){
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With auto mode off, a tap opens the gallery with the path list under the
                        // "array" extra. With it on, a tap only turns auto mode off, restores the
                        // button and thumbnail, and sends "false".
                        if(!switchBtn.isChecked()) {
                            Bundle b = new Bundle();
                            b.putStringArrayList("array", array);
                            Intent i = new Intent(context, WatchFaceGalleryActivity.class);
                            i.putExtras(b);
                            context.startActivity(i);
                        } else {
                            chooseBtn.setVisibility(View.VISIBLE);
                            checkThumbnailImage();
                            switchBtn.setChecked(false);
                            dataMapManager.sendMessage(KEY_AUTO_MODE_SWTICH, String.valueOf(switchBtn.isChecked()));
                        }
                    }
                }
        );
    }

    public Bitmap bitmapFromAssets(String strName) {
        AssetManager assetManager = context.getAssets();
        InputStream istr = null;
        try {
            // If opening fails, istr stays null. decodeStream then returns null and the ImageView
            // is cleared.
            istr = assetManager.open(strName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        if (istr != null) {
            try {
                // The stream is closed only after decoding, because decodeStream reads from it.
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public void addToList(String path) {
        // Replaces the list instead of appending, so a repeated call does not duplicate entries.
        // If listing throws, the list stays empty.
        array = new ArrayList<String>();
        String[] f;
        try {
            f = context.getAssets().list(path);
            for(String f1 : f) {
                // Each entry is the folder plus the file name, so the path can be passed straight
                // to bitmapFromAssets.
                array.add(path+File.separator+f1);
            }
            Log.d("WatchFaceSettingsViewer", String.valueOf(array));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
