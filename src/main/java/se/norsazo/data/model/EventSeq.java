/*
 * Carries a send time and two ordered batches of Event and VideoEvent messages, and converts them
 * to and from protobuf bytes through ProtoAdapter_EventSeq. Decoding fills a Builder tag by tag
 * and ends with build. Encoding reads the final fields of a finished instance. The size method and
 * both encode methods apply the same presence test, so the declared length matches the bytes
 * written. Bytes under unrecognised tags are kept as unknown fields, written again after the known
 * fields, and counted by equals and hashCode.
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

public final class EventSeq extends Message<EventSeq, EventSeq.Builder> {
  public static final ProtoAdapter<EventSeq> ADAPTER = new ProtoAdapter_EventSeq();

  private static final long serialVersionUID = 0L;

  /**
   * Tag 1; null means absent, and only a non-null value is sized or written.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final Instant timeSent;

  /**
   * Tag 2; each element becomes its own tag-2 record, so an empty list adds no bytes.
   */
  @WireField(
      tag = 2,
      adapter = "se.norsazo.data.model.Event#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<Event> events;

  @WireField(
      tag = 3,
      adapter = "se.norsazo.data.model.VideoEvent#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<VideoEvent> videoEvents;

  public EventSeq(Instant timeSent, List<Event> events, List<VideoEvent> videoEvents) {
    this(timeSent, events, videoEvents, ByteString.EMPTY);
  }

  public EventSeq(Instant timeSent, List<Event> events, List<VideoEvent> videoEvents, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.timeSent = timeSent;
    this.events = Internal.immutableCopyOf("events", events);
    this.videoEvents = Internal.immutableCopyOf("videoEvents", videoEvents);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.timeSent = timeSent;
    builder.events = Internal.copyOf(events);
    builder.videoEvents = Internal.copyOf(videoEvents);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  /**
   * Unknown fields are compared first, so two messages with equal time and lists but different
   * retained unknown bytes are not equal.
   */
  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof EventSeq)) return false;
    EventSeq o = (EventSeq) other;
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(timeSent, o.timeSent)
        && events.equals(o.events)
        && videoEvents.equals(o.videoEvents);
  }

  @Override
  public int hashCode() {
    // super.hashCode caches the result, with 0 meaning not yet computed; a combination that itself
    // comes out as 0 is recomputed on every call.
    int result = super.hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (timeSent != null ? timeSent.hashCode() : 0);
      result = result * 37 + events.hashCode();
      result = result * 37 + videoEvents.hashCode();
      super.hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (timeSent != null) builder.append(", timeSent=").append(timeSent);
    if (!events.isEmpty()) builder.append(", events=").append(events);
    if (!videoEvents.isEmpty()) builder.append(", videoEvents=").append(videoEvents);
    // Each present field starts with ", ", which replace(0, 2, ...) overwrites with the prefix;
    // with no time and both lists empty the buffer is empty and the result is just EventSeq{}.
    return builder.replace(0, 2, "EventSeq{").append('}').toString();
  }

  private static final class ProtoAdapter_EventSeq extends ProtoAdapter<EventSeq> {
    public ProtoAdapter_EventSeq() {
      super(FieldEncoding.LENGTH_DELIMITED, EventSeq.class, "type.googleapis.com/event.EventSeq", Syntax.PROTO_3, null, "event.proto");
    }

    @Override
    public int encodedSize(EventSeq value) {
      int size = 0;
      if (!Objects.equals(value.timeSent, null)) size += ProtoAdapter.INSTANT.encodedSizeWithTag(1, value.timeSent);
      size += Event.ADAPTER.asRepeated().encodedSizeWithTag(2, value.events);
      size += VideoEvent.ADAPTER.asRepeated().encodedSizeWithTag(3, value.videoEvents);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, EventSeq value) throws IOException {
      if (!Objects.equals(value.timeSent, null)) ProtoAdapter.INSTANT.encodeWithTag(writer, 1, value.timeSent);
      Event.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.events);
      VideoEvent.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.videoEvents);
      writer.writeBytes(value.unknownFields());
    }

    /**
     * Writes back to front, so it emits unknown fields first and tags in descending order; the
     * finished bytes then match the forward encoder's order.
     */
    @Override
    public void encode(ReverseProtoWriter writer, EventSeq value) throws IOException {
      writer.writeBytes(value.unknownFields());
      VideoEvent.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.videoEvents);
      Event.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.events);
      if (!Objects.equals(value.timeSent, null)) ProtoAdapter.INSTANT.encodeWithTag(writer, 1, value.timeSent);
    }

    @Override
    public EventSeq decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message; a repeated tag 1 overwrites the earlier
      // time, while each tag 2 or 3 appends one element.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.timeSent(ProtoAdapter.INSTANT.decode(reader)); break;
          case 2: builder.events.add(Event.ADAPTER.decode(reader)); break;
          case 3: builder.videoEvents.add(VideoEvent.ADAPTER.decode(reader)); break;
          // Unrecognised tags are skipped here and gathered by endMessageAndGetUnknownFields, so
          // they survive a decode and re-encode.
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    /**
     * Starts from newBuilder, redacts the time and every nested element with their own adapters,
     * and drops all unknown fields.
     */
    @Override
    public EventSeq redact(EventSeq value) {
      Builder builder = value.newBuilder();
      if (builder.timeSent != null) builder.timeSent = ProtoAdapter.INSTANT.redact(builder.timeSent);
      Internal.redactElements(builder.events, Event.ADAPTER);
      Internal.redactElements(builder.videoEvents, VideoEvent.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  /**
   * Mutable form used by decode and newBuilder; its lists start empty so decode can append to them
   * directly.
   */
  public static final class Builder extends Message.Builder<EventSeq, Builder> {
    public Instant timeSent;

    public List<Event> events;

    public List<VideoEvent> videoEvents;

    public Builder() {
      events = Internal.newMutableList();
      videoEvents = Internal.newMutableList();
    }

    public Builder timeSent(Instant timeSent) {
      this.timeSent = timeSent;
      return this;
    }

    /**
     * Keeps the given list itself, so changes the caller makes to that list before build are seen
     * by build.
     */
    public Builder events(List<Event> events) {
      Internal.checkElementsNotNull(events);
      this.events = events;
      return this;
    }

    public Builder videoEvents(List<VideoEvent> videoEvents) {
      Internal.checkElementsNotNull(videoEvents);
      this.videoEvents = videoEvents;
      return this;
    }

    @Override
    public EventSeq build() {
      return new EventSeq(timeSent, events, videoEvents, super.buildUnknownFields());
    }
  }
}
