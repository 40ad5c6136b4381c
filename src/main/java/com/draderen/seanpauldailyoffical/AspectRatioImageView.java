/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, optionally capped by
 * a fraction of a chosen ancestor view's size. The constructor reads the adjust mask, the ancestor
 * id and two ratios from XML attributes once. onMeasure then works out the space available (spec
 * size minus padding) and lowers it to the ancestor cap. For the adjusted axes it passes EXACTLY
 * specs to ImageView's own measuring; every other case falls through to plain ImageView measuring.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: bit 1 adjusts the width and bit 2 adjusts the height. A value of 3
		// adjusts both.
		adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// The default of -1 means no ancestor cap, and onMeasure skips the ancestor walk entirely.
		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1.0, and the ancestor is only consulted when at least one of them
		// differs from 1.0, so an ancestor id with both ratios left at 1.0 has no effect.
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		typedArray.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// An UNSPECIFIED spec (as in a scroll container) sets no limit on its axis.
		double maxWidth = widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSpecSize-paddingWidth;
		double maxHeight = heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSpecSize-paddingHeight;
		if(parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)){
			// Walk up the view ancestors until the one with the configured id is found.
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while(parent != null){
				if(parent.getId() == parentId){
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if(params != null){
						// Uses the ancestor's fixed layout size when it is positive, otherwise its
						// last measured size; e.g. a 400px-wide ancestor with widthRatio 0.5 and
						// 20px of horizontal padding gives a cap of 400*0.5-20 = 180.
						double maxParentWidth = ((params.width > 0)?params.width:parent.getMeasuredWidth())*widthRatio-paddingWidth;
						double maxParentHeight = ((params.height > 0)?params.height:parent.getMeasuredHeight())*heightRatio-paddingHeight;
						// A cap that is not positive (an ancestor not measured yet, or padding
						// larger than the share) is ignored, and a cap can only lower a limit,
						// never raise it.
						if(maxParentWidth > 0 && maxWidth > maxParentWidth){
							maxWidth = maxParentWidth;
						}
						if(maxParentHeight > 0 && maxHeight > maxParentHeight){
							maxHeight = maxParentHeight;
						}
					}
					// The walk stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if(intrinsicWidth > 0 && intrinsicHeight > 0){
					// Taking the smaller scale fits both limits while keeping the aspect ratio;
					// e.g. a 200x100 drawable in a 300x300 space gives min(1.5, 3) = 1.5, so it
					// measures 300x150 plus padding.
					double multiplier = Math.min(Math.abs(maxWidth/intrinsicWidth), Math.abs(maxHeight/intrinsicHeight));
					if(Double.isInfinite(multiplier)) multiplier = 1; // no limit: the drawable's own size
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back because the limits excluded it.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int) (multiplier * intrinsicWidth + 0.5)) + paddingWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(((int) (multiplier * intrinsicHeight + 0.5)) + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					// Drawables without a positive intrinsic size fall back to normal measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if(intrinsicWidth > 0){
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// The incoming width spec is kept and only the height is derived; e.g. 300px
					// available over a 200px-wide drawable gives 1.5, so a 100px-tall drawable is
					// made 150px tall plus padding.
					double multiplier = maxWidth/intrinsicWidth;
					if(Double.isInfinite(multiplier)) multiplier = 1; // no limit: the drawable's own size
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(((int) (multiplier * intrinsicHeight + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if(intrinsicHeight > 0){
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// Mirrors the width case: the height spec is kept and the width is scaled by
					// available height over intrinsic height.
					double multiplier = maxHeight / intrinsicHeight;
					if(Double.isInfinite(multiplier)) multiplier = 1; // no limit: the drawable's own size
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int) (multiplier * intrinsicWidth + 0.5)) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// An adjust value of 0 leaves the view sized like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
