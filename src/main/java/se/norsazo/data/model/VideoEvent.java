/*
 * Immutable protobuf record of one video playback event, built on the Wire runtime. Values are
 * gathered in the nested Builder, and build() hands them to the full constructor, which rejects
 * null strings and stores the list of event values as an immutable list. The nested adapter turns
 * an instance into proto3 bytes and back. It skips fields still at their proto3 default and keeps
 * unrecognised tags as unknown-field bytes, so a decode followed by an encode carries them
 * through. Equality and hashing cover every field plus those unknown bytes, and the hash is cached
 * in the inherited hashCode field.
 */
package se.norsazo.data.model;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.ReverseProtoWriter;
import com.squareup.wire.Syntax;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import okio.ByteString;

public final class VideoEvent extends Message<VideoEvent, VideoEvent.Builder> {
  private static final long serialVersionUID = 0L;

  /**
   * Single shared adapter; the constructor passes it to the Message base class, which uses it for
   * serialisation and redaction of every instance.
   */
  public static final ProtoAdapter<VideoEvent> ADAPTER = new ProtoAdapter_VideoEvent();

  /**
   * The only field that may be null; null means absent, and the encoders then write nothing for
   * tag 1.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final Instant time;

  /**
   * OMIT_IDENTITY means an empty string is not written. A decoded message therefore cannot tell an
   * empty type from a missing one, and both come back as "".
   */
  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String type;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String subtype;

  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String productName;

  @WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String productPlatform;

  @WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String userId;

  /**
   * Tag numbers are the wire identity of each field and skip from 6 to 10, 12 to 20 and 30 to 100;
   * changing one breaks compatibility with bytes already written.
   */
  @WireField(
      tag = 10,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String clientId;

  @WireField(
      tag = 11,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String playbackId;

  @WireField(
      tag = 12,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String contentId;

  /**
   * Zero is the identity value, so 0 is never encoded and an absent tag 20 decodes as 0.
   */
  @WireField(
      tag = 20,
      adapter = "com.squareup.wire.ProtoAdapter#INT64",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final long currentPosition;

  /**
   * Only true is ever written; false is the default and is omitted.
   */
  @WireField(
      tag = 30,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final boolean isLive;

  /**
   * Each element is written as its own tag-100 record, in list order; decode appends them back in
   * the order they arrive.
   */
  @WireField(
      tag = 100,
      adapter = "se.norsazo.data.model.EventValue#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<EventValue> eventValues;

  /**
   * Convenience form for callers that have no unknown fields to keep.
   */
  public VideoEvent(Instant time, String type, String subtype, String productName,
                    String productPlatform, String userId, String clientId, String playbackId,
                    String contentId, long currentPosition, boolean isLive, List<EventValue> eventValues) {
    this(time, type, subtype, productName, productPlatform, userId, clientId, playbackId, contentId, currentPosition, isLive, eventValues, ByteString.EMPTY);
  }

  /**
   * Precondition: every String argument is non-null, otherwise IllegalArgumentException names the
   * first null one in parameter order. time may be null.
   */
  public VideoEvent(Instant time, String type, String subtype, String productName,
                    String productPlatform, String userId, String clientId, String playbackId,
                    String contentId, long currentPosition, boolean isLive, List<EventValue> eventValues, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.time = time;
    if (type == null) {
      throw new IllegalArgumentException("type == null");
    }
    this.type = type;
    if (subtype == null) {
      throw new IllegalArgumentException("subtype == null");
    }
    this.subtype = subtype;
    if (productName == null) {
      throw new IllegalArgumentException("productName == null");
    }
    this.productName = productName;
    if (productPlatform == null) {
      throw new IllegalArgumentException("productPlatform == null");
    }
    this.productPlatform = productPlatform;
    if (userId == null) {
      throw new IllegalArgumentException("userId == null");
    }
    this.userId = userId;
    if (clientId == null) {
      throw new IllegalArgumentException("clientId == null");
    }
    this.clientId = clientId;
    if (playbackId == null) {
      throw new IllegalArgumentException("playbackId == null");
    }
    this.playbackId = playbackId;
    if (contentId == null) {
      throw new IllegalArgumentException("contentId == null");
    }
    this.contentId = contentId;
    this.currentPosition = currentPosition;
    this.isLive = isLive;
    // Stored as an immutable list, so equals, hashCode and toString below can call methods on it
    // without a null check.
    this.eventValues = Internal.immutableCopyOf("eventValues", eventValues);
  }

  /**
   * Carries every field and the unknown bytes into a fresh Builder so that build() on it recreates
   * an equal message. The list is given as a separate mutable list, so adding to the builder's
   * list leaves this message unchanged.
   */
  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.time = time;
    builder.type = type;
    builder.subtype = subtype;
    builder.productName = productName;
    builder.productPlatform = productPlatform;
    builder.userId = userId;
    builder.clientId = clientId;
    builder.playbackId = playbackId;
    builder.contentId = contentId;
    builder.currentPosition = currentPosition;
    builder.isLive = isLive;
    builder.eventValues = Internal.copyOf(this.eventValues);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  /**
   * Unknown bytes take part in equality, so two events with identical known fields but different
   * unrecognised tags are not equal.
   */
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof VideoEvent)) {
      return false;
    }
    VideoEvent o = (VideoEvent) other;
    return unknownFields().equals(o.unknownFields())
            && Internal.equals(time, o.time)
            && Internal.equals(type, o.type)
            && Internal.equals(subtype, o.subtype)
            && Internal.equals(productName, o.productName)
            && Internal.equals(productPlatform, o.productPlatform)
            && Internal.equals(userId, o.userId)
            && Internal.equals(clientId, o.clientId)
            && Internal.equals(playbackId, o.playbackId)
            && Internal.equals(contentId, o.contentId)
            && Internal.equals(currentPosition, o.currentPosition)
            && Internal.equals(isLive, o.isLive)
            && eventValues.equals(o.eventValues);
  }

  /**
   * A cached value of 0 means not yet computed, so an event whose hash really is 0 is recomputed
   * on each call. Because all fields are final, concurrent callers at worst compute the same value
   * twice.
   */
  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      // Each step multiplies by 37 before adding the next field's hash. With unknown-field hash h
      // and a null time, the second step gives h*37 + 0.
      result = unknownFields().hashCode();
      result = result * 37 + (time != null ? time.hashCode() : 0);
      result = result * 37 + (type != null ? type.hashCode() : 0);
      result = result * 37 + (subtype != null ? subtype.hashCode() : 0);
      result = result * 37 + (productName != null ? productName.hashCode() : 0);
      result = result * 37 + (productPlatform != null ? productPlatform.hashCode() : 0);
      result = result * 37 + (userId != null ? userId.hashCode() : 0);
      result = result * 37 + (clientId != null ? clientId.hashCode() : 0);
      result = result * 37 + (playbackId != null ? playbackId.hashCode() : 0);
      result = result * 37 + (contentId != null ? contentId.hashCode() : 0);
      result = result * 37 + Long.hashCode(currentPosition);
      result = result * 37 + Boolean.hashCode(isLive);
      result = result * 37 + eventValues.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    // Every part is appended with a leading ", ". The final replace swaps the first two characters
    // for the class name. For example, ", currentPosition=0, isLive=false" becomes
    // "VideoEvent{currentPosition=0, isLive=false}".
    StringBuilder builder = new StringBuilder();
    if (time != null) builder.append(", time=").append(time);
    // The string fields are never null after construction, so these checks always pass, and empty
    // values print as "type=" and so on.
    if (type != null) builder.append(", type=").append(Internal.sanitize(type));
    if (subtype != null) builder.append(", subtype=").append(Internal.sanitize(subtype));
    if (productName != null) builder.append(", productName=").append(Internal.sanitize(productName));
    if (productPlatform != null) builder.append(", productPlatform=").append(Internal.sanitize(productPlatform));
    if (userId != null) builder.append(", userId=").append(Internal.sanitize(userId));
    if (clientId != null) builder.append(", clientId=").append(Internal.sanitize(clientId));
    if (playbackId != null) builder.append(", playbackId=").append(Internal.sanitize(playbackId));
    if (contentId != null) builder.append(", contentId=").append(Internal.sanitize(contentId));
    builder.append(", currentPosition=").append(currentPosition);
    builder.append(", isLive=").append(isLive);
    if (!eventValues.isEmpty()) builder.append(", eventValues=").append(eventValues);
    return builder.replace(0, 2, "VideoEvent{").append('}').toString();
  }

  /**
   * Fields are public and mutable with no checks. A null string is only rejected when build()
   * calls the constructor.
   */
  public static final class Builder extends Message.Builder<VideoEvent, Builder> {
    public Instant time;

    public String type;

    public String subtype;

    public String productName;

    public String productPlatform;

    public String userId;

    public String clientId;

    public String playbackId;

    public String contentId;

    public long currentPosition;

    public boolean isLive;

    public List<EventValue> eventValues;

    /**
     * Defaults match the proto3 identity values, so a fresh builder builds a valid event. time is
     * left null, meaning absent.
     */
    public Builder() {
      type = "";
      subtype = "";
      productName = "";
      productPlatform = "";
      userId = "";
      clientId = "";
      playbackId = "";
      contentId = "";
      currentPosition = 0L;
      isLive = false;
      eventValues = Internal.newMutableList();
    }

    public Builder time(Instant time) {
      this.time = time;
      return this;
    }

    public Builder type(String type) {
      this.type = type;
      return this;
    }

    public Builder subtype(String subtype) {
      this.subtype = subtype;
      return this;
    }

    public Builder productName(String productName) {
      this.productName = productName;
      return this;
    }

    public Builder productPlatform(String productPlatform) {
      this.productPlatform = productPlatform;
      return this;
    }

    public Builder userId(String userId) {
      this.userId = userId;
      return this;
    }

    public Builder clientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    public Builder playbackId(String playbackId) {
      this.playbackId = playbackId;
      return this;
    }

    public Builder contentId(String contentId) {
      this.contentId = contentId;
      return this;
    }

    public Builder currentPosition(long currentPosition) {
      this.currentPosition = currentPosition;
      return this;
    }

    public Builder isLive(boolean isLive) {
      this.isLive = isLive;
      return this;
    }

    /**
     * Null elements are rejected here, at the time of the call. The caller's list reference is
     * stored as is, so changes the caller makes before build() are seen.
     */
    public Builder eventValues(List<EventValue> eventValues) {
      Internal.checkElementsNotNull(eventValues);
      this.eventValues = eventValues;
      return this;
    }

    @Override
    public VideoEvent build() {
      // buildUnknownFields supplies the bytes gathered through addUnknownFields, either from
      // newBuilder or from decode.
      return new VideoEvent(time, type, subtype, productName, productPlatform, userId, clientId, playbackId, contentId, currentPosition, isLive, eventValues, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_VideoEvent extends ProtoAdapter<VideoEvent> {
    public ProtoAdapter_VideoEvent() {
      // Declares the message as length-delimited proto3, with its type URL and proto file name.
      super(FieldEncoding.LENGTH_DELIMITED, VideoEvent.class, "type.googleapis.com/event.VideoEvent", Syntax.PROTO_3, null, "event.proto");
    }

    /**
     * Must apply exactly the same skip conditions as both encode methods, or the computed size
     * will not match the bytes written. Example: type "play" costs 1 key byte, plus 1 length byte,
     * plus 4 data bytes, for 6 in all. isLive true costs 3 bytes, because the key for tag 30 is
     * 240 and needs a two-byte varint. Each tag-100 key needs 2 bytes, because (100 << 3) | 2 =
     * 802.
     */
    @Override
    public int encodedSize(VideoEvent value) {
      int size = 0;
      if (!Objects.equals(value.time, null)) size += ProtoAdapter.INSTANT.encodedSizeWithTag(1, value.time);
      if (!Objects.equals(value.type, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.type);
      if (!Objects.equals(value.subtype, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.subtype);
      if (!Objects.equals(value.productName, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.productName);
      if (!Objects.equals(value.productPlatform, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.productPlatform);
      if (!Objects.equals(value.userId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.userId);
      if (!Objects.equals(value.clientId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(10, value.clientId);
      if (!Objects.equals(value.playbackId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(11, value.playbackId);
      if (!Objects.equals(value.contentId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(12, value.contentId);
      // The long and boolean values are boxed for Objects.equals, so the comparisons are against
      // Long 0 and Boolean false.
      if (!Objects.equals(value.currentPosition, 0L)) size += ProtoAdapter.INT64.encodedSizeWithTag(20, value.currentPosition);
      if (!Objects.equals(value.isLive, false)) size += ProtoAdapter.BOOL.encodedSizeWithTag(30, value.isLive);
      // An empty list adds 0 bytes, since a repeated field writes one record per element.
      size += EventValue.ADAPTER.asRepeated().encodedSizeWithTag(100, value.eventValues);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, VideoEvent value) throws IOException {
      if (!Objects.equals(value.time, null)) ProtoAdapter.INSTANT.encodeWithTag(writer, 1, value.time);
      if (!Objects.equals(value.type, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.type);
      if (!Objects.equals(value.subtype, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.subtype);
      if (!Objects.equals(value.productName, "")) ProtoAdapter.STRING.encodeWithTag(writer, 4, value.productName);
      if (!Objects.equals(value.productPlatform, "")) ProtoAdapter.STRING.encodeWithTag(writer, 5, value.productPlatform);
      if (!Objects.equals(value.userId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 6, value.userId);
      if (!Objects.equals(value.clientId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 10, value.clientId);
      if (!Objects.equals(value.playbackId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 11, value.playbackId);
      if (!Objects.equals(value.contentId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 12, value.contentId);
      if (!Objects.equals(value.currentPosition, 0L)) ProtoAdapter.INT64.encodeWithTag(writer, 20, value.currentPosition);
      if (!Objects.equals(value.isLive, false)) ProtoAdapter.BOOL.encodeWithTag(writer, 30, value.isLive);
      EventValue.ADAPTER.asRepeated().encodeWithTag(writer, 100, value.eventValues);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public void encode(ReverseProtoWriter writer, VideoEvent value) throws IOException {
      writer.writeBytes(value.unknownFields());
      EventValue.ADAPTER.asRepeated().encodeWithTag(writer, 100, value.eventValues);
      if (!Objects.equals(value.isLive, false)) ProtoAdapter.BOOL.encodeWithTag(writer, 30, value.isLive);
      if (!Objects.equals(value.currentPosition, 0L)) ProtoAdapter.INT64.encodeWithTag(writer, 20, value.currentPosition);
      if (!Objects.equals(value.contentId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 12, value.contentId);
      if (!Objects.equals(value.playbackId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 11, value.playbackId);
      if (!Objects.equals(value.clientId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 10, value.clientId);
      if (!Objects.equals(value.userId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 6, value.userId);
      if (!Objects.equals(value.productPlatform, "")) ProtoAdapter.STRING.encodeWithTag(writer, 5, value.productPlatform);
      if (!Objects.equals(value.productName, "")) ProtoAdapter.STRING.encodeWithTag(writer, 4, value.productName);
      if (!Objects.equals(value.subtype, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.subtype);
      if (!Objects.equals(value.type, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.type);
      if (!Objects.equals(value.time, null)) ProtoAdapter.INSTANT.encodeWithTag(writer, 1, value.time);
    }

    @Override
    public VideoEvent decode(ProtoReader reader) throws IOException {
      // Starting from Builder defaults means that tags missing from the input leave their proto3
      // default values.
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message's bytes. A scalar tag seen twice overwrites
      // the earlier value, so the last one wins.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.time(ProtoAdapter.INSTANT.decode(reader)); break;
          case 2: builder.type(ProtoAdapter.STRING.decode(reader)); break;
          case 3: builder.subtype(ProtoAdapter.STRING.decode(reader)); break;
          case 4: builder.productName(ProtoAdapter.STRING.decode(reader)); break;
          case 5: builder.productPlatform(ProtoAdapter.STRING.decode(reader)); break;
          case 6: builder.userId(ProtoAdapter.STRING.decode(reader)); break;
          case 10: builder.clientId(ProtoAdapter.STRING.decode(reader)); break;
          case 11: builder.playbackId(ProtoAdapter.STRING.decode(reader)); break;
          case 12: builder.contentId(ProtoAdapter.STRING.decode(reader)); break;
          case 20: builder.currentPosition(ProtoAdapter.INT64.decode(reader)); break;
          case 30: builder.isLive(ProtoAdapter.BOOL.decode(reader)); break;
          // Appends straight to the builder's list rather than through the eventValues setter, so
          // repeated tag-100 records accumulate.
          case 100: builder.eventValues.add(EventValue.ADAPTER.decode(reader)); break;
          default: {
            // Unrecognised tags are consumed here and collected by the reader.
            // endMessageAndGetUnknownFields then returns them, so re-encoding the result keeps
            // them.
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public VideoEvent redact(VideoEvent value) {
      Builder builder = value.newBuilder();
      if (builder.time != null) builder.time = ProtoAdapter.INSTANT.redact(builder.time);
      Internal.redactElements(builder.eventValues, EventValue.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
