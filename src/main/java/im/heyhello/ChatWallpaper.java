/*
 * Draws a tiled chat background: a flat blue fill, then a grid of outlined doodles laid out in dp
 * units by scaling the canvas by the screen density.
 */
package im.heyhello;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class ChatWallpaper extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	ChatWallpaper(float density) {
		this.density = density;
	}

	@Override public void draw(Canvas canvas) {
		canvas.drawColor(0xffedf5ff);
		canvas.save();
		canvas.scale(density, density);
		paint.setColor(0xffdcecff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.2f);
		float step = 62f;
		// The +1 on each count adds one more tile past the last full one, so partly visible tiles
		// at the edges are also drawn.
		for (int row = 0; row < getBounds().height() / density / step + 1; ++row)
			for (int column = 0; column < getBounds().width() / density / step + 1; ++column) {
				canvas.save();
				// Tiles sit 62dp apart and odd rows shift 25dp right; row 1, column 2 lands at
				// (164, 84).
				canvas.translate(column * step + (row % 2) * 25 + 15, row * step + 22);
				// Rotation cycles through -18, 0 and 18 degrees; row 1, column 2 gives -18.
				canvas.rotate((((row + column) % 3) - 1) * 18);
				// The shape cycles through bubble, star, heart and face; row 1, column 2 gives (3
				// + 2) % 4 = 1, a star.
				switch ((row * 3 + column) % 4) {
					case 0 -> { canvas.drawRoundRect(-8, -6, 8, 6, 5, 5, paint); Path tail = new Path(); tail.moveTo(-5, 6); tail.lineTo(-7, 10); tail.lineTo(0, 6); canvas.drawPath(tail, paint); }
					case 1 -> { Path star = new Path(); for (int point = 0; point < 10; ++point) { double angle = -Math.PI / 2 + point * Math.PI / 5; float radius = point % 2 == 0 ? 9 : 4; float x = (float)Math.cos(angle) * radius, y = (float)Math.sin(angle) * radius; if (point == 0) star.moveTo(x, y); else star.lineTo(x, y); } star.close(); canvas.drawPath(star, paint); }
					case 2 -> { Path heart = new Path(); heart.moveTo(0, 8); heart.cubicTo(-18, -2, -6, -13, 0, -5); heart.cubicTo(6, -13, 18, -2, 0, 8); canvas.drawPath(heart, paint); }
					default -> { canvas.drawCircle(0, 0, 8, paint); canvas.drawCircle(-3, -2, .5f, paint); canvas.drawCircle(3, -2, .5f, paint); canvas.drawArc(-4, -2, 4, 5, 10, 160, false, paint); }
				}
				canvas.restore();
			}
		canvas.restore();
	}
	/**
	 * Alpha and color filter reach only the doodle paint; the background fill ignores them.
	 */
	@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
	@Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
	/**
	 * Reported as opaque because draw always fills the whole canvas with an opaque color first.
	 */
	@Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
