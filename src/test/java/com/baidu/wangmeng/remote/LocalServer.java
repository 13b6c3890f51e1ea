package com.baidu.wangmeng.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback HTTP server for the tests: serves one body, with or without Range, and logs each request. */
public class LocalServer {
	/**
	 * Written by the server thread while tests read it, hence the copy-on-write list.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	public boolean honourRange = true;
	private final HttpServer server;

	public LocalServer(final byte[] body) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> serve(exchange, body));
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange, byte[] body) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " " + range));
		// Takes the first number of the header, e.g. "bytes=15000-" gives 15000; otherwise it
		// starts from 0.
		int from = honourRange && range != null ? Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1")) : 0;
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", "" + body.length);
			exchange.sendResponseHeaders(200, -1);
		} else {
			// A partial reply is 206 with the remaining length, e.g. 40000 - 15000 = 25000 bytes.
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
			exchange.getResponseBody().write(body, from, body.length - from);
		}
		exchange.close();
	}
}
