/*
 * A Canvas that draws into its own full-size bitmap by way of a half-width intermediate bitmap.
 * updateMirror draws the source image, rotated and shifted sideways, into the half-width bitmap.
 * It then fills the whole canvas with a MIRROR-tiled shader over that half, so the right half
 * shows the left half reflected. setImage only swaps the source, and nothing changes on screen
 * until the next updateMirror. The constructor calls updateMirror(0, 0) so the bitmap holds an
 * unrotated mirror from the start.
 */
package wearable.android.breel.com.kaleidoscope;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;

public class MirrorCanvas extends Canvas {

    int width, height;
    int halfWidth, halfHeight;

    Bitmap mSrcBitmap;
    Bitmap mMatBitmap;
    Canvas mMatCanvas;

    Bitmap mBitmap;

    Matrix mMatrix;

    Matrix shaderMatrix;
    BitmapShader shader;

    Paint mPaint;
    Paint shaderPaint;

    public MirrorCanvas(Bitmap srcBitmap, int w, int h) {
        width = w;
        height = h;
        halfWidth = width/2;
        halfHeight = height/2;

        mSrcBitmap = srcBitmap;
        mMatBitmap = Bitmap.createBitmap(halfWidth, height, Bitmap.Config.ARGB_8888);
        mMatCanvas = new Canvas(mMatBitmap);

        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        setBitmap(mBitmap);

        mMatrix = new Matrix();
        shader = new BitmapShader(mMatBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        shaderMatrix = new Matrix();

        mPaint = new Paint();
        mPaint.setFilterBitmap(true);

        shaderPaint = new Paint();
        shaderPaint.setShader(shader);

        updateMirror(0,0);
    }


    public Bitmap bitmap() {
        return mBitmap;
    }

    public void setImage(Bitmap bitmap) {
        mSrcBitmap = bitmap;
    }

    public void updateMirror(float deg, float space) {
        // space is a fraction of the half width: with a width of 320 and space 0.5, halfWidth is
        // 160 and spaceW is 80 pixels.
        float spaceW = space * halfWidth;

        //Mirror canvas
        mMatCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mMatCanvas.save();
        // The angle is negated before rotating, and save/restore keep the rotate and translate
        // from carrying over into the next call.
        mMatCanvas.rotate(-deg, halfWidth + spaceW, halfHeight);
        mMatCanvas.translate(spaceW,0);
        // The source is scaled to full width by height, so only its shifted and rotated left
        // portion lands in the half-width bitmap.
        mMatCanvas.drawBitmap(mSrcBitmap, null, new Rect(0, 0, width, height), mPaint);
        mMatCanvas.restore();


        //Paint Kaleidoscope
        shaderMatrix.reset();

        this.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The shader tiles in MIRROR mode, so for x from halfWidth up to width it shows the half
        // bitmap reflected; with a width of 320, column 170 shows column 149.
        this.drawPaint(shaderPaint);
    }
}
