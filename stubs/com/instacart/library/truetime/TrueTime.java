// Stand-in for TrueTime (com.instacart.library.truetime), which no registry serves: no NTP, it gives the device clock.
package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Date;

public class TrueTime {

	public static TrueTime build() {
		return new TrueTime();
	}

	public void initialize() throws IOException {
	}

	/**
	 * Gives the device clock even before initialize(), unlike TrueTime, which throws
	 * IllegalStateException until initialized.
	 */
	public static Date now() {
		return new Date();
	}
}
