// Stand-in for the Dart side of the Flutter app: answers the plugin's OttApi calls from a NAS
// folder served by StubServer, and sends the app's ExoVideoPlayerApi calls to the plugin.
package standin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.exoplayer.Messages;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers one StandardMessageCodec channel per OttApi method, logs each incoming call to calls,
 * and replies null except for getPlayUrl and getDownloadUrl, which reply with a StubServer
 * /nas/file URL. Before replying, getPlayInfo and getSubtitlePath push setPlayInfo or wFileList
 * back over ExoVideoPlayerApi channels. The caps and video info come from the file's MP4 moov box,
 * using mvhd and a trak whose hdlr is "vide". Outgoing calls are encoded with the plugin's
 * ExoVideoPlayerApi codec, and each decoded reply is stored in lastReply.
 */
public final class DartSide {
    private static final String OTT = "dev.flutter.pigeon.exoplayer_android.OttApi.";
    private static final String EXO = "dev.flutter.pigeon.exoplayer_android.ExoVideoPlayerApi.";
    private static final int[] HEIGHTS = {1080, 720, 480, 360, 240};

    /** Every OttApi call the plugin made, e.g. "addFilmToHistory [/a.mp4, admin, 12, 100]". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The decoded reply of the last ExoVideoPlayerApi call: [null] on success, [code, message, details] on error. */
    public volatile List<Object> lastReply;

    private final BinaryMessenger messenger;
    private final File nasRoot;
    private final StubServer server;
    private final MessageCodec<Object> exoCodec = Messages.ExoVideoPlayerApi.getCodec();

    public DartSide(BinaryMessenger messenger, File nasRoot, StubServer server) {
        this.messenger = messenger;
        this.nasRoot = nasRoot;
        this.server = server;
        StandardMessageCodec codec = new StandardMessageCodec();
        for (String method : Arrays.asList("getPlayInfo", "getPlayUrl", "getSubtitlePath", "getDownloadUrl",
                "addFilmToHistory", "stopPlay", "getPlayError")) {
            new BasicMessageChannel<>(messenger, OTT + method, codec).setMessageHandler(
                    (message, reply) -> reply.reply(answer(method, (List<?>) message)));
        }
    }

    // OttApi: the plugin asks, the app answers

    private Object answer(String method, List<?> args) {
        String call = method + " " + (args == null ? "[]" : args);
        calls.add(call);
        System.out.println("DartSide: " + call);
        switch (method) {
            case "getPlayInfo":
                setPlayInfo((String) args.get(0), (String) args.get(1), capsData(file((String) args.get(0))), true);
                return null;
            case "getPlayUrl":
                return fileUrl((String) args.get(0)) + args.get(2);
            case "getDownloadUrl":
                return fileUrl((String) args.get(0));
            case "getSubtitlePath":
                wFileList((String) args.get(0), listing((String) args.get(0), (String) args.get(1)), (String) args.get(1));
                return null;
            default:
                return null;
        }
    }

    private String fileUrl(String nasPath) {
        return server.baseUrl + "/nas/file?path=" + URLEncoder.encode(nasPath, StandardCharsets.UTF_8);
    }

    private File file(String nasPath) {
        return new File(nasRoot, nasPath);
    }

    private String nasPath(File file) {
        String relative = nasRoot.toPath().relativize(file.toPath()).toString();
        return "/" + relative.replace(File.separatorChar, '/');
    }

    /** The folder's entries, folders first, then files, each by name. */
    private List<Messages.WFile> listing(String dir, String uname) {
        File folder = file(dir);
        File[] entries = folder.listFiles();
        List<Messages.WFile> list = new ArrayList<>();
        if (entries == null) {
            return list;
        }
        Arrays.sort(entries, Comparator.comparing((File f) -> f.isFile()).thenComparing(File::getName));
        for (File entry : entries) {
            list.add(new Messages.WFile.Builder()
                    .setDir(nasPath(entry))
                    .setParent(nasPath(folder))
                    .setFilename(entry.getName())
                    .setUname(uname)
                    .setIsFile(entry.isFile())
                    .setSize(entry.isFile() ? entry.length() : 0L)
                    .build());
        }
        return list;
    }

    /** Caps and info of a file: "0P" always, and one lower resolution per step below the video's height. */
    private Messages.VideoCapsData capsData(File file) {
        List<Messages.Caps> caps = new ArrayList<>();
        caps.add(new Messages.Caps.Builder().setKey("0P").setValue2("&caps=demax&ffmode=3").build());
        Messages.VideoInfo.Builder info = new Messages.VideoInfo.Builder().setFilesize(file.length());
        long[] video = readMp4(file);
        if (video != null) {
            double seconds = (double) video[1] / video[0];
            long height = video[3];
            info.setDuration(String.valueOf(Math.round(seconds)))
                    .setBitrate(String.valueOf(Math.round(file.length() * 8 / seconds)))
                    .setWidth(video[2])
                    .setHeight(height)
                    .setFps(video[6] > 0 ? Math.round((double) video[5] * video[4] / video[6]) : null);
            for (int h : HEIGHTS) {
                if (h < height) {
                    caps.add(new Messages.Caps.Builder().setKey(h + "P").setValue2("&caps=" + h + "p").build());
                }
            }
        }
        return new Messages.VideoCapsData.Builder().setCaps(caps).setInfo(info.build()).build();
    }

    /**
     * Reads an MP4's moov box: {movie timescale, movie duration, width, height, video timescale,
     * video sample count, video duration}, or null when the file is no MP4 or has no video track.
     */
    private static long[] readMp4(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long pos = 0;
            while (pos + 8 <= in.length()) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                byte[] type = new byte[4];
                in.readFully(type);
                if (size == 1) {
                    size = in.readLong();
                } else if (size == 0) {
                    size = in.length() - pos;
                }
                if (size < 8) {
                    return null;
                }
                if (new String(type, StandardCharsets.ISO_8859_1).equals("moov")) {
                    byte[] moov = new byte[(int) size];
                    in.seek(pos);
                    in.readFully(moov);
                    long[] found = new long[7];
                    walk(ByteBuffer.wrap(moov), 0, moov.length, found, new long[7]);
                    return found[0] > 0 && found[1] > 0 && found[3] > 0 ? found : null;
                }
                pos += size;
            }
        } catch (Exception e) {
            System.out.println("DartSide: no MP4 info for " + file + ": " + e);
        }
        return null;
    }

    /** Walks boxes between start and end; track holds the current trak's values until it proves to be video. */
    private static void walk(ByteBuffer b, int start, int end, long[] found, long[] track) {
        int pos = start;
        while (pos + 8 <= end) {
            long size = b.getInt(pos) & 0xffffffffL;
            String type = new String(b.array(), pos + 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) {
                size = b.getLong(pos + 8);
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) {
                return;
            }
            int p = pos + header;
            int boxEnd = (int) (pos + size);
            boolean v1 = p < boxEnd && b.get(p) == 1;
            switch (type) {
                case "moov":
                case "mdia":
                case "minf":
                case "stbl":
                    walk(b, p, boxEnd, found, track);
                    break;
                case "trak": {
                    long[] trak = new long[7];
                    walk(b, p, boxEnd, found, trak);
                    if (trak[6] == -1 && found[3] == 0) {
                        System.arraycopy(trak, 2, found, 2, 4);
                        found[6] = trak[1];
                    }
                    break;
                }
                case "mvhd":
                    found[0] = b.getInt(p + (v1 ? 20 : 12)) & 0xffffffffL;
                    found[1] = v1 ? b.getLong(p + 24) : b.getInt(p + 16) & 0xffffffffL;
                    break;
                case "tkhd": {
                    // width and height (16.16 fixed point) follow 52 bytes after the duration
                    int q = p + (v1 ? 36 : 24) + 52;
                    track[2] = (b.getInt(q) & 0xffffffffL) >> 16;
                    track[3] = (b.getInt(q + 4) & 0xffffffffL) >> 16;
                    break;
                }
                case "mdhd":
                    track[4] = b.getInt(p + (v1 ? 20 : 12)) & 0xffffffffL;
                    track[1] = v1 ? b.getLong(p + 24) : b.getInt(p + 16) & 0xffffffffL;
                    break;
                case "hdlr":
                    if (new String(b.array(), p + 8, 4, StandardCharsets.ISO_8859_1).equals("vide")) {
                        track[6] = -1;
                    }
                    break;
                case "stsz":
                    track[5] = b.getInt(p + 8) & 0xffffffffL;
                    break;
                default:
                    break;
            }
            pos = boxEnd;
        }
    }

    // ExoVideoPlayerApi: the app tells the plugin

    /** A PlayMessage for a NAS file: its play URL without caps, its name and its NAS folder. */
    public Messages.PlayMessage playMessage(String nasPath, String uname, String sid, boolean canHdmi, long position) {
        int slash = nasPath.lastIndexOf('/');
        return new Messages.PlayMessage.Builder()
                .setUrl(fileUrl(nasPath))
                .setThumb("")
                .setName(nasPath.substring(slash + 1))
                .setDir(slash > 0 ? nasPath.substring(0, slash) : "/")
                .setAbsolutePath(nasPath)
                .setUname(uname)
                .setPosition(position)
                .setCanHdmi(canHdmi)
                .setSid(sid)
                .build();
    }

    public Messages.PlayMessage playMessage(String nasPath, String uname, String sid, boolean canHdmi) {
        return playMessage(nasPath, uname, sid, canHdmi, 0L);
    }

    public void play(Messages.PlayMessage message) {
        send("play", Collections.singletonList(message));
    }

    public void playList(String name, List<Messages.PlayMessage> list, Long position) {
        send("playList", Arrays.asList(name, list, position));
    }

    /** url = the NAS API's base URL, host = the NAS id, login = the session id. */
    public void setNetParams(String url, String host, String login) {
        send("setNetParams", Arrays.asList(url, host, login));
    }

    public void setPlayError(long code) {
        send("setPlayError", Collections.singletonList(code));
    }

    public void finishPlay() {
        send("finishPlay", null);
    }

    public void wFileList(String dir, List<Messages.WFile> list, String uname) {
        send("wFileList", Arrays.asList(dir, list, uname));
    }

    public void setPlayInfo(String caps, String info, Messages.VideoCapsData data, boolean isLocal) {
        send("setPlayInfo", Arrays.asList(caps, info, data, isLocal));
    }

    @SuppressWarnings("unchecked")
    private void send(String method, List<?> args) {
        new BasicMessageChannel<>(messenger, EXO + method, exoCodec).send(args, reply -> {
            lastReply = (List<Object>) reply;
            if (reply != null && ((List<Object>) reply).size() > 1) {
                System.out.println("DartSide: " + method + " failed: " + reply);
            }
        });
    }
}
