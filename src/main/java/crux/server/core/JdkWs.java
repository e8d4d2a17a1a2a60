/*
 * Opens text WebSocket connections through the JDK client and adapts them to the Ws type. open
 * creates one shared HTTP client on first use and builds a socket whose listener joins fragmented
 * text frames into whole messages before passing them to the handler. Every callback wraps the
 * delivering socket in a new JdkWs. Messages are pulled one at a time through request(1), so the
 * listener receives nothing unless it keeps asking. Reflection failures come back as an
 * exceptionally completed future rather than a thrown exception.
 */
package crux.server.core;

import java.net.URI;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A {@link Ws} backed by {@code java.net.http.WebSocket}. The HTTP client is obtained
 * reflectively and shared across connections.
 */
final class JdkWs extends Ws {
    private final WebSocket socket;
    private static Object http;

    JdkWs(WebSocket socket) {
        this.socket = socket;
    }

    /**
     * Synchronized so that concurrent first calls cannot each create and store their own client.
     */
    static synchronized CompletableFuture<Ws> open(String url, int connectTimeoutSec, Handler handler) {
        try {
            Class<?> httpClient = Class.forName("java.net.http.HttpClient");
            if (http == null) http = httpClient.getMethod("newHttpClient").invoke(null);
            WebSocket.Builder builder = (WebSocket.Builder) httpClient
                    .getMethod("newWebSocketBuilder").invoke(http);
            // A zero or negative timeout falls back to 10 seconds.
            builder = builder.connectTimeout(Duration.ofSeconds(connectTimeoutSec > 0 ? connectTimeoutSec : 10));
            // One buffer per connection, captured by that connection's listener only.
            StringBuilder frame = new StringBuilder();
            return builder.buildAsync(URI.create(url), new WebSocket.Listener() {
                public void onOpen(WebSocket webSocket) {
                    handler.open(new JdkWs(webSocket));
                    // Without this initial request the JDK delivers no messages at all.
                    webSocket.request(1);
                }

                public CompletionStage<?> onText(WebSocket webSocket, CharSequence chunk, boolean last) {
                    frame.append(chunk);
                    if (last) {
                        var message = frame.toString();
                        // Cleared after each complete message so the next one starts empty.
                        frame.setLength(0);
                        handler.text(new JdkWs(webSocket), message);
                    }
                    // Requested after every fragment, including non-final ones, or the rest of a
                    // split message would never arrive.
                    webSocket.request(1);
                    return null;
                }

                public CompletionStage<?> onClose(WebSocket webSocket, int code, String reason) {
                    handler.closed(code, reason);
                    return null;
                }

                public void onError(WebSocket webSocket, Throwable error) {
                    // Errors are reported as a close with code -1; a null message becomes the text
                    // "null".
                    handler.closed(-1, String.valueOf(error.getMessage()));
                }
            }).thenApply(JdkWs::new);
        } catch (ReflectiveOperationException e) {
            var failed = new CompletableFuture<Ws>();
            failed.completeExceptionally(e);
            return failed;
        }
    }

    @Override
    void send(String text) {
        // Sends the text as one complete message and waits until it is out: the socket refuses a
        // send while another is pending.
        socket.sendText(text, true).join();
    }

    @Override
    void close(int code, String reason) {
        // The returned future is not awaited, so close returns before the close frame is sent.
        socket.sendClose(code, reason);
    }
}
