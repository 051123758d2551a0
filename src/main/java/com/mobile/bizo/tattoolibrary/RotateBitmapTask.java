package com.mobile.bizo.tattoolibrary;

/**
 * Rotation applied to a loaded photo.
 */
public class RotateBitmapTask {

	public enum RotationAngle {
		ROTATE_0(0), ROTATE_90(90), ROTATE_180(180), ROTATE_270(270);

		/**
		 * Always a right angle: 0, 90, 180 or 270.
		 */
		public final int degrees;

		RotationAngle(int degrees) {
			this.degrees = degrees;
		}
	}
}
