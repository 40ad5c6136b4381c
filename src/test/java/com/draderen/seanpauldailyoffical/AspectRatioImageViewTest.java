/*
 * Measures an AspectRatioImageView holding a 100x50 bitmap inside a 400x400 FrameLayout and checks
 * the width and height it picks from its adjust, parentId and ratio attributes.
 */
package com.draderen.seanpauldailyoffical;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
	private final Application app = RuntimeEnvironment.getApplication();

	/** A 100x50 drawable in a 400x400 ancestor, measured with at most 300 wide and the given height. */
	private int[] measure(AttributeSet attrs, int heightSpec) {
		FrameLayout ancestor = new FrameLayout(app);
		// This id is what the parentId attribute in capsAtAncestorRatios names, so the view finds
		// this layout as the ancestor whose size it scales.
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(app, attrs);
		view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		ancestor.addView(view);
		// The width is always capped at 300 with AT_MOST; only the height spec differs between
		// cases.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), heightSpec);
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void sizesFromDrawable() {
		AttributeSet both = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build();
		int[] size = measure(both, MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		// The width fills the 300 limit, and the 2:1 drawable gives 300 / 2 = 150 high, which fits
		// within the 300 height limit.
		assertEquals(300, size[0]);
		assertEquals(150, size[1]);
		// In a vertical scroll container the height is UNSPECIFIED with size 0: the width rules.
		size = measure(both, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, size[0]);
		assertEquals(150, size[1]);
	}

	@Test
	public void capsAtAncestorRatios() {
		int[] size = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.1").build(),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		// A ratio of 0.5 of the 400-wide ancestor caps the width at 200, and 0.1 of its 400 height
		// caps the height at 40. Keeping 2:1, height 40 allows only width 80, so the height cap is
		// the tighter one.
		assertEquals(80, size[0]);
		assertEquals(40, size[1]);
	}
}
