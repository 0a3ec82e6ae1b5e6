/*
 * An ImageView that measures itself to keep its drawable's aspect ratio. The constructor reads,
 * once, which sides to adjust, an optional ancestor id and two ratios. onMeasure takes the space
 * left in the measure specs after padding and may shrink it to a ratio of the nearest ancestor
 * with that id. It then passes exact specs for the adjusted sides to ImageView's own measuring.
 */
package com.mivorio.dev601399.app707611;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Flag bits: 1 adjusts the width, 2 adjusts the height.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		// A value of 3 sets both flags; the default 0 sets neither, so the view measures like a
		// plain ImageView.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no ancestor id; onMeasure then skips the ancestor lookup.
		ancestorId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);
		// With both ratios left at 1.0, onMeasure skips the ancestor lookup even if an ancestor id
		// is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// The attribute array must not be read after recycle.
		a.recycle();
	}
	
	/** Holds value of property adjustWidth. */
	private final boolean adjustWidth;
	
	/** Holds value of property adjustHeight. */
	private final boolean adjustHeight;
	
	private final int ancestorId;
	
	private final double widthRatio;
	
	private final double heightRatio;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // getSize ignores the spec mode, so these are the spec sizes minus padding and can be
        // negative.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (ancestorId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
        	ViewParent startParent = getParent();
        	View ancestor = startParent instanceof View ? (View) startParent : null;
        	
        	// Walk up the hierarchy to the ancestor with the configured id.
        	while (ancestor != null) {
        		if (ancestor.getId() == ancestorId) {
        			ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams ();
        			
        			if (layoutParams != null) {
        				// A positive fixed layout width wins; MATCH_PARENT and WRAP_CONTENT are
        				// negative, so the ancestor's last measured width is used instead.
        				// Example: width 400, ratio 0.5 and padding 20 give 180.
        				double newAvailableWidth = layoutParams.width > 0 ? 
        						(layoutParams.width * widthRatio) - horizontalPadding:
        						(ancestor.getMeasuredWidth() * widthRatio) - horizontalPadding;
        				double newAvailableHeight = layoutParams.height > 0 ? 
        						(layoutParams.height * heightRatio) - verticalPadding:
        						(ancestor.getMeasuredHeight() * heightRatio) - verticalPadding;

        				// The ancestor can only shrink the available size; a non-positive result
        				// is ignored.
        				if (newAvailableHeight > 0 && availableHeight > newAvailableHeight) {
        					availableHeight = newAvailableHeight;
        				}
        				if (newAvailableWidth > 0 && availableWidth > newAvailableWidth) {
        					availableWidth = newAvailableWidth;
        				}
        			}
        			
        			// Stops at the nearest matching ancestor.
        			ancestor = null;
        		} else {
        			ViewParent nextParent = ancestor.getParent();
        			// A parent that is not a View ends the walk with no match, leaving the sizes
        			// unchanged.
        			ancestor = nextParent instanceof View ? (View) nextParent : null;
        		}
        	}
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
        	if (adjustWidth && adjustHeight) {
        		double drawableWidth = drawable.getIntrinsicWidth();
        		double drawableHeight = drawable.getIntrinsicHeight();

        		// Drawables without an intrinsic size report -1, so they fall back to plain
        		// measuring.
        		if (drawableWidth > 0 && drawableHeight > 0) {
        			// The smaller factor makes the drawable fit both sides. Example: 300x300
        			// available and a 100x50 drawable give scale min(3, 6) = 3, so 300x150 plus
        			// padding.
        			double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));

        			// Adding 0.5 before the int cast rounds to the nearest pixel; EXACTLY makes
        			// ImageView take these sizes.
        			super.onMeasure(
        					MeasureSpec.makeMeasureSpec((int)(drawableWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
        					MeasureSpec.makeMeasureSpec((int)(drawableHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (adjustWidth) {
        		double drawableWidth = drawable.getIntrinsicWidth();

        		if (drawableWidth > 0) {
	        		double drawableHeight = drawable.getIntrinsicHeight();
	        		
	        		// Width keeps the incoming spec and height follows from the available width.
	        		// Example: 200 wide with a 100x50 drawable gives 100 plus vertical padding.
	        		super.onMeasure(
	        				widthMeasureSpec,
	        				MeasureSpec.makeMeasureSpec((int)((availableWidth * drawableHeight / drawableWidth) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (adjustHeight) {
        		double drawableHeight = drawable.getIntrinsicHeight();

        		if (drawableHeight > 0) {
	        		double drawableWidth = drawable.getIntrinsicWidth();
	        		
	        		// Height keeps its spec and width is derived. Example: 100 high with a 100x50
	        		// drawable gives 200 plus horizontal padding.
	        		super.onMeasure(
	        				MeasureSpec.makeMeasureSpec((int)((drawableWidth * availableHeight / drawableHeight) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
	        				heightMeasureSpec);
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
