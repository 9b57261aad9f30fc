package im.heyhello;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * Image view whose picture is clipped to corners of the given radius in pixels. The clip is
 * applied while drawing, so it also holds when the view is drawn into a software canvas.
 */
final class RoundedImageView extends ImageView {
    final float radius;
    final Path clip = new Path();

    RoundedImageView(Context context, float radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
