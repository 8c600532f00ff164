/*
 * Renders a mirrored, rotating pattern into an offscreen ARGB bitmap whose size is fixed at
 * construction. The source drawable is tiled through a shader in MIRROR mode. Each draw clears the
 * bitmap, paints it with the current shader, rotates the canvas and paints again. It then takes
 * the left half of the result as the new shader source, so each frame is built from the previous
 * one. getBitmap exposes that same buffer, which draw overwrites in place.
 */
package wearable.android.breel.com.kaleidoscope;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;

public class Kaleidoscope {

    private int width;
    private int height;

    private Bitmap image;
    private Bitmap tmpBitmap;
    private Bitmap output;
    private BitmapShader bms;
    private Paint mirrorPaint;
    private Canvas mirrorCanvas;
    private Matrix transformation;
    private Context context;
    private float rotation;

    public Kaleidoscope(Context c, int w, int h) {
        rotation = 0;
        context = c;
        width = w;
        height = h;

        image = BitmapFactory.decodeResource(context.getResources(), R.drawable.carta_half);
        bms = new BitmapShader(image, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);

        mirrorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mirrorPaint.setColor(Color.WHITE);
        mirrorPaint.setStyle(Paint.Style.FILL);
        mirrorPaint.setShader(bms);

        transformation = new Matrix();

        output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mirrorCanvas = new Canvas(output);
    }

    public Bitmap getBitmap() {
        return output;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void draw(Canvas canvas) {
        // Wipes the previous frame so that transparent areas of the shader do not blend with old
        // pixels.
        mirrorCanvas.drawColor (Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        mirrorCanvas.drawPaint(mirrorPaint);

        // The rotation is about the centre. The canvas matrix is never reset, so each draw adds
        // another rotation (see setRotation) to all earlier ones.
        mirrorCanvas.translate(width/2, height/2);
        mirrorCanvas.rotate(rotation);
        mirrorCanvas.translate(-width/2,-height/2);

        mirrorCanvas.drawRect(0,0,width,height,mirrorPaint);

        // Copies the left half of the frame just drawn; for a 400-pixel width that is 200 columns.
        // With MIRROR tiling, this half is reflected rather than repeated.
        tmpBitmap = Bitmap.createBitmap(output, 0, 0, width/2, height);
        // The new shader replaces the old one on the shared paint, so the next draw starts from
        // this frame's half instead of the original drawable.
        bms = new BitmapShader(tmpBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        mirrorPaint.setShader(bms);

        mirrorCanvas.drawPaint(mirrorPaint);
    }
}
