package com.welvovio.qari.murottal.alquran;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for the remote servers the app fetches its audio files (and later pages and feeds)
 * from: a small HTTP server on loopback (127.0.0.1) serving the files of the folder stubs/www
 * by GET, with a content type guessed from the file name, and 404 for anything else.
 * Run from the project root: main takes the port (default 8089); tests call start(0) and stop().
 */
public final class StubServer {

	private static HttpServer server;

	private StubServer() {
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Serving stubs/www at http://127.0.0.1:" + port + "/");
	}

	/**
	 * Returns the port it listens on (a free one when given 0).
	 */
	public static synchronized int start(int port) throws IOException {
		final File root = new File("stubs/www").getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
				boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)
						&& "GET".equals(exchange.getRequestMethod());
				byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
				String type = found ? URLConnection.guessContentTypeFromName(file.getName()) : "text/plain";
				exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
				exchange.sendResponseHeaders(found ? 200 : 404, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}
}
