/*
 * Base for JUnit 4 tests: each test gets a LinkServer over its own temporary folder, started
 * before the test and stopped after it.
 */
package com.priterex.booklib;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import server.LinkServer;

/**
 * Tests that reach the download server stand-in, which serves the folder Remote on the port the
 * JVM's proxy setting names.
 */
public abstract class WithServer {
	@Rule
	public TemporaryFolder Remote = new TemporaryFolder();
	LinkServer Server;

	@Before
	public void serve() throws Exception {
		SystemDownloads.Requests.clear();
		// The port comes from http.proxyPort, and parseInt throws if that property is unset.
		Server = new LinkServer(Remote.getRoot(), Integer.parseInt(System.getProperty("http.proxyPort")));
	}

	@After
	public void stopServing() {
		Server.stop();
	}
}
