/*
 * Checks how AspectRatioImageView measures itself from its adjust attribute, built through a
 * Robolectric attribute set with a 200x100 ShapeDrawable as image. measure applies a width and a
 * height spec and returns the measured pair, so each test compares expected sizes traced from the
 * 2:1 ratio, padding and the limits the specs set. The last test inflates album.xml to check the
 * cap taken from a share of the root's height.
 */
package com.draderen.innaalbumoffline;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Measuring of AspectRatioImageView set from XML attributes, with a 200x100 (or 100x100) drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * Short names so the measure calls read as mode, size pairs.
	 */
	private static final int EXACTLY = MeasureSpec.EXACTLY, AT_MOST = MeasureSpec.AT_MOST;

	/**
	 * The intrinsic size set here is the ratio the view keeps; 200x100 is 2:1.
	 */
	private static ShapeDrawable shape(int w, int h)
	{
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(w);
		d.setIntrinsicHeight(h);
		return d;
	}

	private static AspectRatioImageView view(String adjust)
	{
		AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
		v.setImageDrawable(shape(200, 100));
		return v;
	}

	private static int[] measure(View v, int wMode, int w, int hMode, int h)
	{
		v.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
		return new int[] { v.getMeasuredWidth(), v.getMeasuredHeight() };
	}

	@Test
	public void widthOnlySetsHeightFromWidthLessPadding()
	{
		AspectRatioImageView v = view("width");
		v.setPadding(10, 10, 10, 10);
		// Width 300 less 10+10 padding leaves 280; at 2:1 that is 140, plus 20 padding gives 160,
		// under the 1000 limit.
		assertArrayEquals(new int[] { 300, 160 }, measure(v, EXACTLY, 300, AT_MOST, 1000));
	}

	@Test
	public void heightOnlySetsWidthFromHeight()
	{
		// Exact height 150 at 2:1 gives width 300, within the 1000 limit.
		assertArrayEquals(new int[] { 300, 150 }, measure(view("height"), AT_MOST, 1000, EXACTLY, 150));
	}

	@Test
	public void bothKeepRatioInsideBothSizes()
	{
		AspectRatioImageView v = view("width|height");
		// Width 300 gives height 150, which fits under 300, so both stand.
		assertArrayEquals(new int[] { 300, 150 }, measure(v, AT_MOST, 300, AT_MOST, 300));
		// Width 300 would need height 150, over the 60 limit, so height caps at 60 and width
		// follows to 120.
		assertArrayEquals(new int[] { 120, 60 }, measure(v, AT_MOST, 300, AT_MOST, 60));
		// With no height limit, exact width 300 gives height 150.
		assertArrayEquals(new int[] { 300, 150 }, measure(v, EXACTLY, 300, MeasureSpec.UNSPECIFIED, 0));
	}

	@Test
	public void noDrawableMeasuresAsImageView()
	{
		AspectRatioImageView v = view("width|height");
		v.setImageDrawable(null);
		// With no drawable the view measures 0x0 even with 300 available each way.
		assertArrayEquals(new int[] { 0, 0 }, measure(v, AT_MOST, 300, AT_MOST, 300));
	}

	@Test
	public void albumArtIsCappedByShareOfReferenceHeight()
	{
		// album.xml: both adjusted, heightRatio 0.4 of album_root; a root 300x500 caps the height at 200.
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.album, null);
		root.setLayoutParams(new FrameLayout.LayoutParams(300, 500));
		AspectRatioImageView art = root.findViewById(R.id.album_art);
		art.setImageDrawable(shape(100, 100));
		measure(root, EXACTLY, 300, EXACTLY, 500);
		// The 100x100 drawable at width 300 would need height 300, over the 200 cap, so height
		// caps at 200 and width follows to 200.
		assertArrayEquals(new int[] { 200, 200 }, new int[] { art.getMeasuredWidth(), art.getMeasuredHeight() });
	}
}
