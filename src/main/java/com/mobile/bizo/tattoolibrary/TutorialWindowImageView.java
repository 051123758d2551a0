/*
 * Draws a framed tutorial window over what the ImageView itself draws: a dark translucent edge, a
 * white ring and a gray interior. When the style asks for two colors, the right half of the
 * interior is white. Style also turns a screen width into a window size; for example, WINDOW on a
 * 1080-pixel screen gives 810 by 360.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TutorialWindowImageView extends ImageView {
	
	public enum Style {
		WINDOW(0.75f, 2.245f, true),
		SMALL_WINDOW(0.75f, 3.311f, false),
		LAYER_WINDOW(0.66f, 2.439f, false);
		
		protected float screenWidthRel;
		protected float widthToHeightRatio;
		protected boolean innerTwoColors;
		
		private Style(float screenWidthRel, float widthToHeightRatio, boolean innerTwoColors) {
			this.screenWidthRel = screenWidthRel;
			this.widthToHeightRatio = widthToHeightRatio;
			this.innerTwoColors = innerTwoColors;
		}
		
		public Point computeSize(int screenWidth) {
			int width = (int)(screenWidth * screenWidthRel);
			int height = (int)(width / widthToHeightRatio);
			return new Point(width, height);
		}
	}
	
	public static final int WHITE = Color.WHITE;
	public static final int WHITE_LAYER = Color.WHITE;
    public static final int overlayColor = Color.argb(0xa4, 0x00, 0x00, 0x00);

	public static final int borderColor = Color.argb(255, 0x99, 0x99, 0x99);
	
	protected Style style;
	
	public TutorialWindowImageView(Context context) {
		super(context);
	}
	
	public TutorialWindowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TutorialWindowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();

		if (width > 0 && height > 0) {
			canvas.drawColor(overlayColor, PorterDuff.Mode.SRC);

			// Each clipRect intersects with the current clip, so the fills nest inward. drawColor
			// with SRC replaces the pixels inside the clip, covering what super.onDraw drew. For a
			// 400-pixel-wide view the insets are 4 px and then 8 px, and small views keep at least
			// 1 and 3 px.
			canvas.save();
			// Clip to the area inside the outer border
			canvas.clipRect(Math.max(1, width / 100), Math.max(1, width / 100),
					width - Math.max(1, width / 100), height - Math.max(1, width / 100));
			// Now we clear the center
			canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);

			canvas.clipRect(Math.max(3, width / 50), Math.max(3, width / 50), width - Math.max(3, width / 50), height
					- Math.max(3, width / 50));
			canvas.drawColor(borderColor, PorterDuff.Mode.SRC);
			
			// style must be set before the view is drawn, because it is read here without a null
			// check.
			if(style.innerTwoColors) {
				canvas.clipRect(width / 2, Math.max(3, width / 50), width - Math.max(3, width / 50), height
						- Math.max(3, width / 50));
				canvas.drawColor(WHITE_LAYER, PorterDuff.Mode.SRC);
			}

			canvas.restore();
			}
		}

}
