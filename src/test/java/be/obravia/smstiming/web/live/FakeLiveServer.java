package be.obravia.smstiming.web.live;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A live timing server on the app's live port for tests that need snapshots the seeded heats never give:
 * it answers each request with {@link #reply} (JSON written with ' for ") and {@link #push} sends to all.
 */
public class FakeLiveServer extends WebSocketServer {
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	public volatile String reply;
	private final CountDownLatch started = new CountDownLatch(1);

	public FakeLiveServer(String reply) throws Exception {
		// The port is fixed so that LiveClient finds the fake where the app's settings point.
		// Reusing the address lets the next test bind the port again right after stop().
		super(new InetSocketAddress(18081));
		this.reply = reply.replace('\'', '"');
		setReuseAddr(true);
		start();
		// start() runs the server on its own thread. Waiting for onStart means a client that
		// connects right after construction finds it listening. The wait gives up after 10 s
		// without failing.
		started.await(10, TimeUnit.SECONDS);
	}

	public void push(String message) {
		// The pushed snapshot also becomes the answer to later requests.
		reply = message.replace('\'', '"');
		broadcast(reply);
	}

	@Override public void onStart() { started.countDown(); }
	@Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
	@Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
	@Override public void onError(WebSocket conn, Exception ex) { }
	@Override public void onMessage(WebSocket conn, String message) {
		// The request is recorded before the answer goes out. Once the client has the reply, the
		// request is already readable.
		requests.add(message);
		conn.send(reply);
	}
}
