/*
 * Stand-in for the internet the app talks to (the mirror-list hosts, the
 * mirrors and the connectivity check): a small HTTP proxy server on this
 * machine. The app reaches it through the JVM's proxy settings, which the
 * constructor sets. A proxied request carries the absolute URL; the answer is
 * the file <root>/<host>/<path>, 200 for a host's root where <root>/<host>
 * exists, and 404 otherwise, one request a connection. A host named in
 * http.nonProxyHosts is not sent here and cannot be resolved: a lost host.
 */
package com.mivanor.asanquran;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubInternet {
	static final String mirrorList = DownloadAsync.RotationAwareTask.serverUrlInfo[0];
	final File root;
	final ServerSocket server;
	/* while held, requests wait for their answer, as on a slow network */
	volatile CountDownLatch held = new CountDownLatch(0);
	final ExecutorService executor = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});

	StubInternet(File root) throws IOException {
		this.root = root;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyHost", server.getInetAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		System.clearProperty("http.nonProxyHosts");
		executor.execute(this::serve);
	}

	/* what the app finds on its first start: the connectivity check answers,
	   the first mirror-list host lists one mirror, which holds the data set */
	static StubInternet standard(File root) throws IOException {
		StubInternet net = new StubInternet(root);
		net.file("http://www.google.com/").mkdirs();
		net.write(mirrorList, "<AsanQuran/Qdata>\n1 # http://mirror-a.example/files/\n</AsanQuran/Qdata>\n");
		net.mirror("http://mirror-a.example/files/");
		return net;
	}

	File file(String url) {
		URI uri = URI.create(url);
		return new File(new File(root, String.valueOf(uri.getHost())), uri.getPath());
	}

	void write(String url, String text) throws IOException {
		file(url).getParentFile().mkdirs();
		Files.write(file(url).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/* a mirror at url serving the generated data parts */
	void mirror(String url) throws IOException {
		File parts = file(url + "AsanQuran");
		parts.getParentFile().mkdirs();
		Files.createSymbolicLink(parts.toPath(), DataSet.folder().toPath());
	}

	/* connections taken already are still answered */
	void stop() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				executor.execute(() -> answer(client));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void answer(Socket client) {
		try (Socket connection = client) {
			held.await();
			BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), ISO_8859_1));
			// GET <absolute URL> HTTP/1.1, then the headers up to an empty line
			File file = file(request.readLine().split(" ")[1]);
			while (!request.readLine().isEmpty()) {
			}
			boolean hostRoot = file.getParentFile().equals(root) && file.isDirectory();
			OutputStream response = connection.getOutputStream();
			// Only the request line's URL is used: the method is ignored and a file's body is
			// always sent, whereas an HTTP server sends no body for HEAD; a request line not in
			// the "GET url HTTP" form throws before any answer, and the connection just closes.
			response.write(((file.isFile() || hostRoot ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
					+ "\r\nContent-Length: " + (file.isFile() ? file.length() : 0)
					+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			if (file.isFile()) {
				Files.copy(file.toPath(), response);
			}
		} catch (IOException | InterruptedException | RuntimeException e) {
			// the app closed the connection
		}
	}
}
