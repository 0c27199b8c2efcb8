// Stand-in for Flutter's embedding: the engine's message transport between the platform side and
// Dart, as a pair of linked in-process BinaryMessengers. `platform` goes to the plugin, `dart` to
// the stand-in Dart app (DartSide). Messages and replies are delivered on the main looper, as an
// engine delivers them on the platform thread.
package standin;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalMessenger {
    public final BinaryMessenger platform;
    public final BinaryMessenger dart;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LocalMessenger() {
        End platformEnd = new End();
        End dartEnd = new End();
        platformEnd.peer = dartEnd;
        dartEnd.peer = platformEnd;
        platform = platformEnd;
        dart = dartEnd;
    }

    private final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
        private End peer;

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            ByteBuffer sent = copy(message);
            mainHandler.post(() -> {
                // The handler is looked up on delivery, as it stands then.
                BinaryMessageHandler handler = peer.handlers.get(channel);
                BinaryReply back = reply -> {
                    ByteBuffer answer = copy(reply);
                    if (callback != null) {
                        mainHandler.post(() -> callback.reply(answer));
                    }
                };
                if (handler == null) {
                    back.reply(null);
                } else {
                    handler.onMessage(sent, back);
                }
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }

    /** A private, rewound copy, so the receiver reads the whole message whatever the sender does with its buffer. */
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
