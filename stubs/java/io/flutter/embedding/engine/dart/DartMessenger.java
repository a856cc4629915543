// Stand-in for the Flutter engine's message routing (the embedding's DartMessenger behind every
// plugin's BinaryMessenger). A host program plays the Dart side: it sets Dart-side handlers for
// the channels that plugins send on, and sends messages into the plugins' channels with
// sendFromDart. Messages are delivered on the calling thread. Own code written from the
// project's callers.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class DartMessenger implements BinaryMessenger {

    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

    /** A plugin sends to Dart: the Dart-side handler of the channel gets it; with none the reply is null. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(dartHandler(channel), message, callback);
    }

    /** A plugin sets the handler for messages that Dart sends on the channel. */
    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    /** The host, as Dart, sets the handler for messages that plugins send on the channel. */
    public synchronized void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /** The host, as Dart, sends to the plugin handler of the channel; with none the reply is null. */
    public void sendFromDart(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(platformHandler(channel), message, callback);
    }

    private synchronized BinaryMessageHandler platformHandler(String channel) {
        return platformHandlers.get(channel);
    }

    private synchronized BinaryMessageHandler dartHandler(String channel) {
        return dartHandlers.get(channel);
    }

    private static void deliver(BinaryMessageHandler handler, ByteBuffer message, final BinaryReply callback) {
        if (handler == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        handler.onMessage(copy(message), new BinaryReply() {
            @Override
            public void reply(ByteBuffer reply) {
                if (callback != null) {
                    callback.reply(reply == null ? null : copy(reply));
                }
            }
        });
    }

    /** The receiver gets its own buffer from position 0, as if it had crossed to the other side. */
    private static ByteBuffer copy(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer source = buffer.duplicate();
        source.rewind();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        return ByteBuffer.wrap(bytes);
    }
}
