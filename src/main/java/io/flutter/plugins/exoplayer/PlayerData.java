package io.flutter.plugins.exoplayer;

import io.flutter.plugins.exoplayer.tracks.Resolution;

import java.util.ArrayList;
import java.util.List;

/**
 * The item being played: its message and fields, the chosen resolution, the URL it plays from
 * and the subtitle files added to it. Java on purpose: callers assign playMessage null and read it
 * without null checks, which only a platform type allows.
 */
public class PlayerData {
    private Messages.PlayMessage playMessage;
    private String uname;
    private String absolutePath;
    private String sid;
    private String videoName;
    private String dir;
    private String currentUrl;
    private int index;
    private Resolution resolution;
    // When the item began, in ms.
    private long start;
    private final List<String> subtitles = new ArrayList<>();

    public void changeVideo(Messages.PlayMessage message, int index, Resolution resolution) {
        this.playMessage = message;
        this.uname = message.getUname();
        this.absolutePath = message.getAbsolutePath();
        this.sid = message.getSid();
        this.videoName = message.getName();
        this.dir = message.getDir();
        this.index = index;
        this.resolution = resolution;
        this.start = System.currentTimeMillis();
    }

    public void clear() {
        playMessage = null;
        uname = null;
        absolutePath = null;
        sid = null;
        videoName = null;
        dir = null;
        currentUrl = null;
        index = 0;
        resolution = null;
        start = 0;
        subtitles.clear();
    }

    public void addSubtitle(String path) {
        subtitles.add(path);
    }

    /**
     * Asks Flutter for the URL with the chosen resolution's caps and keeps it as currentUrl.
     */
    public void getPlayUrl(Messages.OttApi.Reply<String> reply) {
        String caps = resolution == null ? "" : resolution.getValue2();
        ExoPlayerPlugin.getExoPlayerPlugin().getPlayUrl(absolutePath, uname, caps, r -> {
            currentUrl = r;
            reply.reply(r);
        });
    }

    public Messages.PlayMessage getPlayMessage() {
        return playMessage;
    }

    public void setPlayMessage(Messages.PlayMessage playMessage) {
        this.playMessage = playMessage;
    }

    public String getUname() {
        return uname;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getSid() {
        return sid;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getDir() {
        return dir;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public long getStart() {
        return start;
    }

    public List<String> getSubtitles() {
        return subtitles;
    }

    @Override
    public String toString() {
        return "PlayerData{absolutePath='" + absolutePath + "', uname='" + uname + "', sid='" + sid
                + "', videoName='" + videoName + "', dir='" + dir + "', index=" + index
                + ", resolution=" + resolution + ", currentUrl='" + currentUrl + "', start=" + start
                + ", subtitles=" + subtitles + "}";
    }
}
