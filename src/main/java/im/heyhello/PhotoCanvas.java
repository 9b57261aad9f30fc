/*
 * Shows a photo file as a pannable, zoomable view on which the user can draw strokes or frame a
 * square crop, and writes either result to a new JPEG. load must finish first and set ready; fit
 * then sizes the picture, and every pan or zoom goes through update, which clamps the offset,
 * rebuilds the display matrix and schedules refine. refine decodes a sharper tile for the visible
 * area on the single decoder thread and posts it back, dropping it if generation has moved on.
 * Strokes are kept in raw source pixel coordinates, so onDraw, export and exportCrop each replay
 * them through their own transform.
 */
package im.heyhello;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PhotoCanvas extends View {
    File source;
    Bitmap preview;
    BitmapRegionDecoder regions;
    Bitmap tile;
    Rect tileRect;
    /**
     * sourceWidth and sourceHeight are the stored, unrotated pixel size; exif is the EXIF
     * orientation value, 1 until load reads the file.
     */
    int sourceWidth, sourceHeight, exif = 1;
    boolean cropMode;
    /**
     * crop is in view coordinates; fit sets it to a centred square.
     */
    final RectF crop = new RectF();
    /**
     * Stroke paths are in source pixel coordinates, the space that inverse maps screen points
     * into.
     */
    final ArrayList<Stroke> strokes = new ArrayList<>();
    Stroke current;
    boolean drawing, ready, closed;
    /**
     * generation is bumped by every update so refine can tell that a decoded tile is stale.
     */
    int color = 0xff246bfd, generation;
    /**
     * base is the zoom-1 scale chosen by fit, zoom multiplies it, and x, y are the view offset of
     * the oriented image's top-left corner.
     */
    float base = 1, zoom = 1, x, y, lastX, lastY;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    final Matrix display = new Matrix(), inverse = new Matrix(), orientation = new Matrix();
    /**
     * All region decoding and the final recycle of regions run on this one thread, so close's
     * recycle is queued behind any decode already submitted.
     */
    final ExecutorService decoder = Executors.newSingleThreadExecutor();
    final ScaleGestureDetector pinch;
    final GestureDetector gestures;
    Runnable singleTap;

    PhotoCanvas(Context context) {
        super(context);
        setBackgroundColor(0xff101927);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                scale(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in, a double tap resets to zoom 1; otherwise it zooms toward one
                // screen pixel per source pixel, held to 2..4: base 0.27 gives about 3.7, base 0.1
                // gives 4, and base 0.8 gives 2.
                float s = zoom > 1.1F ? 1 : Math.max(2, Math.min(4, 1 / base));
                scale(s, e.getX(), e.getY());
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {if(singleTap!=null)singleTap.run(); return true;}
        });
    }

    /**
     * A freehand line whose color and width are fixed when it starts.
     */
    static final class Stroke {
        final Path path = new Path();
        final int color;
        final float width;
        Stroke(int color, float width) { this.color = color; this.width = width; }
    }

    /**
     * Maps the crop square back to source pixels through inverse, decodes only that region, and
     * renders it into a 1024x1024 JPEG; on failure the temp file is deleted, and the bitmaps are
     * recycled either way.
     */
    File exportCrop(Context context) throws Exception {
        RectF area=new RectF(crop);inverse.mapRect(area);
        Rect region=new Rect(Math.max(0,(int)Math.floor(area.left)),Math.max(0,(int)Math.floor(area.top)),
                Math.min(sourceWidth,(int)Math.ceil(area.right)),Math.min(sourceHeight,(int)Math.ceil(area.bottom)));
        BitmapFactory.Options options=new BitmapFactory.Options();int sample=1;
        while(Math.min(region.width(),region.height())/(sample*2)>=1024)sample*=2;
        options.inSampleSize=sample;
        Bitmap shown=null;
        // If no region decoder can be made, a whole-image preview is used instead and region
        // becomes the full source rect, so it is stretched over the same coordinates.
        try {BitmapRegionDecoder regionDecoder=BitmapRegionDecoder.newInstance(source.getPath(),false);try{shown=regionDecoder.decodeRegion(region,options);}finally{regionDecoder.recycle();}}
        catch(IOException e){shown=PhotoFiles.preview(source,4096,4096,false);region=new Rect(0,0,sourceWidth,sourceHeight);}
        if(shown==null)throw new IOException("File unavailable");
        Bitmap cropped=Bitmap.createBitmap(1024,1024,Bitmap.Config.ARGB_8888);
        File file=File.createTempFile("hh-edit-avatar-",".jpg",PhotoFiles.directory(context));
        // White goes down first because JPEG keeps no alpha.
        try{Canvas canvas=new Canvas(cropped);canvas.drawColor(Color.WHITE);exportCropCanvas(canvas,shown,region);
            try(OutputStream output=new FileOutputStream(file)){if(!cropped.compress(Bitmap.CompressFormat.JPEG,95,output))throw new IOException("File unavailable");}}
        catch(Exception e){file.delete();throw e;}
        finally{shown.recycle();cropped.recycle();}
        return file;
    }

    // Maps the on-screen crop square onto a 1024x1024 output canvas.
    void exportCropCanvas(Canvas canvas,Bitmap shown,Rect region){
        // crop.left/top become the origin and the crop width becomes 1024, so a 950-px crop scales
        // by about 1.08; the bitmap is drawn into region in source coordinates, just as onDraw
        // places the preview.
        float scale=1024F/crop.width();canvas.scale(scale,scale);canvas.translate(-crop.left,-crop.top);
        canvas.concat(display);canvas.drawBitmap(shown,null,new RectF(region),paint);
    }

    /**
     * Reads the bounds without decoding pixels and rejects files whose size can't be read; ready
     * is set only at the end, so touches, drawing and fit do nothing before then.
     */
    void load(File file) throws Exception {
        source = file;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        sourceWidth = options.outWidth;
        sourceHeight = options.outHeight;
        if (sourceWidth <= 0 || sourceHeight <= 0) throw new IOException("File unavailable");
        exif = PhotoFiles.orientation(file);
        preview = PhotoFiles.preview(file, 1600, 1600, false);
        orientation.set(PhotoFiles.orientationMatrix(exif, sourceWidth, sourceHeight));
        try {
            regions = BitmapRegionDecoder.newInstance(file.getPath(), false);
        } catch (IOException e) {
            // Files that BitmapRegionDecoder can't open get a larger 4000-px preview instead;
            // regions stays null, so refine never runs for them.
            Bitmap p = PhotoFiles.preview(file, 4000, 4000, false);
            preview.recycle();
            preview = p;
        }
        ready = true;
    }

    /**
     * EXIF orientations 5 to 8 include a quarter turn, so the displayed width and height swap.
     */
    int orientedWidth() { return exif >= 5 && exif <= 8 ? sourceHeight : sourceWidth; }
    int orientedHeight() { return exif >= 5 && exif <= 8 ? sourceWidth : sourceHeight; }


    void fit() {
        if (!ready || getWidth() == 0 || getHeight() == 0) return;
        // The crop square takes 88% of the shorter side: a 1080x1920 view gives 950.4.
        float size = Math.min(getWidth(), getHeight()) * 0.88F;
        crop.set((getWidth() - size) / 2F, (getHeight() - size) / 2F,
                (getWidth() + size) / 2F, (getHeight() + size) / 2F);
        // In crop mode base covers the square (the larger ratio); otherwise the whole image fits
        // in the view (the smaller ratio). For a 4000x3000 image that is max(0.2376,
        // 0.3168)=0.3168 versus min(0.27, 0.64)=0.27.
        base = cropMode ? Math.max(size / orientedWidth(), size / orientedHeight())
                : Math.min((float) getWidth() / orientedWidth(), (float) getHeight() / orientedHeight());
        zoom = 1;
        x = (getWidth() - orientedWidth() * base) / 2F;
        y = (getHeight() - orientedHeight() * base) / 2F;
        update();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // When zoomed in outside crop mode, a resize keeps the same content centred by shifting
        // half the size change, instead of refitting.
        if (ready && !cropMode && zoom > 1 && oldWidth > 0 && oldHeight > 0) {
            x += (width - oldWidth) / 2F;
            y += (height - oldHeight) / 2F;
            update();
        } else fit();
    }

    void scale(float value, float focusX, float focusY) {
        if (!ready) return;
        // Zoom stays between 1 and the larger of 8 and 1/base, so large images can still reach one
        // screen pixel per source pixel; the offset is rescaled about the focus so the point under
        // it stays put.
        value = Math.max(1, Math.min(Math.max(8, 1 / base), value));
        float ratio = value / zoom;
        x = focusX - (focusX - x) * ratio;
        y = focusY - (focusY - y) * ratio;
        zoom = value;
        update();
    }

    void update() {
        float scale = base * zoom;
        float width = orientedWidth() * scale;
        float height = orientedHeight() * scale;
        if (!cropMode) {
            // Outside crop mode, an image smaller than the view is centred on that axis, and a
            // larger one is kept from leaving a gap at either edge.
            x = width <= getWidth() ? (getWidth() - width) / 2F : Math.max(getWidth() - width, Math.min(0, x));
            y = height <= getHeight() ? (getHeight() - height) / 2F : Math.max(getHeight() - height, Math.min(0, y));
        }
        if (cropMode) {
            // In crop mode the image must cover the crop square; fit's covering base and zoom of
            // at least 1 make it wide enough for both bounds to hold.
            x = Math.max(crop.right - width, Math.min(crop.left, x));
            y = Math.max(crop.bottom - height, Math.min(crop.top, y));
        }
        // Source pixels are rotated first, then scaled, then offset in view pixels; inverse serves
        // touch mapping, refine and exportCrop.
        display.set(orientation); display.postScale(scale, scale); display.postTranslate(x, y);
        display.invert(inverse);
        generation++;
        invalidate();
        // Refinement is debounced, so a tile decode starts only after 80 ms with no further
        // update.
        removeCallbacks(refine);
        postDelayed(refine, 80);
    }

    // Decodes the visible part of the source at a sharper sample size than the preview.
    final Runnable refine = () -> {
        if (closed || regions == null || !ready) return;
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(visible);
        // The view rectangle, mapped into source pixels and clamped to the image, is the area to
        // decode.
        Rect rect = new Rect(Math.max(0, (int) Math.floor(visible.left)),
                Math.max(0, (int) Math.floor(visible.top)),
                Math.min(sourceWidth, (int) Math.ceil(visible.right)),
                Math.min(sourceHeight, (int) Math.ceil(visible.bottom)));
        if (rect.isEmpty()) return;
        int sample = 1;
        while (sample * 2 <= 1 / (base * zoom)) sample *= 2;
        // generation and the sample are captured now because the fields can change on the UI
        // thread while the decode runs.
        int expected = generation; int sampleSize = sample;
        decoder.execute(() -> {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Any failure, including running out of memory, leaves bitmap null, and nothing is
                // shown.
                bitmap = regions.decodeRegion(rect, options);
            } catch (Exception | OutOfMemoryError ignored) {}
            final Bitmap loaded = bitmap;
            // Back on the UI thread, a tile from an older generation or one that arrives after
            // close is recycled instead of shown.
            post(() -> {
                if (loaded == null) return;
                if (closed || expected != generation) {
                    loaded.recycle();
                    return;
                }
                Bitmap discarded = tile;
                tile = loaded;
                tileRect = rect;
                // The old tile is recycled only after the field points at the new one.
                if (discarded != null) discarded.recycle();
                invalidate();
            });
        });
    };

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!ready || preview == null) return;
        int save = canvas.save();
        canvas.concat(display);
        paint.setStyle(Paint.Style.FILL);
        // The preview is stretched over the full source rectangle so that display places it
        // exactly like the tile and strokes drawn over it.
        canvas.drawBitmap(preview, null, new RectF(0, 0, sourceWidth, sourceHeight), paint);
        Bitmap bitmap = tile;
        if (bitmap != null && tileRect != null)
            canvas.drawBitmap(bitmap, null, new RectF(tileRect), paint);
        drawStrokes(canvas);
        canvas.restoreToCount(save);
        // The overlay is drawn in view coordinates after restoring: four dark bands around the
        // square, a white border and a translucent inscribed circle.
        if (cropMode) {
            paint.setColor(0xa6101927);
            canvas.drawRect(0, 0, getWidth(), crop.top, paint);
            canvas.drawRect(0, crop.bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, crop.top, crop.left, crop.bottom, paint);
            canvas.drawRect(crop.right, crop.top, getWidth(), crop.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            paint.setColor(Color.WHITE);
            canvas.drawRect(crop, paint);
            paint.setColor(0x88ffffff);
            canvas.drawOval(crop, paint);
            // The shared paint is reset to fill and opaque white, because its alpha also applies
            // when the next frame and exportCropCanvas draw bitmaps.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
        }
    }

    void drawStrokes(Canvas canvas) {
        // Round caps make the tiny first segment of a stroke show as a dot.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        for (Stroke stroke : strokes) {
            p.setColor(stroke.color);
            p.setStrokeWidth(stroke.width);
            canvas.drawPath(stroke.path, p);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!ready || !isEnabled()) return true;
        if (!drawing) {
            pinch.onTouchEvent(event);
            gestures.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastX = event.getX(); lastY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && !pinch.isInProgress() && event.getPointerCount() == 1) {
                // A one-finger drag pans by the movement since the last event, and update then
                // clamps the offset.
                x += event.getX() - lastX; y += event.getY() - lastY;
                lastX = event.getX(); lastY = event.getY();
                update();
            } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // The pan goes on from where the finger that stays down is now.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays); lastY = event.getY(stays);
            }
            return true;
        }
        // While drawing, touch points are mapped into source pixels so strokes stay on the image
        // at any zoom.
        final float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A stroke can start only on the image; otherwise current stays null and the rest of
            // the gesture draws nothing.
            if (point[0] < 0 || point[1] < 0 || point[0] > sourceWidth || point[1] > sourceHeight) return true;
            // Converts 3 dp on screen into source pixels, with a minimum of 1: density 3 at scale
            // 0.27 gives 33.3.
            current = new Stroke(color, Math.max(1, 3 * getResources().getDisplayMetrics().density / (base * zoom)));
            current.path.moveTo(point[0], point[1]);
            // The 0.1-pixel segment gives a tap a visible dot.
            current.path.lineTo(point[0] + 0.1F, point[1] + 0.1F);
            strokes.add(current);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && current != null) {
            // Later points are clamped to the image edges.
            current.path.lineTo(Math.max(0, Math.min(sourceWidth, point[0])),
                    Math.max(0, Math.min(sourceHeight, point[1])));
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            current = null;
        }
        invalidate();
        return true;
    }

    void undo() {
        if (strokes.isEmpty()) return;
        strokes.remove(strokes.size() - 1);
        invalidate();
    }

    File export(Context context) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Halves the decode until it is at most 16 million pixels: 8000x6000 (48M) needs 2, giving
        // 4000x3000 (12M).
        while ((long) (sourceWidth / options.inSampleSize) * (sourceHeight / options.inSampleSize) > 16_000_000)
            options.inSampleSize *= 2;
        // The bitmap is mutable so strokes can be drawn straight onto the decoded pixels.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) throw new IOException("File unavailable");
        File file = File.createTempFile("hh-edit-", ".jpg", PhotoFiles.directory(context));
        try {
            Canvas canvas = new Canvas(bitmap);
            // Scaling by the decoded size over the source size lands the source-pixel strokes on
            // the sampled bitmap.
            canvas.scale((float) bitmap.getWidth() / sourceWidth, (float) bitmap.getHeight() / sourceHeight);
            drawStrokes(canvas);
            // DST_OVER paints white only behind the image, filling transparent pixels before the
            // JPEG drops alpha.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
            try (OutputStream output = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 97, output)) throw new IOException("File unavailable");
            }
            // The pixels and strokes are still unrotated, so the source's EXIF orientation is
            // written into the new file.
            ExifInterface exported = new ExifInterface(file.getPath());
            exported.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exif));
            exported.saveAttributes();
        } catch (Exception e) {
            file.delete();
            throw e;
        } finally {
            bitmap.recycle();
        }
        return file;
    }

    /**
     * Marks the view closed so that pending tiles are dropped, then recycles regions on the
     * decoder thread after any queued decode, and the bitmaps on the UI thread; shutdown lets
     * queued tasks finish.
     */
    void close() {
        closed = true;
        removeCallbacks(refine);
        decoder.execute(() -> {
            if (regions != null) regions.recycle();
            post(() -> {
                if (preview != null) preview.recycle();
                if (tile != null) tile.recycle();
            });
        });
        decoder.shutdown();
    }
}
