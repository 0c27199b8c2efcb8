// Stand-in for Flutter's embedding: a named channel that sends and receives messages through a
// BinaryMessenger, encoding and decoding them with a MessageCodec.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** Sends a message; the callback, when given, receives the decoded reply. */
    public void send(T message, Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message),
                callback == null ? null : reply -> callback.reply(codec.decodeMessage(reply)));
    }

    /** Handles this channel's messages with the given handler; null stops handling them. */
    public void setMessageHandler(MessageHandler<T> handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
        } else {
            messenger.setMessageHandler(name, (message, reply) ->
                    handler.onMessage(codec.decodeMessage(message), r -> reply.reply(codec.encodeMessage(r))));
        }
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
