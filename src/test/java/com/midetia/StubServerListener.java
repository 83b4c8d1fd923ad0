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
		if (answers()) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/ApiServer.java", "stubs")
				.redirectErrorStream(true)
				.redirectOutput(new File("target/stub-server.log"))
				.start();
		for (int i = 0; i < 300 && !answers(); i++) {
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

	private static boolean answers() {
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}
}
