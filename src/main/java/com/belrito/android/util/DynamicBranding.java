/*
 * Builds state-dependent backgrounds and text colors for call, dialpad, list and text-field views
 * from the colors of the ColorProvider held by the CallController singleton. Each public getter
 * reads the provider when called and returns a new drawable or ColorStateList, so nothing is
 * cached and a changed provider takes effect on the next call. Most backgrounds go through the
 * shared selector helpers, which register focused, then pressed, then a wildcard default. A
 * StateListDrawable uses the first entry whose state set matches, so the order of addState calls
 * decides which color wins when several states hold at once.
 */
package com.belrito.android.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.calling.R;

public class DynamicBranding {

    /**
     * Dialpad keys show the primary button color while focused or pressed and the content
     * background otherwise.
     */
    public static StateListDrawable getButtonDialpadBackground(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return getSelectorDrawable(ctx, colorProvider.getPrimaryButton(ctx), colorProvider.getPrimaryButton(ctx),
                colorProvider.getContentBackground(ctx));
    }

    /**
     * Same selector as the dialpad, but the resting color is the call overlay, so the bar stays
     * tinted rather than fully transparent.
     */
    public static StateListDrawable getCallBarBackground(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return getSelectorDrawable(ctx, colorProvider.getPrimaryButton(ctx), colorProvider.getPrimaryButton(ctx),
                colorProvider.getCallTransparentOverlay(ctx));
    }

    public static StateListDrawable getCallControlButtonBackground(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return getSelectorDrawable(ctx, colorProvider.getPrimaryButton(ctx), colorProvider.getPrimaryButton(ctx),
                colorProvider.getTransparent(ctx));
    }

    public static StateListDrawable getCallButtonBackground(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        // Unlike the other selectors, this one uses no brand color: a darker black tint for
        // focused or pressed and a lighter one at rest.
        return getSelectorDrawable(ctx, colorProvider.get25PercentBlack(ctx), colorProvider.get25PercentBlack(ctx),
                colorProvider.get10PercentBlack(ctx));
    }

    public static StateListDrawable getCallButtonUnderbar(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        // The white overlay is drawn over the primary color, so the primary shows through, changed
        // by whatever alpha the overlay color carries.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {
            new ColorDrawable(colorProvider.getPrimaryButton(ctx)),
            new ColorDrawable(colorProvider.getTransparentWhiteOverlay(ctx))
        });

        StateListDrawable resultDrawable = new StateListDrawable();
        // A disabled, selected view gets the layered look. This entry must come before the plain
        // selected entry, or that entry would match first and the layer would never be shown.
        resultDrawable.addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_selected },
                layerDrawable);
        resultDrawable.addState(new int[] { android.R.attr.state_selected },
                new ColorDrawable(colorProvider.getPrimaryButton(ctx)));
        resultDrawable.addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_enabled },
                new ColorDrawable(colorProvider.getTransparent(ctx)));
        // Any unselected view, enabled or not, is transparent.
        resultDrawable.addState(new int[] { -android.R.attr.state_selected },
                new ColorDrawable(colorProvider.getTransparent(ctx)));
        return resultDrawable;
    }

    public static StateListDrawable getCallButtonUnderbarActiveBackground(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { -android.R.attr.state_enabled },
                createRectangleDrawable(colorProvider.getCallTransparentOverlay(ctx)));
        // The wildcard must stay after the disabled entry; placed first, it would catch disabled
        // views too.
        drawable.addState(StateSet.WILD_CARD, createRectangleDrawable(colorProvider.getPrimaryButton(ctx)));
        return drawable;
    }

    public static StateListDrawable getListItemOverflowBackground(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        StateListDrawable drawable = new StateListDrawable();
        // Every highlight entry requires the enabled state, so a disabled view falls through to
        // the transparent wildcard even when selected, pressed or focused.
        drawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_selected },
                new ColorDrawable(colorProvider.getMenuCellSelected(ctx)));
        drawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
                new ColorDrawable(colorProvider.getMenuCellSelected(ctx)));
        drawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
                new ColorDrawable(colorProvider.getMenuCellSelected(ctx)));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(colorProvider.getTransparent(ctx)));
        return drawable;
    }

    public static ColorStateList getDialpadLetterTextColor(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        // Rows are tried in order. A pressed or focused view gets the reverse color. A selected
        // view that is neither gets the primary color, and anything else gets the secondary text
        // color. For example, pressed plus selected matches the first row.
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_pressed},
            new int[]{android.R.attr.state_focused},
            new int[]{-android.R.attr.state_pressed, android.R.attr.state_selected},
            new int[]{-android.R.attr.state_focused, android.R.attr.state_selected},
            StateSet.WILD_CARD
        };

        // Index-aligned with the states array; both must keep the same length and order.
        int[] colors = new int[]{
            colorProvider.getPrimaryButtonReverse(ctx),
            colorProvider.getPrimaryButtonReverse(ctx),
            colorProvider.getPrimaryButton(ctx),
            colorProvider.getPrimaryButton(ctx),
            colorProvider.getSecondaryContentText(ctx)
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Focused is listed before pressed, so a view that is both shows focusedColor. Every caller
     * here passes the same color for both.
     */
    private static StateListDrawable getSelectorDrawable(Context ctx, int focusedColor, int pressedColor, int defaultColor) {
        StateListDrawable out = new StateListDrawable();
        out.addState(new int[]{android.R.attr.state_focused}, createRectangleDrawable(focusedColor));
        out.addState(new int[]{android.R.attr.state_pressed}, createRectangleDrawable(pressedColor));
        out.addState(StateSet.WILD_CARD, createRectangleDrawable(defaultColor));

        return out;
    }

    /**
     * Returns a fresh instance on each call, so each state entry owns its own drawable.
     */
    private static GradientDrawable createRectangleDrawable(int color) {
        GradientDrawable out = new GradientDrawable();
        out.setShape(GradientDrawable.RECTANGLE);
        out.setColor(color);

        return out;
    }

    /**
     * getDimension returns pixels as a float, which is used unrounded as the corner radius.
     */
    public static StateListDrawable getPressableBackground(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return getSelectorDrawableWithCornerRadius(colorProvider.getPrimaryButton(ctx),
                colorProvider.getPrimaryButton(ctx),
                colorProvider.getTransparent(ctx),
                ctx.getResources().getDimension(R.dimen.viewOffsetSmallPlus));
    }

    private static StateListDrawable getSelectorDrawableWithCornerRadius(int focusedColor, int pressedColor,
            int defaultColor, float radiusInPx) {
        StateListDrawable out = new StateListDrawable();
        out.addState(new int[]{android.R.attr.state_focused},
                createRectangleDrawableWithCornerRadius(focusedColor, radiusInPx));
        out.addState(new int[]{android.R.attr.state_pressed}, createRectangleDrawableWithCornerRadius(pressedColor,
                        radiusInPx));
        out.addState(StateSet.WILD_CARD, createRectangleDrawableWithCornerRadius(defaultColor, radiusInPx));

        return out;
    }

    private static GradientDrawable createRectangleDrawableWithCornerRadius(int color, float radiusInPx) {
        GradientDrawable out = new GradientDrawable();
        out.setShape(GradientDrawable.RECTANGLE);
        out.setColor(color);
        // The radius applies to all four corners.
        out.setCornerRadius(radiusInPx);

        return out;
    }

    /**
     * Vertical gradient from startColor at the top to endColor at the bottom.
     */
    private static GradientDrawable createGradientDrawable(Context ctx, int startColor, int endColor, int angle) {
        GradientDrawable out = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{startColor, endColor});
        out.setShape(GradientDrawable.RECTANGLE);

        return out;
    }

    /**
     * width is a dimension resource id, converted to whole pixels by getDimensionPixelOffset.
     * stroke is the stroke color, drawn around all four edges.
     */
    private static GradientDrawable createNormalDrawableWithStroke(Context ctx, int color, int stroke, int width) {
        GradientDrawable out = new GradientDrawable();
        out.setShape(GradientDrawable.RECTANGLE);
        out.setColor(color);
        out.setStroke(ctx.getResources().getDimensionPixelOffset(width), stroke);

        return out;
    }

    public static ColorStateList getTintableStateColor(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        return makeColorStateList(colorProvider.getSymbolicGray(ctx), colorProvider.getPrimaryButton(ctx));
    }

    private static ColorStateList makeColorStateList(int disabledColor, int defaultColor) {
        // The empty state array matches any state, so it must stay last to act as the default
        // after the disabled entry.
        return new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}}, new int[]{
                disabledColor, defaultColor
            });
    }

    public static LayerDrawable getDialpadHeaderBackground(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        ColorDrawable underline = new ColorDrawable(colorProvider.getPrimarySeparator(ctx));
        ColorDrawable background = new ColorDrawable(colorProvider.getContentBackground(ctx));
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ underline, background });
        // Layer 1 is inset only at the bottom by viewOffsetMicro pixels, leaving a strip of the
        // separator color showing beneath the background.
        layerDrawable.setLayerInset(1, 0, 0, 0, ctx.getResources().getDimensionPixelOffset(R.dimen.viewOffsetMicro));
        return layerDrawable;
    }

    public static StateListDrawable getEditTextBackground(Context ctx) {
        ColorProvider colorProvider = CallController.getInstance().getColorProvider();
        StateListDrawable out = new StateListDrawable();
        // Focused fields get a primary-color stroke of viewOffsetNano width. Unfocused fields get
        // the separators color at viewOffsetPico width.
        out.addState(new int[]{android.R.attr.state_focused},
                getEditTextState(ctx, colorProvider.getContentBackground(ctx),
                colorProvider.getPrimaryButton(ctx), R.dimen.viewOffsetNano));
        out.addState(new int[]{-android.R.attr.state_focused},
                getEditTextState(ctx, colorProvider.getContentBackground(ctx),
                colorProvider.getSeparators(ctx), R.dimen.viewOffsetPico));
        out.addState(new int[]{android.R.attr.state_pressed},
                getEditTextState(ctx, colorProvider.getContentBackground(ctx),
                colorProvider.getPrimaryButton(ctx), R.dimen.viewOffsetNano));
        out.addState(new int[]{android.R.attr.enabled},
                getEditTextState(ctx, colorProvider.getContentBackground(ctx),
                colorProvider.getSeparators(ctx), R.dimen.viewOffsetPico));
        out.addState(new int[]{-android.R.attr.enabled},
                getEditTextState(ctx, colorProvider.getContentBackground(ctx),
                colorProvider.getSeparators(ctx), R.dimen.viewOffsetPico));

        return out;
    }

    /**
     * fill colors both layers; width is the stroke-width dimension resource id passed through to
     * the stroke helper.
     */
    private static LayerDrawable getEditTextState(Context ctx, int fill, int stroke, int width) {
        GradientDrawable underline = createNormalDrawableWithStroke(ctx, fill, stroke, width);
        GradientDrawable base = createRectangleDrawable(fill);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ underline, base });
        // The plain base layer covers the stroked layer everywhere except a bottom band of
        // viewOffsetSmallish pixels, so only the lower part of the stroke stays visible as an
        // underline.
        layerDrawable.setLayerInset(1, 0, 0, 0, ctx.getResources().getDimensionPixelOffset(R.dimen.viewOffsetSmallish));
        return layerDrawable;
    }
}
