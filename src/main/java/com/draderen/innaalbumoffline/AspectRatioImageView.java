package com.draderen.innaalbumoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes one or both dimensions from the drawable's intrinsic aspect ratio,
 * optionally capped by a scaled size of a chosen ancestor view.
 */
public class AspectRatioImageView extends ImageView
{
	/* Boolean flags to determine ... */
	//
	private final boolean	adjustWidthToRatio;			// . . . whether width is adjusted
	private final boolean	adjustHeightToRatio;		// . . . whether height is adjusted
	private final int		referenceViewId;

	/* Multiplying values for read properties. */
	//
	private final double	widthRatio;
	private final double	heightRatio;


	/**
	 * Constructor of this class.
	 *
	 * @param context
	 *            Context - the Android application context.
	 * @param attrs
	 *            AttributeSet - the attribute set of the XML packet which defines the relevant behaviour..
	 */
	//
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Constructor of this class.
	 *
	 * @param context
	 *            Context - the Android application context.
	 * @param attrs
	 *            AttributeSet - the attribute set of the XML packet which defines the relevant behaviour..
	 * @param defStyle
	 *            int - the default style attribute.
	 */
	//
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		// Proceed by calling the constructor of the base class.
		//
		super(context, attrs, defStyle);

		TypedArray	a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit mask: 0x01 adjusts width, 0x02 adjusts height, 3 adjusts
		// both; the default 0 leaves plain ImageView measuring.
		adjustWidthToRatio		= ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
		adjustHeightToRatio		= ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
		// NO_ID means no reference view, which skips the ancestor search in onMeasure.
		referenceViewId			= a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio				= a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio				= a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int w = getPaddingLeft() + getPaddingRight();
		int h = getPaddingTop() + getPaddingBottom();
		double allotedSpaceW = MeasureSpec.getSize(widthMeasureSpec) - w;
		double allotedSpaceH = MeasureSpec.getSize(heightMeasureSpec) - h;

		// The ancestor cap applies only when a reference id is set and at least one ratio differs
		// from 1.0.
		if(referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View parentView = (View)getParent();
			do
			{
				if(parentView == null)
					break;
				if(parentView.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams data = parentView.getLayoutParams();
					double allotedRefW = 0;
					double allotedRefH = 0;
					if(data != null)
					{
						// A positive fixed layout size wins; match and wrap values are negative,
						// so the measured size is used. Example: reference 400 px wide, widthRatio
						// 0.5, horizontal padding 20 gives a cap of 180.
						allotedRefW = data.width > 0 ? data.width : parentView.getMeasuredWidth();
						allotedRefW = ((allotedRefW * widthRatio) - w);

						allotedRefH = data.height > 0 ? data.height : parentView.getMeasuredHeight();
						allotedRefH = ((allotedRefH * heightRatio) - h);
					}
					// Only a positive cap applies, and it can only shrink the allotted space,
					// never enlarge it.
					if(allotedRefW > 0 && allotedSpaceW > allotedRefW)
						allotedSpaceW = allotedRefW;
					if(allotedRefH > 0 && allotedSpaceH > allotedRefH)
						allotedSpaceH = allotedRefH;
					break;
				}
				parentView = (View)parentView.getParent();
			} while(true);
		}

		Drawable d = getDrawable();
		if(d == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if(adjustWidthToRatio && adjustHeightToRatio)
		{
			double intrinsicW = d.getIntrinsicWidth();
			double intrinsicH = d.getIntrinsicHeight();

			// Guards the divisions below; drawables without an intrinsic size report -1.
			if(intrinsicW > 0 && intrinsicH > 0)
			{
				double ratioWidth	= allotedSpaceW / intrinsicW;
				double ratioHeight	= allotedSpaceH / intrinsicH;

				// The smaller scale keeps the image inside both allotted sizes. Example: 200x100
				// intrinsic in 300x300 gives scales 1.5 and 3.0, uses 1.5, so 300x150 plus
				// padding; adding 0.5 rounds to nearest.
				double ratioUse		= Math.min(Math.abs(ratioWidth), Math.abs(ratioHeight));
				// An unspecified size, such as the height inside a vertical scroll, bounds nothing,
				// so the other size alone gives the scale.
				if(heightSpecMode == MeasureSpec.UNSPECIFIED)
					ratioUse = Math.abs(ratioWidth);
				else if(widthSpecMode == MeasureSpec.UNSPECIFIED)
					ratioUse = Math.abs(ratioHeight);

				// Adjust the size of the frame that will be drawn.
				//
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + intrinsicW * ratioUse) + w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(0.5 + intrinsicH * ratioUse) + h, MeasureSpec.EXACTLY));
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if(adjustWidthToRatio)
		{
			double intrinsicW = d.getIntrinsicWidth();
			if(intrinsicW > 0)
			{
				double intrinsicH = d.getIntrinsicHeight();

				// Width follows the given spec; height comes from the allotted width. Example:
				// allotted width 300, intrinsic 200x100 gives height 150 plus vertical padding.
				super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(0.5 + allotedSpaceW * intrinsicH / intrinsicW) + h, MeasureSpec.EXACTLY));
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if(adjustHeightToRatio)
		{
			double intrinsicH = d.getIntrinsicHeight();
			if(intrinsicH > 0)
			{
				// Height follows the given spec; width comes from the allotted height, e.g.
				// allotted height 150, intrinsic 200x100 gives width 300 plus horizontal padding.
				double intrinsicW = d.getIntrinsicWidth();

				// Adjust the size of the frame that will be drawn.
				//
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + allotedSpaceH * intrinsicW / intrinsicH) + w, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			// adjustWidthToRatio == false && adjustHeightToRatio == false -> neither.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
