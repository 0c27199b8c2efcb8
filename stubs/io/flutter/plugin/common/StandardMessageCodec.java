// Stand-in for Flutter's embedding: the standard codec of null, Boolean, Integer, Long, Double,
// String, List and Map. The encoding is this stand-in's own: a tag byte (all below 128, so
// subclasses can use 128 and up), then big-endian fixed-size numbers, and for strings, lists and
// maps a 4-byte count followed by the UTF-8 bytes or the elements.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    private static final byte NULL = 'N';
    private static final byte TRUE = 'T';
    private static final byte FALSE = 'F';
    private static final byte INT = 'i';
    private static final byte LONG = 'l';
    private static final byte DOUBLE = 'd';
    private static final byte STRING = 's';
    private static final byte LIST = 'L';
    private static final byte MAP = 'M';

    public StandardMessageCodec() {}

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValue(stream, message);
        return ByteBuffer.wrap(stream.toByteArray());
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.order(ByteOrder.BIG_ENDIAN);
        Object value = readValue(message);
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted: " + message.remaining() + " bytes left");
        }
        return value;
    }

    /** Writes a tag and the value; subclasses write their own types first and call this for the rest. */
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Long) {
            // Flutter's own codec writes every Long with the 8-byte long tag and decodes it as a
            // Long. This stub picks the tag from the value instead, so a small Long comes back as
            // an Integer here.
            long l = ((Number) value).longValue();
            // Whatever its Java type, a number that fits in 32 bits is sent (and comes back) as Integer.
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                stream.write(INT);
                writeBytes(stream, ByteBuffer.allocate(4).putInt((int) l));
            } else {
                stream.write(LONG);
                writeBytes(stream, ByteBuffer.allocate(8).putLong(l));
            }
        } else if (value instanceof Double) {
            stream.write(DOUBLE);
            writeBytes(stream, ByteBuffer.allocate(8).putDouble((Double) value));
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            stream.write(STRING);
            writeSize(stream, bytes.length);
            stream.write(bytes, 0, bytes.length);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            stream.write(LIST);
            writeSize(stream, list.size());
            for (Object item : list) {
                writeValue(stream, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            stream.write(MAP);
            writeSize(stream, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            // Flutter's own codec also encodes Short, Byte, Float, BigInteger and typed arrays
            // such as byte[]. This stub throws for all of them.
            throw new IllegalArgumentException("Unsupported value: " + value + " (" + value.getClass().getName() + ")");
        }
    }

    /** Reads one tagged value. */
    protected final Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted: no value");
        }
        return readValueOfType(buffer.get(), buffer);
    }

    /** Reads the value after its tag; subclasses read their own tags first and call this for the rest. */
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                return buffer.getDouble();
            case STRING: {
                byte[] bytes = new byte[readSize(buffer)];
                buffer.get(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case LIST: {
                int size = readSize(buffer);
                ArrayList<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                HashMap<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    map.put(readValue(buffer), readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted: unknown type " + type);
        }
    }

    private static void writeSize(ByteArrayOutputStream stream, int size) {
        writeBytes(stream, ByteBuffer.allocate(4).putInt(size));
    }

    private static void writeBytes(ByteArrayOutputStream stream, ByteBuffer filled) {
        stream.write(filled.array(), 0, filled.position());
    }

    private static int readSize(ByteBuffer buffer) {
        int size = buffer.getInt();
        if (size < 0 || size > buffer.remaining()) {
            throw new IllegalArgumentException("Message corrupted: bad size " + size);
        }
        return size;
    }
}
