/*
 * Stand-in: ONE small replacement, on this machine, for the servers that the app talks to and that
 * can't be had (users content, feedback, newsletter, config files, key server). A JDK HTTPS server
 * with the local certificate stubs/server.jks, which the test run and the README's commands trust.
 * Files under its root are served as they are; handlers registered for a path answer the rest.
 * The app reaches it through the system property "bizo.server" (host:port of this machine).
 */
package com.mobile.bizo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer {
	public static final String HOST_PROPERTY = "bizo.server";

	public interface Handler {
		/** Returns the answer's body, or null for 404. */
		byte[] handle(Request request) throws IOException;
	}

	public static class Request {
		public final String method, path;
		public final Map<String, String> query;
		public final byte[] body;

		Request(String method, String path, Map<String, String> query, byte[] body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}
	}

	public final List<Request> received = new CopyOnWriteArrayList<>();
	private final Map<String, Handler> handlers = new LinkedHashMap<>();
	private final File root;
	private final HttpsServer server;

	public ReplacementServer(int port, File root) throws Exception {
		this.root = root;
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/server.jks"))) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::serve);
	}

	public void register(String pathPrefix, Handler handler) {
		handlers.put(pathPrefix, handler);
	}

	public File getRoot() {
		return root;
	}

	/** host:port, the value of the "bizo.server" setting. */
	public String getHost() {
		return "localhost:" + server.getAddress().getPort();
	}

	public ReplacementServer start() {
		server.start();
		System.setProperty(HOST_PROPERTY, getHost());
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Map<String, String> query = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		String path = exchange.getRequestURI().getPath();
		Request request = new Request(exchange.getRequestMethod(), path, query, body.toByteArray());
		received.add(request);
		byte[] answer = null;
		try {
			for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
				if (path.startsWith(entry.getKey())) {
					answer = entry.getValue().handle(request);
					break;
				}
			}
			File file = new File(root, path);
			if (answer == null && file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
				answer = Files.readAllBytes(file.toPath());
			}
		} catch (IOException | RuntimeException e) {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (answer != null) {
				out.write(answer);
			}
		}
	}

	/** Registers every replacement's handlers. */
	public static ReplacementServer create(int port, File root) throws Exception {
		ReplacementServer server = new ReplacementServer(port, root);
		server.register(UsersContentServer.PATH, new UsersContentServer());
		server.register(KeyServerHandler.PATH, new KeyServerHandler());
		server.register(StoringHandler.FEEDBACK_PATH, new StoringHandler(new File(root, "feedback/feedback.txt"), "feedback"));
		server.register(StoringHandler.NEWSLETTER_PATH, new StoringHandler(new File(root, "newsletter/emails.txt"), "k", "j"));
		server.register(MoreAppsHandler.PATH, new MoreAppsHandler(server));
		server.register(MoreAppsHandler.PRIVACY_POLICY_PATH, new MoreAppsHandler(server));
		return server;
	}

	/** For tries: java ... ReplacementServer [port] [root folder]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		File root = new File(args.length > 1 ? args[1] : "target/server");
		root.mkdirs();
		create(port, root).start();
		System.out.println("Replacement server on https://localhost:" + port + "/, files from " + root);
	}
}
