/*
 * Stand-in for the feedback server (feedback.example/feedbackApp/index.php?n=&feedback=&h=) and the
 * newsletter server (newsletter.example/emails/index.php?n=&k=&h=&j=): stores each request's named
 * query values as one tab-separated line in a file under the server's root and answers OK.
 */
package com.mobile.bizo.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class StoringHandler implements ReplacementServer.Handler {
	public static final String FEEDBACK_PATH = "/feedbackApp/";
	public static final String NEWSLETTER_PATH = "/emails/";
	private final File file;
	private final String[] keys;

	/** The first key is required: without it the answer is ERROR. */
	public StoringHandler(File file, String... keys) {
		this.file = file;
		this.keys = keys;
	}

	@Override
	public synchronized byte[] handle(ReplacementServer.Request request) throws IOException {
		if (request.query.get(keys[0]) == null) {
			return "ERROR".getBytes(StandardCharsets.UTF_8);
		}
		StringBuilder line = new StringBuilder(String.valueOf(request.query.get("n")));
		for (String key : keys) {
			line.append('\t').append(String.valueOf(request.query.get(key)).replace('\n', ' '));
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), line.append('\n').toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "OK".getBytes(StandardCharsets.UTF_8);
	}
}
