/*
 * Stand-in for the unlock-key server (KeyModuleTask: GET /KluczeMobile/index.php?n=&k=&i=&h=). It is
 * a licence server, so the stand-in knows no key: every request is answered "nokey" (key refused).
 */
package com.mobile.bizo.server;

import java.nio.charset.StandardCharsets;

public class KeyServerHandler implements ReplacementServer.Handler {
	public static final String PATH = "/KluczeMobile/";

	@Override
	public byte[] handle(ReplacementServer.Request request) {
		return "nokey".getBytes(StandardCharsets.UTF_8);
	}
}
