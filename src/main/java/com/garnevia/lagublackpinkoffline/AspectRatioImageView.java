/*
 * Image view that sizes itself from its drawable's aspect ratio, optionally capped by a scaled
 * size of a chosen ancestor. The constructor reads a flags bitmask, an ancestor id and two ratios
 * from XML attributes once. onMeasure then shrinks the available width and height to that
 * ancestor's scaled size and picks one of three ways to size: height from width, width from
 * height, or a best fit in both, each passed to ImageView as EXACTLY specs. Without a drawable,
 * without flags, or when the needed intrinsic size is not positive, measuring falls back to
 * ImageView unchanged.
 */
package com.garnevia.lagublackpinkoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set when flag bit 1 is on; when widthFromHeight is also set, both dimensions are fitted
     * together instead.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * Id of the ancestor whose size, times the ratios, caps this view; used only if at least one
     * ratio is not 1.
     */
    private final int parentId;
    /**
     * Fraction of the ancestor's width allowed; the attribute default is 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs, defStyles);
        TypedArray a;
        int value;
        a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyles, 0);
        // bit 1: height from width, bit 2: width from height
        value = a.getInt(R.styleable.AspectRatioImageView_flags, 0);
        heightFromWidth = (value & 1) == 1;
        // A flags value of 3 turns on both, which selects the fit-inside-both branch in onMeasure.
        widthFromHeight = (value & 2) == 2;
        // No id means no ancestor cap; the search in onMeasure is skipped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parent, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int specifiedWidth, int specifiedHeight) {
        final int specifiedWidthMode = MeasureSpec.getMode(specifiedWidth);
        final int specifiedHeightMode = MeasureSpec.getMode(specifiedHeight);
        int specifiedWidthSize = MeasureSpec.getSize(specifiedWidth);
        int specifiedHeightSize = MeasureSpec.getSize(specifiedHeight);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Content box available from the specs; padding is taken off here and added back to the
        // final specs.
        double maxWidth = MeasureSpec.getSize(specifiedWidth) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(specifiedHeight) - paddingHeight;

        // get parent reference if available
        if ((parentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
            View parent = getParent() instanceof View ? (View) getParent() : null;
            // Climbs one level per loop until the id matches or a parent that is not a View, such
            // as the view root, ends the chain.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    // get parent dimension
                    ViewGroup.LayoutParams lp;
                    lp = parent.getLayoutParams();
                    if (lp != null) {
                        final double parentWidth;
                        final double parentHeight;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they use the measured width instead. For
                        // example, lp.width 400, widthRatio 0.5 and 20 px of padding give 180.
                        if (lp.width > 0) {
                            parentWidth = lp.width * widthRatio - paddingWidth;
                        } else {
                            parentWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
                        }
                        if (lp.height > 0) {
                            parentHeight = lp.height * heightRatio - paddingHeight;
                        } else {
                            parentHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                        }

                        // calculate maxWidth
                        if ((parentWidth > 0) && (maxWidth > parentWidth)) {
                            maxWidth = parentWidth;
                        }

                        // calculate maxHeight
                        if ((parentHeight > 0) && (maxHeight > parentHeight)) {
                            maxHeight = parentHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                if ((d.getIntrinsicWidth() > 0) && (d.getIntrinsicHeight() > 0)) {
                    // The smaller scale makes the drawable fit inside both limits: a 200x100
                    // drawable in a 300x300 box gives min(1.5, 3) = 1.5 and a 300x150 content box.
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    double scale = Math.min(
                            Math.abs(maxWidth / d.getIntrinsicWidth()),
                            Math.abs(maxHeight / d.getIntrinsicHeight()));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (d.getIntrinsicWidth() * scale + 0.5) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int) (d.getIntrinsicHeight() * scale + 0.5) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(specifiedWidth, specifiedHeight);
                }
            }
            else {
                // The width spec is kept as given; height is maxWidth times intrinsic height over
                // intrinsic width, so maxWidth 300 with a 200x100 drawable gives 150 plus vertical
                // padding.
                if (heightFromWidth) {
                    final double intrinsicWidth = d.getIntrinsicWidth();
                    if (intrinsicWidth > 0) {
                        // Keep the image aspect ratio
                        super.onMeasure(
                                specifiedWidth,
                                MeasureSpec.makeMeasureSpec(
                                        (int) (
                                            0.5 + (
                                                (maxWidth * d.getIntrinsicHeight()) /
                                                    intrinsicWidth
                                            )
                                        ) + paddingHeight,
                                        MeasureSpec.EXACTLY));
                    }
                    else {
                        super.onMeasure(specifiedWidth, specifiedHeight);
                    }
                }
                else if (widthFromHeight) {
                    final double intrinsicHeight = d.getIntrinsicHeight();
                    if (intrinsicHeight > 0) {
                        // Keep the image aspect ratio
                        super.onMeasure(
                                MeasureSpec.makeMeasureSpec(
                                        (int) (
                                            0.5 + (
                                                (maxHeight * d.getIntrinsicWidth()) /
                                                    intrinsicHeight
                                            )
                                        ) + paddingWidth,
                                        MeasureSpec.EXACTLY),
                                specifiedHeight);
                    }
                    else {
                        super.onMeasure(specifiedWidth, specifiedHeight);
                    }
                }
                else {
                    super.onMeasure(specifiedWidth,specifiedHeight);
                }
            }
        }
        else {
            // No drawable set
            super.onMeasure(specifiedWidth,specifiedHeight);
        }
    }
}
