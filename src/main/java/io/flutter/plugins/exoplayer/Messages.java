/*
 * Defines the message types and channel bindings that carry video, playlist and file data between
 * the Flutter side and Android over named BasicMessageChannels. Each data class flattens itself to
 * a positional ArrayList with toList and is rebuilt from one with fromList. The two custom codecs
 * put a one-byte type tag in front of those lists so StandardMessageCodec can carry them.
 * ExoVideoPlayerApi.setup binds one handler per incoming method, which decodes the argument list,
 * calls the Android implementation and replies with a list envelope, either a success marker or
 * the result of wrapError. OttApi goes the other way: each method sends an argument list to
 * Flutter and passes the decoded reply to a callback.
 */
package io.flutter.plugins.exoplayer;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Generated class from Pigeon. */
@SuppressWarnings({"unused", "unchecked", "CodeBlock2Expr", "RedundantSuppression"})
public class Messages {

  /**
   * Error class for passing custom error details to Flutter via a thrown PlatformException.
   */
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public final String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public final Object details;

    /**
     * Keeps the message inside the RuntimeException so wrapError can read it back with getMessage,
     * while code and details travel as separate reply elements.
     */
    public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  @NonNull
  protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    // The failure envelope has three elements in the order code, message, details in both branches
    // below, so the Flutter side can read it the same way either way.
    ArrayList<Object> errorList = new ArrayList<Object>(3);
    // A FlutterError passes its own code, message and details through unchanged, so the handler
    // that threw it decides exactly what Flutter sees.
    if (exception instanceof FlutterError) {
      FlutterError error = (FlutterError) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      // Any other throwable is mapped into the same three slots: its toString becomes the code,
      // its simple class name the message, and its cause plus full stack trace the details string.
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      errorList.add(
          "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }

  // Holds one directory entry with all six fields required; every setter throws
  // IllegalStateException on null, so an instance made by Builder or fromList never holds a null
  // field.
  public static final class WFile {
    /** Директория, где лежит файл */
    private @NonNull String dir;

    public @NonNull String getDir() {
      return dir;
    }

    /**
     * The explicit null check enforces the NonNull annotation at run time, since Java does not;
     * each setter in this class follows the same pattern.
     */
    public void setDir(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"dir\" is null.");
      }
      this.dir = setterArg;
    }

    /** Родительская директория файла */
    private @NonNull String parent;

    public @NonNull String getParent() {
      return parent;
    }

    public void setParent(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"parent\" is null.");
      }
      this.parent = setterArg;
    }

    /** имя файла */
    private @NonNull String filename;

    public @NonNull String getFilename() {
      return filename;
    }

    public void setFilename(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"filename\" is null.");
      }
      this.filename = setterArg;
    }

    /** Логин пользователя */
    private @NonNull String uname;

    public @NonNull String getUname() {
      return uname;
    }

    public void setUname(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"uname\" is null.");
      }
      this.uname = setterArg;
    }

    /** Файл или директория */
    private @NonNull Boolean isFile;

    public @NonNull Boolean getIsFile() {
      return isFile;
    }

    public void setIsFile(@NonNull Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"isFile\" is null.");
      }
      this.isFile = setterArg;
    }

    /** Размер файла */
    private @NonNull Long size;

    public @NonNull Long getSize() {
      return size;
    }

    public void setSize(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"size\" is null.");
      }
      this.size = setterArg;
    }

    /** Constructor is non-public to enforce null safety; use Builder. */
    WFile() {}

    /**
     * Builder fields are nullable so values can be set in any order, and the required-field check
     * runs only once, inside build.
     */
    public static final class Builder {

      private @Nullable String dir;

      public @NonNull Builder setDir(@NonNull String setterArg) {
        this.dir = setterArg;
        return this;
      }

      private @Nullable String parent;

      public @NonNull Builder setParent(@NonNull String setterArg) {
        this.parent = setterArg;
        return this;
      }

      private @Nullable String filename;

      public @NonNull Builder setFilename(@NonNull String setterArg) {
        this.filename = setterArg;
        return this;
      }

      private @Nullable String uname;

      public @NonNull Builder setUname(@NonNull String setterArg) {
        this.uname = setterArg;
        return this;
      }

      private @Nullable Boolean isFile;

      public @NonNull Builder setIsFile(@NonNull Boolean setterArg) {
        this.isFile = setterArg;
        return this;
      }

      private @Nullable Long size;

      public @NonNull Builder setSize(@NonNull Long setterArg) {
        this.size = setterArg;
        return this;
      }

      /**
       * Passing each value through the checked setter makes build fail with IllegalStateException
       * on the first unset field, in the order dir, parent, filename, uname, isFile, size.
       */
      public @NonNull WFile build() {
        WFile pigeonReturn = new WFile();
        pigeonReturn.setDir(dir);
        pigeonReturn.setParent(parent);
        pigeonReturn.setFilename(filename);
        pigeonReturn.setUname(uname);
        pigeonReturn.setIsFile(isFile);
        pigeonReturn.setSize(size);
        return pigeonReturn;
      }
    }

    @NonNull
    ArrayList<Object> toList() {
      // The element order is the wire format: fromList reads index 0 as dir through index 5 as
      // size, so the two methods must change together.
      ArrayList<Object> toListResult = new ArrayList<Object>(6);
      toListResult.add(dir);
      toListResult.add(parent);
      toListResult.add(filename);
      toListResult.add(uname);
      toListResult.add(isFile);
      toListResult.add(size);
      return toListResult;
    }

    /**
     * Rebuilds a WFile from the list written by toList; a list shorter than six throws
     * IndexOutOfBoundsException, a null element throws IllegalStateException from its setter, and
     * a wrong type throws ClassCastException.
     */
    @NonNull
    static WFile fromList(@NonNull ArrayList<Object> list) {
      WFile pigeonResult = new WFile();
      Object dir = list.get(0);
      pigeonResult.setDir((String) dir);
      Object parent = list.get(1);
      pigeonResult.setParent((String) parent);
      Object filename = list.get(2);
      pigeonResult.setFilename((String) filename);
      Object uname = list.get(3);
      pigeonResult.setUname((String) uname);
      Object isFile = list.get(4);
      pigeonResult.setIsFile((Boolean) isFile);
      Object size = list.get(5);
      // StandardMessageCodec decodes an integer that fits in 32 bits as Integer and a larger one
      // as Long, so both are widened to Long; a size of 4096 arrives as Integer and becomes 4096L,
      // while 5000000000 arrives already as a Long.
      pigeonResult.setSize(size == null ? null : size instanceof Integer ? ((Integer) size).longValue() : (Long) size);
      return pigeonResult;
    }
  }

  // Pairs a key string with a string value; both are required and checked in the setters.
  public static final class Caps {
    private @NonNull String key;

    public @NonNull String getKey() {
      return key;
    }

    public void setKey(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"key\" is null.");
      }
      this.key = setterArg;
    }

    private @NonNull String value2;

    public @NonNull String getValue2() {
      return value2;
    }

    public void setValue2(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"value2\" is null.");
      }
      this.value2 = setterArg;
    }

    /** Constructor is non-public to enforce null safety; use Builder. */
    Caps() {}

    public static final class Builder {

      private @Nullable String key;

      public @NonNull Builder setKey(@NonNull String setterArg) {
        this.key = setterArg;
        return this;
      }

      private @Nullable String value2;

      public @NonNull Builder setValue2(@NonNull String setterArg) {
        this.value2 = setterArg;
        return this;
      }

      /**
       * Throws IllegalStateException if setKey or setValue2 was never called on the builder.
       */
      public @NonNull Caps build() {
        Caps pigeonReturn = new Caps();
        pigeonReturn.setKey(key);
        pigeonReturn.setValue2(value2);
        return pigeonReturn;
      }
    }

    @NonNull
    ArrayList<Object> toList() {
      // Index 0 is key and index 1 is value2, matching the order fromList reads them back.
      ArrayList<Object> toListResult = new ArrayList<Object>(2);
      toListResult.add(key);
      toListResult.add(value2);
      return toListResult;
    }

    @NonNull
    static Caps fromList(@NonNull ArrayList<Object> list) {
      Caps pigeonResult = new Caps();
      Object key = list.get(0);
      pigeonResult.setKey((String) key);
      Object value2 = list.get(1);
      pigeonResult.setValue2((String) value2);
      return pigeonResult;
    }
  }

  // Every field here is optional, so no setter checks for null, and the implicit public
  // constructor can be used directly as well as through Builder.
  public static final class VideoInfo {
    private @Nullable String duration;

    public @Nullable String getDuration() {
      return duration;
    }

    public void setDuration(@Nullable String setterArg) {
      this.duration = setterArg;
    }

    private @Nullable String bitrate;

    public @Nullable String getBitrate() {
      return bitrate;
    }

    public void setBitrate(@Nullable String setterArg) {
      this.bitrate = setterArg;
    }

    private @Nullable Long filesize;

    public @Nullable Long getFilesize() {
      return filesize;
    }

    public void setFilesize(@Nullable Long setterArg) {
      this.filesize = setterArg;
    }

    private @Nullable Long fps;

    public @Nullable Long getFps() {
      return fps;
    }

    public void setFps(@Nullable Long setterArg) {
      this.fps = setterArg;
    }

    private @Nullable Long width;

    public @Nullable Long getWidth() {
      return width;
    }

    public void setWidth(@Nullable Long setterArg) {
      this.width = setterArg;
    }

    private @Nullable Long height;

    public @Nullable Long getHeight() {
      return height;
    }

    public void setHeight(@Nullable Long setterArg) {
      this.height = setterArg;
    }

    public static final class Builder {

      private @Nullable String duration;

      public @NonNull Builder setDuration(@Nullable String setterArg) {
        this.duration = setterArg;
        return this;
      }

      private @Nullable String bitrate;

      public @NonNull Builder setBitrate(@Nullable String setterArg) {
        this.bitrate = setterArg;
        return this;
      }

      private @Nullable Long filesize;

      public @NonNull Builder setFilesize(@Nullable Long setterArg) {
        this.filesize = setterArg;
        return this;
      }

      private @Nullable Long fps;

      public @NonNull Builder setFps(@Nullable Long setterArg) {
        this.fps = setterArg;
        return this;
      }

      private @Nullable Long width;

      public @NonNull Builder setWidth(@Nullable Long setterArg) {
        this.width = setterArg;
        return this;
      }

      private @Nullable Long height;

      public @NonNull Builder setHeight(@Nullable Long setterArg) {
        this.height = setterArg;
        return this;
      }

      /**
       * Copies the builder fields as they are; any field never set stays null.
       */
      public @NonNull VideoInfo build() {
        VideoInfo pigeonReturn = new VideoInfo();
        pigeonReturn.setDuration(duration);
        pigeonReturn.setBitrate(bitrate);
        pigeonReturn.setFilesize(filesize);
        pigeonReturn.setFps(fps);
        pigeonReturn.setWidth(width);
        pigeonReturn.setHeight(height);
        return pigeonReturn;
      }
    }

    @NonNull
    ArrayList<Object> toList() {
      // Six slots in the fixed order duration, bitrate, filesize, fps, width, height; null values
      // stay as null elements so later positions never shift.
      ArrayList<Object> toListResult = new ArrayList<Object>(6);
      toListResult.add(duration);
      toListResult.add(bitrate);
      toListResult.add(filesize);
      toListResult.add(fps);
      toListResult.add(width);
      toListResult.add(height);
      return toListResult;
    }

    @NonNull
    static VideoInfo fromList(@NonNull ArrayList<Object> list) {
      VideoInfo pigeonResult = new VideoInfo();
      Object duration = list.get(0);
      pigeonResult.setDuration((String) duration);
      Object bitrate = list.get(1);
      pigeonResult.setBitrate((String) bitrate);
      Object filesize = list.get(2);
      // Each numeric field is widened like WFile.size, but a null stays null here, so a missing
      // filesize, fps, width or height does not throw.
      pigeonResult.setFilesize(
          filesize == null
              ? null
              : filesize instanceof Integer ? ((Integer) filesize).longValue() : (Long) filesize);
      Object fps = list.get(3);
      pigeonResult.setFps(
          fps == null ? null : fps instanceof Integer ? ((Integer) fps).longValue() : (Long) fps);
      Object width = list.get(4);
      pigeonResult.setWidth(
          width == null
              ? null
              : width instanceof Integer ? ((Integer) width).longValue() : (Long) width);
      Object height = list.get(5);
      pigeonResult.setHeight(
          height == null
              ? null
              : height instanceof Integer ? ((Integer) height).longValue() : (Long) height);
      return pigeonResult;
    }
  }

  // Groups a list of Caps with an optional VideoInfo; it is the type the setPlayInfo handler
  // receives as its third argument.
  public static final class VideoCapsData {
    private @NonNull List<Caps> caps;

    public @NonNull List<Caps> getCaps() {
      return caps;
    }

    public void setCaps(@NonNull List<Caps> setterArg) {
      this.caps = setterArg;
    }

    private @Nullable VideoInfo info;

    public @Nullable VideoInfo getInfo() {
      return info;
    }

    public void setInfo(@Nullable VideoInfo setterArg) {
      this.info = setterArg;
    }

    public static final class Builder {

      private @Nullable List<Caps> caps;

      public @NonNull Builder setCaps(@NonNull List<Caps> setterArg) {
        this.caps = setterArg;
        return this;
      }

      private @Nullable VideoInfo info;

      public @NonNull Builder setInfo(@Nullable VideoInfo setterArg) {
        this.info = setterArg;
        return this;
      }

      public @NonNull VideoCapsData build() {
        VideoCapsData pigeonReturn = new VideoCapsData();
        pigeonReturn.setCaps(caps);
        pigeonReturn.setInfo(info);
        return pigeonReturn;
      }
    }

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(2);
      // The caps list is stored as a list of Caps objects, not flattened lists; the codec's
      // writeValue reaches each element in turn and writes it with its own Caps tag.
      toListResult.add(caps);
      // info is nested as a bare list with no type tag, so fromList must rebuild it with
      // VideoInfo.fromList rather than receive a ready VideoInfo.
      toListResult.add(info == null ? null : info.toList());
      return toListResult;
    }

    @NonNull
    static VideoCapsData fromList(@NonNull ArrayList<Object> list) {
      VideoCapsData pigeonResult = new VideoCapsData();
      Object caps = list.get(0);
      // The elements were already turned into Caps by their tags while the outer list was read, so
      // only the list itself is cast here.
      pigeonResult.setCaps((List<Caps>) caps);
      Object info = list.get(1);
      // A null slot leaves info null; otherwise the untagged nested list is decoded field by
      // field.
      pigeonResult.setInfo((info == null) ? null : VideoInfo.fromList((ArrayList<Object>) info));
      return pigeonResult;
    }
  }

  /**
   * данные для плейлиста
   *
   * <p>Generated class from Pigeon that represents data sent in messages.
   */
  public static final class PlayMessage {
    /** Адрес видео */
    private @NonNull String url;

    public @NonNull String getUrl() {
      return url;
    }

    public void setUrl(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"url\" is null.");
      }
      this.url = setterArg;
    }

    /** Постер к фильму */
    private @NonNull String thumb;

    public @NonNull String getThumb() {
      return thumb;
    }

    public void setThumb(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"thumb\" is null.");
      }
      this.thumb = setterArg;
    }

    /** Имя файла */
    private @NonNull String name;

    public @NonNull String getName() {
      return name;
    }

    public void setName(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"name\" is null.");
      }
      this.name = setterArg;
    }

    /** Директория, где лежит файл */
    private @NonNull String dir;

    public @NonNull String getDir() {
      return dir;
    }

    public void setDir(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"dir\" is null.");
      }
      this.dir = setterArg;
    }

    /** Абсолютный путь к файлу */
    private @NonNull String absolutePath;

    public @NonNull String getAbsolutePath() {
      return absolutePath;
    }

    public void setAbsolutePath(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"absolutePath\" is null.");
      }
      this.absolutePath = setterArg;
    }

    /** имя пользователя */
    private @NonNull String uname;

    public @NonNull String getUname() {
      return uname;
    }

    public void setUname(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"uname\" is null.");
      }
      this.uname = setterArg;
    }

    /** позиция воспроизведения */
    private @NonNull Long position;

    public @NonNull Long getPosition() {
      return position;
    }

    /**
     * position is a Long on the Java side; the codec may deliver it as Integer, which fromList
     * widens before calling this setter.
     */
    public void setPosition(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"position\" is null.");
      }
      this.position = setterArg;
    }

    private @NonNull Boolean canHdmi;

    public @NonNull Boolean getCanHdmi() {
      return canHdmi;
    }

    public void setCanHdmi(@NonNull Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"canHdmi\" is null.");
      }
      this.canHdmi = setterArg;
    }

    /** ID фильма */
    private @NonNull String sid;

    public @NonNull String getSid() {
      return sid;
    }

    public void setSid(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"sid\" is null.");
      }
      this.sid = setterArg;
    }

    /** Constructor is non-public to enforce null safety; use Builder. */
    PlayMessage() {}

    /** PlayMessage Builder */
    public static final class Builder {

      private @Nullable String url;

      public @NonNull Builder setUrl(@NonNull String setterArg) {
        this.url = setterArg;
        return this;
      }

      private @Nullable String thumb;

      public @NonNull Builder setThumb(@NonNull String setterArg) {
        this.thumb = setterArg;
        return this;
      }

      private @Nullable String name;

      public @NonNull Builder setName(@NonNull String setterArg) {
        this.name = setterArg;
        return this;
      }

      private @Nullable String dir;

      public @NonNull Builder setDir(@NonNull String setterArg) {
        this.dir = setterArg;
        return this;
      }

      private @Nullable String absolutePath;

      public @NonNull Builder setAbsolutePath(@NonNull String setterArg) {
        this.absolutePath = setterArg;
        return this;
      }

      private @Nullable String uname;

      public @NonNull Builder setUname(@NonNull String setterArg) {
        this.uname = setterArg;
        return this;
      }

      private @Nullable Long position;

      public @NonNull Builder setPosition(@NonNull Long setterArg) {
        this.position = setterArg;
        return this;
      }

      private @Nullable Boolean canHdmi;

      public @NonNull Builder setCanHdmi(@NonNull Boolean setterArg) {
        this.canHdmi = setterArg;
        return this;
      }

      private @Nullable String sid;

      public @NonNull Builder setSid(@NonNull String setterArg) {
        this.sid = setterArg;
        return this;
      }

      /**
       * All nine fields are required, so build throws IllegalStateException on the first unset
       * one, in the order url through sid.
       */
      public @NonNull PlayMessage build() {
        PlayMessage pigeonReturn = new PlayMessage();
        pigeonReturn.setUrl(url);
        pigeonReturn.setThumb(thumb);
        pigeonReturn.setName(name);
        pigeonReturn.setDir(dir);
        pigeonReturn.setAbsolutePath(absolutePath);
        pigeonReturn.setUname(uname);
        pigeonReturn.setPosition(position);
        pigeonReturn.setCanHdmi(canHdmi);
        pigeonReturn.setSid(sid);
        return pigeonReturn;
      }
    }

    @NonNull
    ArrayList<Object> toList() {
      // Nine slots in the order url, thumb, name, dir, absolutePath, uname, position, canHdmi,
      // sid; fromList and the Flutter side both depend on these positions.
      ArrayList<Object> toListResult = new ArrayList<Object>(9);
      toListResult.add(url);
      toListResult.add(thumb);
      toListResult.add(name);
      toListResult.add(dir);
      toListResult.add(absolutePath);
      toListResult.add(uname);
      toListResult.add(position);
      toListResult.add(canHdmi);
      toListResult.add(sid);
      return toListResult;
    }

    /**
     * Reads the nine positions written by toList; a null in any of them, position included, ends
     * in IllegalStateException from the matching setter.
     */
    static @NonNull PlayMessage fromList(@NonNull ArrayList<Object> list) {
      PlayMessage pigeonResult = new PlayMessage();
      Object url = list.get(0);
      pigeonResult.setUrl((String) url);
      Object thumb = list.get(1);
      pigeonResult.setThumb((String) thumb);
      Object name = list.get(2);
      pigeonResult.setName((String) name);
      Object dir = list.get(3);
      pigeonResult.setDir((String) dir);
      Object absolutePath = list.get(4);
      pigeonResult.setAbsolutePath((String) absolutePath);
      Object uname = list.get(5);
      pigeonResult.setUname((String) uname);
      Object position = list.get(6);
      // Widens an Integer position to Long, so 90000 becomes 90000L; a null passes through here
      // and is then rejected by setPosition.
      pigeonResult.setPosition(
          position == null
              ? null
              : position instanceof Integer ? ((Integer) position).longValue() : (Long) position);
      Object canHdmi = list.get(7);
      pigeonResult.setCanHdmi((Boolean) canHdmi);
      Object sid = list.get(8);
      pigeonResult.setSid((String) sid);
      return pigeonResult;
    }
  }

  // Extends StandardMessageCodec with five custom types, each written as a tag byte from 128 to
  // 132 followed by that type's toList in the standard encoding.
  private static class ExoVideoPlayerApiCodec extends StandardMessageCodec {
    /**
     * One shared instance with no fields serves every channel created in ExoVideoPlayerApi.setup.
     */
    public static final ExoVideoPlayerApiCodec INSTANCE = new ExoVideoPlayerApiCodec();

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      // Runs after the tag byte has been read; each custom case reads the list value that follows
      // and hands it to the matching fromList, and any other tag falls back to the standard types.
      switch (type) {
        case (byte) 128:
          return Caps.fromList((ArrayList<Object>) readValue(buffer));

        case (byte) 129:
          return PlayMessage.fromList((ArrayList<Object>) readValue(buffer));

        case (byte) 130:
          // By the time fromList runs, readValue has already decoded the nested Caps elements
          // through their own tags.
          return VideoCapsData.fromList((ArrayList<Object>) readValue(buffer));

        case (byte) 131:
          return VideoInfo.fromList((ArrayList<Object>) readValue(buffer));

        case (byte) 132:
          return WFile.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      // The instanceof chain must agree with the tag switch above; a type written as 130 has to
      // come back as VideoCapsData in case 130.
      if (value instanceof Caps) {
        stream.write(128);
        // The recursive writeValue goes through this override again, so lists nested inside, such
        // as the caps of VideoCapsData, still get their elements tagged.
        writeValue(stream, ((Caps) value).toList());
      } else if (value instanceof PlayMessage) {
        stream.write(129);
        writeValue(stream, ((PlayMessage) value).toList());
      }  else if (value instanceof VideoCapsData) {
        stream.write(130);
        writeValue(stream, ((VideoCapsData) value).toList());
      } else if (value instanceof VideoInfo) {
        stream.write(131);
        writeValue(stream, ((VideoInfo) value).toList());
      } else if (value instanceof WFile) {
        stream.write(132);
        writeValue(stream, ((WFile) value).toList());
      } else {
        // Strings, numbers, booleans, lists and maps fall through to the standard encoding.
        super.writeValue(stream, value);
      }
    }
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
  public interface ExoVideoPlayerApi {

    /**
     * Both ends of each ExoVideoPlayerApi channel must use this codec so that tags 128 to 132 map
     * to the same classes.
     */
    @NonNull
    static MessageCodec<Object> getCodec() {
      return ExoVideoPlayerApiCodec.INSTANCE;
    }

    /** play one video */
    void play(@NonNull PlayMessage url);

    void setNetParams(@NonNull String url, @NonNull String host, @NonNull String login);

    /** список наших файлов */
    void wFileList(@NonNull String dir, @NonNull List<WFile> fileList, @NonNull String uname);

    void setPlayInfo(@NonNull String caps, @NonNull String info, @Nullable VideoCapsData callFlutter, @NonNull Boolean error);

    void setPlayError(@NonNull Long sID);

    /** вызвать при окончании воспроизведения */
    void finishPlay();

    /** playlist from flutter to android */
    void playList(@NonNull String listName, @NonNull List<PlayMessage> playList, @Nullable Long position);

    /** Sets up an instance of ExoVideoPlayerApi to handle messages through the binaryMessenger. */
    static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable ExoVideoPlayerApi api) {
      {
        // Each method gets its own channel; the name must match the one the Flutter side sends on,
        // or its calls never reach this handler.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.exoplayer_android.ExoVideoPlayerApi.play",
              getCodec());
        // Passing a null api clears the handler on every channel, which stops the Android side
        // from receiving these calls.
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                // The reply is always a list: one null element on success, or the three-element
                // list from wrapError on failure.
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // The codec has already turned the tagged argument into a PlayMessage, so this
                // cast succeeds only when Flutter sent that type.
                PlayMessage urlArg = (PlayMessage) args.get(0);
                try {
                  api.play(urlArg);
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  // Catching Throwable sends any failure inside api.play back to Flutter,
                  // including a FlutterError with its own code, instead of letting it escape the
                  // handler.
                  wrapped = wrapError(exception);
                }
                  // reply is called once per message after either branch, so the Flutter call
                  // always gets an answer.
                  reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.exoplayer_android.ExoVideoPlayerApi.setNetParams",
                getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // Arguments are read by position as url, host, login, the order in which the
                // Flutter side fills the list.
                String urlArg = (String) args.get(0);
                String hostArg = (String) args.get(1);
                String loginArg = (String) args.get(2);
                try {
                  api.setNetParams(urlArg, hostArg, loginArg);
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.exoplayer_android.ExoVideoPlayerApi.playList",
            getCodec());
        if (api != null) {
          channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<Object>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              String listNameArg = (String) args.get(0);
              // The elements arrive as PlayMessage objects because this codec decoded each one
              // through tag 129.
              List<PlayMessage> playListArg = (List<PlayMessage>) args.get(1);
              // position is read as Number because it may arrive as Integer or Long, then
              // converted with longValue; a missing position stays null, which playList accepts.
              Number positionArg = (Number) args.get(2);
              try {
                api.playList(listNameArg, playListArg, (positionArg == null) ? null : positionArg.longValue());
                wrapped.add(0, null);
              }
              catch (Throwable exception) {
                wrapped = wrapError(exception);
              }
              reply.reply(wrapped);
            });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.exoplayer_android.ExoVideoPlayerApi.wFileList",
            getCodec());
        if (api != null) {
          channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<Object>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              String dirArg = (String) args.get(0);
              // Each WFile in the list was decoded through tag 132 before the handler runs.
              List<WFile> fileListArg = (List<WFile>) args.get(1);
              String unameArg = (String) args.get(2);
              try {
                api.wFileList(dirArg, fileListArg, unameArg);
                wrapped.add(0, null);
              }
              catch (Throwable exception) {
                wrapped = wrapError(exception);
              }
              reply.reply(wrapped);
            });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.exoplayer_android.ExoVideoPlayerApi.setPlayInfo",
            getCodec());
        if (api != null) {
          channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<Object>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              String capsArg = (String) args.get(0);
              String infoArg = (String) args.get(1);
              // callFlutter may be null; otherwise it was rebuilt from tag 130 together with its
              // nested VideoInfo and tagged Caps.
              VideoCapsData callFlutterArg = (VideoCapsData) args.get(2);
              Boolean errorArg = (Boolean) args.get(3);
              try {
                api.setPlayInfo(capsArg, infoArg, callFlutterArg, errorArg);
                wrapped.add(0, null);
              }
              catch (Throwable exception) {
                wrapped = wrapError(exception);
              }
              reply.reply(wrapped);
            });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.exoplayer_android.ExoVideoPlayerApi.setPlayError",
            getCodec());
        if (api != null) {
          channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<Object>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              // Uses the same Number widening as playList; an sID of 7 sent as Integer reaches
              // setPlayError as 7L.
              Number sIDArg = (Number) args.get(0);
              try {
                api.setPlayError((sIDArg == null) ? null : sIDArg.longValue());
                wrapped.add(0, null);
              }
              catch (Throwable exception) {
                wrapped = wrapError(exception);
              }
              reply.reply(wrapped);
            });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.exoplayer_android.ExoVideoPlayerApi.finishPlay",
            getCodec());
        if (api != null) {
          channel.setMessageHandler(
            (message, reply) -> {
              // finishPlay takes no arguments, so the incoming message is never read.
              ArrayList<Object> wrapped = new ArrayList<Object>();
              try {
                api.finishPlay();
                wrapped.add(0, null);
              }
              catch (Throwable exception) {
                wrapped = wrapError(exception);
              }
              reply.reply(wrapped);
            });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }

  // A separate codec for OttApi that knows only PlayMessage, tagged 128; here 128 does not mean
  // Caps as in ExoVideoPlayerApiCodec, so the two codecs cannot be swapped.
  private static class OttApiCodec extends StandardMessageCodec {
    public static final OttApiCodec INSTANCE = new OttApiCodec();

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        case (byte) 128:
          // Decodes the list that follows tag 128 into a PlayMessage, as happens for each element
          // of the list getPlayList receives.
          return PlayMessage.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      // Anything other than a PlayMessage, including the string and long arguments sent below,
      // takes the standard encoding.
      if (value instanceof PlayMessage) {
        stream.write(128);
        writeValue(stream, ((PlayMessage) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /** Generated class from Pigeon that represents Flutter messages that can be called from Java. */
  public static class OttApi {
    /**
     * Every send goes through this messenger; OttApi keeps no other state and builds a fresh
     * channel on each call.
     */
    private final @NonNull BinaryMessenger binaryMessenger;

    public OttApi(@NonNull BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }
    /** Public interface for sending reply. */
    public interface Reply<T> {
      /**
       * Called once with the decoded reply, or with null for methods whose result type is Void.
       */
      void reply(T reply);
    }

    static @NonNull MessageCodec<Object> getCodec() {
      return OttApiCodec.INSTANCE;
    }

    /**
     * Sends a null message and casts the reply object straight to String before passing it to
     * callback.
     */
    public void getSessionId(@NonNull Reply<String> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.exoplayer_android.OttApi.getSessionId",
              getCodec());
      channel.send(
          null,
          channelReply -> {
            callback.reply((String) channelReply);
          });
    }

    /**
     * The reply list's elements are decoded to PlayMessage through OttApiCodec tag 128; the list
     * itself is cast without checking each element.
     */
    public void getPlayList(@NonNull Reply<List<PlayMessage>> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.exoplayer_android.OttApi.getPlayList",
              getCodec());
      channel.send(
          null,
          channelReply -> {
            callback.reply((List<PlayMessage>) channelReply);
          });
    }

    public void getSubtitlePath(@NonNull String dirArg, @NonNull String unameArg, @NonNull Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.exoplayer_android.OttApi.getSubtitlePath",
              getCodec());
      // Arguments travel as a positional list in the order dir, uname, and the Flutter handler
      // must read them in the same order.
      channel.send(
          new ArrayList<Object>(Arrays.asList(dirArg, unameArg)),
          channelReply -> {
            // The reply's content is not inspected; once Flutter answers, callback receives null.
            callback.reply(null);
          });
    }

    /**
     * Sends absolutePath then uname and forwards the reply cast to String.
     */
    public void getDownloadUrl(@NonNull String absolutePathArg, @NonNull String unameArg, @NonNull Reply<String> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.exoplayer_android.OttApi.getDownloadUrl",
              getCodec());
      channel.send(
          new ArrayList<Object>(Arrays.asList(absolutePathArg, unameArg)),
          channelReply -> {
            callback.reply((String) channelReply);
          });
    }

    public void getPlayUrl(@NonNull String absolutePathArg, @NonNull String unameArg, @NonNull String capsArg, @NonNull Reply<String> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.exoplayer_android.OttApi.getPlayUrl",
              getCodec());
      // The three arguments go out in the order absolutePath, uname, caps, and the reply is passed
      // on as a String.
      channel.send(
          new ArrayList<Object>(Arrays.asList(absolutePathArg, unameArg, capsArg)),
          channelReply -> {
            callback.reply((String) channelReply);
          });
    }

    public void getPlayInfo(@NonNull String absolutePathArg, @NonNull String unameArg, @NonNull String capsArg, @NonNull Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.exoplayer_android.OttApi.getPlayInfo",
              getCodec());
      channel.send(
          new ArrayList<Object>(Arrays.asList(absolutePathArg, unameArg, capsArg)),
          channelReply -> {
            // As with the other Void methods, only the arrival of the reply is signalled and its
            // value is dropped.
            callback.reply(null);
          });
    }

    public void addFilmToHistory(@NonNull String absolutePathArg, @NonNull String unameArg, @NonNull Long positionArg, @NonNull Long durationArg, @NonNull Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.exoplayer_android.OttApi.addFilmToHistory",
              getCodec());
      // position and duration are Long values sent with the standard integer encoding, in the
      // order absolutePath, uname, position, duration.
      channel.send(
          new ArrayList<Object>(Arrays.asList(absolutePathArg, unameArg, positionArg, durationArg)),
          channelReply -> {
            callback.reply(null);
          });
    }

    public void getPlayError(@NonNull String absolutePathArg, @NonNull String unameArg, @NonNull Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.exoplayer_android.OttApi.getPlayError",
              getCodec());
      // Sends absolutePath then uname and reports completion with null.
      channel.send(
          new ArrayList<Object>(Arrays.asList(absolutePathArg, unameArg)),
          channelReply -> {
            callback.reply(null);
          });
    }

    public void stopPlay(@NonNull String absolutePathArg, @NonNull String unameArg, @NonNull Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.exoplayer_android.OttApi.stopPlay",
              getCodec());
      // Uses the same two-argument layout as getPlayError, so only the channel name tells the
      // Flutter side which action is requested.
      channel.send(
          new ArrayList<Object>(Arrays.asList(absolutePathArg, unameArg)),
          channelReply -> {
            callback.reply(null);
          });
    }
  }
}
