/*
 * Stand-in for the newsletter server (newsletter.example/emails/index.php?n=&k=&h=&j=): stores each
 * subscribed address as a line "<app>\t<address>\t<language>" in <root>/newsletter/emails.txt and
 * answers OK.
 */
package com.mobile.bizo.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class NewsletterHandler implements ReplacementServer.Handler {
	public static final String PATH = "/emails/";
	private final File file;

	public NewsletterHandler(File root) {
		file = new File(root, "newsletter/emails.txt");
	}

	@Override
	public synchronized byte[] handle(ReplacementServer.Request request) throws IOException {
		String address = request.query.get("k");
		if (address == null) {
			return "ERROR".getBytes(StandardCharsets.UTF_8);
		}
		file.getParentFile().mkdirs();
		String line = request.query.get("n") + "\t" + address + "\t" + request.query.get("j") + "\n";
		Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "OK".getBytes(StandardCharsets.UTF_8);
	}
}
