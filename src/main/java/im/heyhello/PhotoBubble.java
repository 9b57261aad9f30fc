/*
 * Builds a chat bubble showing a photo cropped to fill rounded corners, with a timestamp pill in
 * the bottom-right corner. bitmap() sets the image and resizes the bubble from the static size()
 * calculation. This requires the bubble to already have layout params from a parent.
 */
package im.heyhello;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class PhotoBubble extends FrameLayout {
    final RoundedImageView image;
    final TextView time;
    final float density = getResources().getDisplayMetrics().density;
    final int maxWidth;
    PhotoBubble(Context context, int maxWidth) {
        super(context);
        this.maxWidth = maxWidth;
        image = new RoundedImageView(context, 13 * density);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(0xffe3edfb);
        addView(image, new LayoutParams(-1, -1));
        time = new TextView(context);
        time.setTextSize(10);
        time.setTextColor(Color.WHITE);
        time.setGravity(Gravity.CENTER);
        time.setPadding(dp(6), dp(2), dp(6), dp(2));
        GradientDrawable label = new GradientDrawable();
        label.setColor(0x66000000);
        label.setCornerRadius(dp(10));
        time.setBackground(label);
        LayoutParams timeParams = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        timeParams.setMargins(dp(6), dp(6), dp(6), dp(6));
        addView(time, timeParams);
        setTag("photo-bubble");
    }
    int dp(int value) { return Math.round(value * density); }
    /**
     * Example with maxWidth 600 and density 2: 1200x800 gives 600x400, while 1000x3000 starts at
     * 525x1575, exceeds the 725 cap, and becomes 242x725.
     */
    static int[] size(int width, int height, int maxWidth, float density) {
        // Portrait images start narrower than the available width
        float portraitWidth = Math.min(maxWidth, maxWidth * .875f);
        float base = width >= height ? maxWidth : portraitWidth;
        float scaledWidth = base;
        // Clamping both dimensions to at least 1 avoids division by zero for empty or zero-sized
        // images.
        float scaledHeight = base * Math.max(1, height) / Math.max(1, width);
        float maxHeight = portraitWidth + 100 * density;
        if (scaledHeight > maxHeight) {
            scaledWidth *= maxHeight / scaledHeight;
            scaledHeight = maxHeight;
        }
        float minWidth = 96 * density;
        float minHeight = 120 * density;
        // Width is kept within [96dp, maxWidth] but height is only floored, so a 3000x500 image at
        // maxWidth 600 becomes 600x240 and its excess is cropped.
        int bubbleWidth = Math.round(Math.min(maxWidth, Math.max(minWidth, scaledWidth)));
        int bubbleHeight = Math.round(Math.max(minHeight, scaledHeight));
        return new int[] {bubbleWidth, bubbleHeight};
    }
    void bitmap(Bitmap value) {
        image.setImageBitmap(value);
        int[] wanted = size(value.getWidth(), value.getHeight(), maxWidth, density);
        // Fails if the bubble has no layout params yet.
        getLayoutParams().width = wanted[0];
        getLayoutParams().height = wanted[1];
        requestLayout();
    }
}
