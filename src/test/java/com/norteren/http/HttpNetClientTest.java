/*
 * Checks HttpNetClient's retry rules against a loopback HttpServer. Its handler takes one queued
 * status per request and records each request's method, Referer header and body. A queued 0, or an
 * empty queue, closes the exchange without a response, which the client sees as an I/O error. Each
 * test queues answers, then asserts the result and how many requests arrived.
 */
package com.norteren.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fetch rules: three tries, a non-200 retried at once, an I/O error after a pause, the last one thrown. */
@RunWith(RobolectricTestRunner.class)
public class HttpNetClientTest {
	/** An answer of the loopback server: a status with "body", or 0 to drop the connection. */
	private final Deque<Integer> answers = new ArrayDeque<Integer>();
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private String url;
	private HttpNetClient client;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Referer") + " " + body);
			Integer status;
			synchronized (answers) {
				status = answers.poll();
			}
			if (status == null || status == 0) {
				ex.close(); // no answer at all
				return;
			}
			byte[] answer = "新闻 ok".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list";
		client = new HttpNetClient(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void answer(Integer... statuses) {
		for (Integer s : statuses)
			answers.add(s);
	}

	@Test
	public void threeNon200AnswersGiveNothing() throws IOException {
		// Three failing statuses use up all three tries: strings come back empty, bytes come back
		// null, and each call adds exactly three requests.
		answer(302, 404, 500);
		assertEquals("", client.asStringByGet(url));
		assertEquals(3, requests.size());
		answer(503, 503, 503);
		assertNull(client.asBytesByGet(url));
		assertEquals(6, requests.size());
		answer(500, 500, 500);
		assertEquals("", client.asStringByPost(url, null));
		assertEquals(9, requests.size());
	}

	@Test
	public void aLaterTryAnswers() throws IOException {
		// The first 500 is retried at once and the 200 ends the loop, so only two requests are
		// made.
		answer(500, 200);
		assertEquals("新闻 ok", client.asStringByGet(url));
		assertEquals(2, requests.size());
		answer(200);
		assertArrayEquals("新闻 ok".getBytes(StandardCharsets.UTF_8), client.asBytesByGet(url));
		// GET sends a fixed Referer and an empty body; the POST below sends no Referer, so it
		// prints as null.
		assertEquals("GET http://mnews.norteren.com ", requests.get(2));
		Map<String, String> form = new HashMap<String, String>();
		form.put("content", "很好 & 快");
		answer(200);
		assertEquals("新闻 ok", client.asStringByPost(url, form));
		// The form is URL-encoded as UTF-8: spaces become + and & becomes %26.
		assertEquals("POST null content=%E5%BE%88%E5%A5%BD+%26+%E5%BF%AB", requests.get(3));
	}

	@Test
	public void anIoErrorOnTheLastTryIsThrownWithTheLastStatus() throws IOException {
		answer(503, 503); // then no answer at all
		// After two 503s the third try gets no response, and the thrown message carries the last
		// status seen, 503.
		try {
			client.asStringByGet(url);
			fail();
		} catch (IOException e) {
			assertEquals("Server Error or Web bad:503", e.getMessage());
		}
		String closed;
		// Opening and then closing a socket yields a port with nothing listening, so every try
		// fails to connect and no status is ever seen, giving -1.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = "http://127.0.0.1:" + socket.getLocalPort() + "/list";
		}
		long start = System.currentTimeMillis();
		try {
			client.asBytesByGet(closed);
			fail();
		} catch (IOException e) {
			assertEquals("Server Error or Web bad:-1", e.getMessage());
		}
		// Two 500 ms pauses fall between the three tries, hence at least 1000 ms.
		assertTrue(System.currentTimeMillis() - start >= 1000); // three tries, 500 ms apart
	}
}
