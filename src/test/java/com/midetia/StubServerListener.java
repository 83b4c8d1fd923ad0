package com.midetia;

import java.io.File;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.Socket;
import java.net.URLConnection;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * The host's part of a test run: starts the stub API server (stubs/ApiServer.java) before the
 * tests, unless one already answers on port 80, and stops it after them.
 */
public class StubServerListener extends RunListener {

	private Process server;

	@Override
	public void testRunStarted(Description description) throws Exception {
		// As on a phone, URLConnection.getContent() hands over the stream whatever the type.
		URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
			public ContentHandler createContentHandler(String mimetype) {
				return new ContentHandler() {
					public Object getContent(URLConnection connection) throws java.io.IOException {
						return connection.getInputStream();
					}
				};
			}
		});
		if (answers(80)) {
			return;
		}
		server = start("stubs", 80, new File("target/stub-server.log"));
		for (int i = 0; i < 300 && !answers(80); i++) {
			if (!server.isAlive()) {
				throw new IllegalStateException("stub server stopped: see target/stub-server.log");
			}
			Thread.sleep(100);
		}
	}

	@Override
	public void testRunFinished(Result result) {
		if (server != null) {
			server.destroy();
		}
	}

	/** Runs stubs/ApiServer.java on the data in dir, on the port. */
	static Process start(String dir, int port, File log) throws java.io.IOException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "stubs/ApiServer.java", dir, String.valueOf(port))
				.redirectErrorStream(true)
				.redirectOutput(log)
				.start();
	}

	static boolean answers(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}
}
