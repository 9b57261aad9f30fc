package im.heyhello;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The app's dialog look and its shared button and press backgrounds. Colours are MainActivity's
 * palette (BLUE, INK), repeated here because these helpers also serve the other activities.
 */
final class UiDialogs {
    private static final int BLUE = 0xff246bfd, PRESS = 0x1f142543;

    /**
     * AlertDialog.Builder on the HeyDialog theme. Every dialog it creates is built at once and
     * styled by style(), so its window and buttons already have the app's look when it shows. With
     * menu set the dialog is a sheet at the bottom of the screen.
     */
    static class Builder extends AlertDialog.Builder {
        boolean menu;

        Builder(Context context) {
            super(context, R.style.HeyDialog);
        }

        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            // Builds the content now (show() then skips it), so the buttons exist for style().
            dialog.create();
            style(dialog, menu);
            return dialog;
        }
    }

    /**
     * Rounded white window, inset from the screen edges; a menu fills the width at the bottom with
     * only its top corners rounded and slides in. The positive button gets the primary look, the
     * negative and neutral buttons the secondary one. The buttons exist only once the dialog is
     * created, so this runs after create() or from an OnShowListener, and may run again.
     */
    static void style(AlertDialog dialog, boolean menu) {
        Context context = dialog.getContext();
        Window window = dialog.getWindow();
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.WHITE);
        if (menu) {
            float radius = dp(context, 24);
            panel.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
            window.setBackgroundDrawable(panel);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        } else {
            panel.setCornerRadius(dp(context, 20));
            window.setBackgroundDrawable(new InsetDrawable(panel, dp(context, 16)));
        }
        for (int which : new int[]{AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            Button item = dialog.getButton(which);
            if (item == null) continue;
            button(item, which == AlertDialog.BUTTON_POSITIVE);
            item.setMinWidth(dp(context, 72));
            item.setPadding(dp(context, 16), 0, dp(context, 16), 0);
            // The buttons sit side by side in the dialog's button bar, a LinearLayout.
            ((LinearLayout.LayoutParams) item.getLayoutParams()).setMarginStart(dp(context, 8));
        }
    }

    /**
     * Flat rounded button: primary is white on blue, secondary blue on pale blue. A disabled
     * button turns grey in both, so it reads as disabled whichever look it has. Calling it again
     * switches the look, as the photo editor's draw toggle does.
     */
    static void button(Button button, boolean primary) {
        Context context = button.getContext();
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        button.setTextColor(new ColorStateList(states, new int[]{0xffa7b2c4, primary ? Color.WHITE : BLUE}));
        StateListDrawable fill = new StateListDrawable();
        fill.addState(states[0], shape(context, 0xffe9edf3, 12));
        fill.addState(states[1], shape(context, primary ? BLUE : 0xffedf3ff, 12));
        // Mutated before it is set: the view mutates a background it tints (the null tint above
        // counts), and a mutate after the state is set leaves the fill on its disabled entry.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(PRESS), fill, null).mutate());
    }

    /**
     * Background of the given colour (transparent allowed) and corner radius in dp that shows a
     * ripple, kept inside the same rounded shape, while pressed.
     */
    static Drawable ripple(Context context, int colour, int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(PRESS), shape(context, colour, radiusDp), shape(context, Color.WHITE, radiusDp));
    }

    private static GradientDrawable shape(Context context, int colour, int radiusDp) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(colour);
        value.setCornerRadius(dp(context, radiusDp));
        return value;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
