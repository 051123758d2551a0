/*
 * Stand-in for the maker's config host of the more-apps list, the house ads and the menu's app-ad
 * button (<host>/zmasowany/more_apps/...), and of the privacy-policy page
 * (<host>/zmasowany/privacy_policy.html): a file under the server's root is served as it is (so a
 * test or a try can change it); otherwise the kept copy from stubs/server-files is served, with
 * "{host}" in its text files replaced by this server's host:port.
 */
package com.mobile.bizo.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MoreAppsHandler implements ReplacementServer.Handler {
	public static final String PATH = "/zmasowany/more_apps/";
	public static final String PRIVACY_POLICY_PATH = "/zmasowany/privacy_policy.html";
	private final ReplacementServer server;
	private final File kept = new File("stubs/server-files");

	public MoreAppsHandler(ReplacementServer server) {
		this.server = server;
	}

	@Override
	public byte[] handle(ReplacementServer.Request request) throws IOException {
		File file = new File(kept, request.path);
		if (new File(server.getRoot(), request.path).isFile() || !file.isFile()
				|| !file.getCanonicalPath().startsWith(kept.getCanonicalPath())) {
			return null;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		if (!file.getName().endsWith(".txt")) {
			return content;
		}
		return new String(content, StandardCharsets.UTF_8).replace("{host}", server.getHost()).getBytes(StandardCharsets.UTF_8);
	}
}
