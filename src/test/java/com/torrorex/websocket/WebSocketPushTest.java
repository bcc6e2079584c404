/*
 * Boots the library's auto-configuration in a bare host and drives it with real java.net.http
 * WebSocket clients and raw sockets on port 19090. Every connection goes through connect, which
 * returns only after the token appears in ChannelManager's receiver map, so no push is sent before
 * that token's listener exists. Tests that connect each use their own tokens because
 * ChannelManager state is read through one singleton. The per-token limit of 2 set in the
 * properties is what the two limit tests rely on.
 */
package com.torrorex.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import com.torrorex.websocket.base.WebSocketHeartbeatHandler;
import com.torrorex.websocket.base.WebSocketServerInitializer;
import com.torrorex.websocket.component.WebSocketPushService;
import com.torrorex.websocket.manager.ChannelManager;
import com.torrorex.websocket.message.BaseMessage;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Runs the library as a host application loads it, against the Redis server on 127.0.0.1:6379.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = WebSocketPushTest.Host.class, properties = {
		"websocket.push.ws.host=127.0.0.1", "websocket.push.ws.port=" + WebSocketPushTest.PORT,
		"websocket.push.ws.per-token-limit=2", "logging.level.com.torrorex.websocket=debug" })
class WebSocketPushTest {

	// The properties array reads this value, so it has to be a compile-time constant.
	static final int PORT = 19090;

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	// Its empty body leaves all beans to auto-configuration, which is how the library's beans get
	// into the test.
	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class Host {
	}

	@Autowired
	private WebSocketPushService pushService;

	@Autowired
	private WebSocketServerInitializer initializer;

	@Test
	void pushReachesTheClientsOfItsTokenOnly() throws Exception {
		Client alice = connect("token=alice", "alice");
		Client bob = connect("token=bob", "bob");

		// push reports true for alice, and only alice's client receives the JSON; bob's queue must
		// stay empty for 500 ms.
		assertThat(pushService.push("alice", message("hi"))).isTrue();

		assertThat(alice.messages.poll(5, TimeUnit.SECONDS)).isEqualTo("{\"type\":\"chat\",\"data\":\"hi\"}");
		assertThat(bob.messages.poll(500, TimeUnit.MILLISECONDS)).isNull();
		// A bare Object as data makes push report false.
		assertThat(pushService.push("alice", message(new Object()))).isFalse();
	}

	@Test
	void broadcastReachesEveryToken() throws Exception {
		Client hank = connect("token=hank", "hank");
		Client ida = connect("token=ida", "ida");

		pushService.broadcast(message("all"));

		assertThat(hank.messages.poll(5, TimeUnit.SECONDS)).isEqualTo("{\"type\":\"chat\",\"data\":\"all\"}");
		assertThat(ida.messages.poll(5, TimeUnit.SECONDS)).isEqualTo("{\"type\":\"chat\",\"data\":\"all\"}");
	}

	@Test
	void otherPathAndMissingTokenAreForbidden() throws Exception {
		// Plain HTTP requests show the handshake refused with 403, both for a path other than
		// /websocket and for /websocket without a token.
		assertThat(statusLine("/other?token=alice")).isEqualTo("HTTP/1.1 403 Forbidden");
		assertThat(statusLine("/websocket")).isEqualTo("HTTP/1.1 403 Forbidden");
	}

	@Test
	void authenticationRefusesOrConvertsToToken() throws Exception {
		// The filter refuses any request with a deny parameter, and the converter turns
		// authentication=carl into the token user-carl.
		initializer.initAuthentication(params -> !params.containsKey("deny"), authentication -> "user-" + authentication);
		try {
			assertThat(statusLine("/websocket?authentication=carl&deny=1")).isEqualTo("HTTP/1.1 403 Forbidden");
			Client carl = connect("authentication=carl", "user-carl");
			pushService.push("user-carl", message("welcome"));
			assertThat(carl.messages.poll(5, TimeUnit.SECONDS)).contains("welcome");
		} finally {
			// Resetting to null matters because the Spring context and this initializer bean
			// outlive the test.
			initializer.initAuthentication(null, null);
		}
	}

	@Test
	void listenerLeavesWithTheLastConnectionOfItsToken() throws Exception {
		Client first = connect("token=dave", "dave");
		Client second = connect("token=dave", "dave");

		first.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		// With one of two connections closed, dave's receiver must still be there.
		await(() -> ChannelManager.getInstance().getChannelCtxList("dave").size() == 1);
		assertThat(ChannelManager.getInstance().getReceiverMap()).containsKey("dave");

		second.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		// Only closing the last connection removes the token's receiver.
		await(() -> !ChannelManager.getInstance().getReceiverMap().containsKey("dave"));
	}

	@Test
	void perTokenLimitClosesTheEarliestConnection() throws Exception {
		Client first = connect("token=frank", "frank");
		Client second = connect("token=frank", "frank");
		Client third = connect("token=frank", "frank");

		// With a limit of 2, the third connection makes the server close the earliest one; get
		// throws after 5 s if first is never closed.
		first.closed.get(5, TimeUnit.SECONDS);
		assertThat(second.closed).isNotDone();
		assertThat(third.closed).isNotDone();
	}

	@Test
	void perTokenLimitForgetsAConnectionItsClientClosed() throws Exception {
		Client first = connect("token=gina", "gina");
		Client second = connect("token=gina", "gina");
		first.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		// Waiting until the closed connection leaves the list means the third connection is only
		// the second live one, so no connection is closed and both receive the push.
		await(() -> ChannelManager.getInstance().getChannelCtxList("gina").size() == 1);

		Client third = connect("token=gina", "gina");
		pushService.push("gina", message("still here"));

		assertThat(second.messages.poll(5, TimeUnit.SECONDS)).contains("still here");
		assertThat(third.messages.poll(5, TimeUnit.SECONDS)).contains("still here");
		assertThat(second.closed).isNotDone();
		assertThat(third.closed).isNotDone();
	}

	@Test
	void heartbeatClosesAnIdleChannel() {
		// EmbeddedChannel runs the handler alone, without starting any server.
		EmbeddedChannel channel = new EmbeddedChannel(new WebSocketHeartbeatHandler());
		channel.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
		assertThat(channel.isOpen()).isFalse();
	}

	@Test
	void textFrameIsLoggedWithItsToken(CapturedOutput output) throws Exception {
		Client eve = connect("token=eve", "eve");
		eve.socket.sendText("ping", true).join();
		await(() -> output.getOut().contains("eve:ping"));
	}

	private static BaseMessage message(Object data) {
		BaseMessage message = new BaseMessage();
		message.setType("chat");
		message.setData(data);
		return message;
	}

	// Sends a GET without upgrade headers and returns only the first response line, which is
	// enough to see the status.
	private static String statusLine(String uri) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", PORT)) {
			// The read fails after 5 s if the server never answers.
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
		}
	}

	/** Connects, then waits until the token's Redis listener is subscribed. */
	private static Client connect(String query, String token) throws Exception {
		Client client = new Client();
		// get returns once the handshake succeeds; a refused handshake or a 5 s timeout makes it
		// throw.
		client.socket = HTTP.newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + PORT + "/websocket?" + query), client)
				.get(5, TimeUnit.SECONDS);
		await(() -> ChannelManager.getInstance().getReceiverMap().containsKey(token));
		return client;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails the test once 5 s pass without the condition holding.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertThat(System.currentTimeMillis()).as("waited 5 s").isLessThan(deadline);
			Thread.sleep(20);
		}
	}

	// Queues each text frame and completes closed on a close frame or an error, which is how the
	// tests see a server-side close.
	static class Client implements WebSocket.Listener {

		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

		final CompletableFuture<Void> closed = new CompletableFuture<>();

		WebSocket socket;

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			messages.add(data.toString());
			// request(1) asks for the next message; without it the listener would get nothing
			// after the first.
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			closed.complete(null);
			return null;
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			closed.complete(null);
		}
	}
}
