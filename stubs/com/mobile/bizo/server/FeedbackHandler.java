/*
 * Stand-in for the feedback server (feedback.example/feedbackApp/index.php?n=&feedback=&h=): stores
 * each received feedback as a line "<app>\t<feedback>" in <root>/feedback/feedback.txt and answers OK.
 */
package com.mobile.bizo.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class FeedbackHandler implements ReplacementServer.Handler {
	public static final String PATH = "/feedbackApp/";
	private final File file;

	public FeedbackHandler(File root) {
		file = new File(root, "feedback/feedback.txt");
	}

	@Override
	public synchronized byte[] handle(ReplacementServer.Request request) throws IOException {
		String feedback = request.query.get("feedback");
		if (feedback == null) {
			return "ERROR".getBytes(StandardCharsets.UTF_8);
		}
		file.getParentFile().mkdirs();
		String line = request.query.get("n") + "\t" + feedback.replace('\n', ' ') + "\n";
		Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "OK".getBytes(StandardCharsets.UTF_8);
	}
}
