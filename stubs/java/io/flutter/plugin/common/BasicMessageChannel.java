// Stand-in for the Flutter embedding's io.flutter.plugin.common.BasicMessageChannel: a named
// channel over a BinaryMessenger whose messages are encoded with a MessageCodec. Own code written
// from the project's callers.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class BasicMessageChannel<T> {

    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** Encodes the message and sends it; the decoded reply (null when nobody answered) goes to callback. */
    public void send(T message, final Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message), callback == null ? null : new BinaryMessenger.BinaryReply() {
            @Override
            public void reply(ByteBuffer reply) {
                callback.reply(reply == null ? null : codec.decodeMessage(reply));
            }
        });
    }

    /** Decodes each message that arrives on the channel for handler and encodes its reply. */
    public void setMessageHandler(final MessageHandler<T> handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, new BinaryMessenger.BinaryMessageHandler() {
            @Override
            public void onMessage(ByteBuffer message, final BinaryMessenger.BinaryReply reply) {
                // A handler that throws propagates to the messenger here; Flutter's channel logs
                // the exception and replies null instead.
                handler.onMessage(codec.decodeMessage(message), new Reply<T>() {
                    private boolean done;

                    @Override
                    public void reply(T answer) {
                        if (done) {
                            throw new IllegalStateException("Reply already submitted");
                        }
                        done = true;
                        reply.reply(codec.encodeMessage(answer));
                    }
                });
            }
        });
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
