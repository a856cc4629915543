// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger: the byte-level
// channel between the platform side and Dart. Own code written from the project's callers.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Sends an encoded message on the named channel; the reply (null when nobody answers) goes to callback. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Sets (or with null, clears) the handler for messages that arrive on the named channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
