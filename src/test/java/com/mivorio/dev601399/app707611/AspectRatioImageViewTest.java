/*
 * Checks how AspectRatioImageView sizes itself around a 100x50 drawable, keeping its 2:1 shape.
 * viewOf builds the view from an attribute set giving the adjust flags and, in the second test, an
 * ancestor id with width and height ratios; measure then offers it at most the given space on both
 * axes. The tests read back the measured size to see which sides were adjusted and how the
 * ancestor's ratios capped them.
 */
package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The 100x50 intrinsic size gives every view here the 2:1 ratio the expected sizes follow.
     */
    private AspectRatioImageView viewOf(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * AT_MOST on both axes lets the view choose any size up to the given one.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsTheDrawableShapeIntoTheSpaceItsFlagsAdjust() {
        AspectRatioImageView both = viewOf(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build());
        measure(both, 300, 300);
        // In 300x300, a width of 300 keeps 2:1 with a height of 150, which fits.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Width only: the height follows the width.
        AspectRatioImageView widthOnly = viewOf(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build());
        widthOnly.setPadding(0, 5, 0, 5);
        widthOnly.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(200, widthOnly.getMeasuredWidth());
        // The exact width of 200 gives content height 200/2 = 100, plus the 5 + 5 padding, 110.
        assertEquals(110, widthOnly.getMeasuredHeight());
    }

    @Test
    public void capsTheSpaceByTheRatiosOfItsAncestor() {
        AspectRatioImageView view = viewOf(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ancestorId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build());
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        LinearLayout middle = new LinearLayout(app);
        // The ancestor is never measured or laid out here; its 400x400 is given only through these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(middle);
        // The LinearLayout between them makes the ancestor a grandparent, so the id is looked up
        // above the direct parent.
        middle.addView(view);

        measure(view, 300, 300);

        // Capped to 200x100 by the ancestor's 400x400 at ratios 0.5 and 0.25.
        assertEquals(200, view.getMeasuredWidth());
        // A width of 0.5 * 400 = 200 at 2:1 gives a height of 100, which is also the 0.25 * 400
        // cap.
        assertEquals(100, view.getMeasuredHeight());
    }
}
