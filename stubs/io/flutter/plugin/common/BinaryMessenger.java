// Stand-in for Flutter's embedding: the binary messenger that carries channel messages between
// the platform side and Dart. Written from the calls in Messages.java; standin.LocalMessenger
// is the implementation used by the example and the tests.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Sends an encoded message on a channel; the callback (may be null) gets the encoded reply. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Registers the handler of a channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
