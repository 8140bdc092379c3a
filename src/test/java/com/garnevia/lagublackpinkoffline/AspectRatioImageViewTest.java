/*
 * Checks how AspectRatioImageView measures itself under Robolectric. The view helper builds one
 * from attributes (a flags value, a parent id and a width ratio of 0.5), with or without a 200 by
 * 100 drawable. measure runs one measure pass and reads back both sides, and each test compares
 * them with the drawable's 2:1 ratio.
 */
package com.garnevia.lagublackpinkoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A loose bound, so the side the view derives is not clipped by the spec.
     */
    private static final int AT_MOST_1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

    private static AspectRatioImageView view(String flags, boolean drawable) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, flags)
                .addAttribute(R.attr.parent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        if (drawable) {
            // The intrinsic size of 200 by 100 gives the 2:1 ratio that every expected size below
            // is worked from.
            ShapeDrawable d = new ShapeDrawable();
            d.setIntrinsicWidth(200);
            d.setIntrinsicHeight(100);
            v.setImageDrawable(d);
        }
        return v;
    }

    private static int[] measure(AspectRatioImageView v, int widthSpec, int heightSpec) {
        v.measure(widthSpec, heightSpec);
        return new int[] {v.getMeasuredWidth(), v.getMeasuredHeight()};
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void sizesOneSideFromTheOtherOrFitsInsideBoth() {
        // Flag 1: the exact width of 300 stays and the height follows the ratio, 300 * 100 / 200 =
        // 150.
        assertEquals(150, measure(view("1", true), exactly(300), AT_MOST_1000)[1]);
        // Flag 2: the exact height of 50 stays and the width follows, 50 * 200 / 100 = 100.
        assertEquals(100, measure(view("2", true), AT_MOST_1000, exactly(50))[0]);
        // Flag 3 with 300 by 300: the largest 2:1 box inside it is 300 wide and 150 high.
        int[] both = measure(view("3", true), exactly(300), exactly(300));
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void namedAncestorCapsTheScaledSide() {
        AspectRatioImageView v = view("1", true);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id matches the parent attribute, @android:id/content, so this frame rather than the
        // inner one supplies the 400 that the width ratio scales.
        ancestor.setId(android.R.id.content);
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(inner, new FrameLayout.LayoutParams(400, 400));
        inner.addView(v);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // Width cap 400 * 0.5 = 200, so the height is 200 * 100 / 200.
        assertEquals(100, measure(v, exactly(300), AT_MOST_1000)[1]);
    }

    @Test
    public void withoutDrawableTheGivenSpecsStay() {
        // With no drawable there is no ratio to keep, so both exact specs come back unchanged.
        int[] size = measure(view("3", false), exactly(300), exactly(70));
        assertEquals(300, size[0]);
        assertEquals(70, size[1]);
    }
}
