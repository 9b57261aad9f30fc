package im.heyhello;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.ImageView;

/**
 * Shows one of the app's icons, R.drawable.ic_ plus the name with "-" turned into "_" (so
 * "chat-filled" is ic_chat_filled), tinted in a single colour and scaled to the view's size.
 */
final class UiIcon extends ImageView {
    UiIcon(Context context, String name, int colour) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setImageDrawable(drawable(context, name, colour));
    }

    /**
     * The same icon as a drawable of 24 dp intrinsic size, so callers that use intrinsic bounds get
     * a 24 dp icon; a caller that sets other bounds gets the icon stretched to them.
     */
    static Drawable drawable(Context context, String name, int colour) {
        int id = context.getResources().getIdentifier("ic_" + name.replace('-', '_'), "drawable", context.getPackageName());
        Drawable icon = context.getDrawable(id).mutate();
        icon.setTint(colour);
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LayerDrawable value = new LayerDrawable(new Drawable[]{icon});
        value.setLayerSize(0, size, size);
        value.setLayerGravity(0, Gravity.FILL);
        value.setBounds(0, 0, size, size);
        return value;
    }
}
