/*
 * Pairs a string key with at most one value, either text or a double, and converts it to and from
 * protobuf bytes through ProtoAdapter_EventValue. The two value fields form a oneof named value.
 * The constructor rejects a pair with both set, and the Builder setters clear the other field, so
 * decoding can never reach that state. The key is required but may be empty; an empty key is left
 * off the wire and comes back as the Builder default. Unrecognised tags are kept as unknown fields
 * and written back after the known ones.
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
import java.util.Objects;

import okio.ByteString;

public final class EventValue extends Message<EventValue, EventValue.Builder> {
  public static final ProtoAdapter<EventValue> ADAPTER = new ProtoAdapter_EventValue();

  private static final long serialVersionUID = 0L;

  /**
   * Tag 1; never null in a built instance, and the empty string is treated as absent on the wire.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String key;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      oneofName = "value"
  )
  public final String stringValue;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      oneofName = "value"
  )
  public final Double numericValue;

  public EventValue(String key, String stringValue, Double numericValue) {
    this(key, stringValue, numericValue, ByteString.EMPTY);
  }

  public EventValue(String key, String stringValue, Double numericValue, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // The oneof check runs before the key check, so a call with both values set and a null key
    // reports the oneof error.
    if (Internal.countNonNull(stringValue, numericValue) > 1) {
      throw new IllegalArgumentException("at most one of stringValue, numericValue may be non-null");
    }
    // A Builder whose key was set to null fails here at build time, not when key(null) is called.
    if (key == null) {
      throw new IllegalArgumentException("key == null");
    }
    this.key = key;
    this.stringValue = stringValue;
    this.numericValue = numericValue;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.key = key;
    builder.stringValue = stringValue;
    builder.numericValue = numericValue;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof EventValue)) return false;
    EventValue o = (EventValue) other;
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(key, o.key)
        && Internal.equals(stringValue, o.stringValue)
        && Internal.equals(numericValue, o.numericValue);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (key != null ? key.hashCode() : 0);
      result = result * 37 + (stringValue != null ? stringValue.hashCode() : 0);
      result = result * 37 + (numericValue != null ? numericValue.hashCode() : 0);
      super.hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (key != null) builder.append(", key=").append(Internal.sanitize(key));
    if (stringValue != null) builder.append(", stringValue=").append(Internal.sanitize(stringValue));
    if (numericValue != null) builder.append(", numericValue=").append(numericValue);
    return builder.replace(0, 2, "EventValue{").append('}').toString();
  }

  private static final class ProtoAdapter_EventValue extends ProtoAdapter<EventValue> {
    public ProtoAdapter_EventValue() {
      super(FieldEncoding.LENGTH_DELIMITED, EventValue.class, "type.googleapis.com/event.EventValue", Syntax.PROTO_3, null, "event.proto");
    }

    @Override
    public int encodedSize(EventValue value) {
      int size = 0;
      // Sizing, both encoders and the Builder default agree on the empty key: a message built with
      // key "" writes no tag-1 bytes and decodes back to key "".
      if (!Objects.equals(value.key, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.key);
      // Unlike key, no emptiness test guards the oneof fields here, so an empty string or 0.0 held
      // in the oneof is passed to the adapter rather than skipped.
      size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.stringValue);
      size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.numericValue);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, EventValue value) throws IOException {
      if (!Objects.equals(value.key, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.key);
      ProtoAdapter.STRING.encodeWithTag(writer, 2, value.stringValue);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.numericValue);
      writer.writeBytes(value.unknownFields());
    }

    /**
     * Emits fields in reverse tag order with unknown fields first, because this writer fills its
     * buffer from the end.
     */
    @Override
    public void encode(ReverseProtoWriter writer, EventValue value) throws IOException {
      writer.writeBytes(value.unknownFields());
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.numericValue);
      ProtoAdapter.STRING.encodeWithTag(writer, 2, value.stringValue);
      if (!Objects.equals(value.key, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.key);
    }

    @Override
    public EventValue decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.key(ProtoAdapter.STRING.decode(reader)); break;
          // If a message carries tag 2 and then tag 3, the numeric setter clears the string and
          // the later field wins; for example "a" then 1.5 decodes as numericValue 1.5 with
          // stringValue null.
          case 2: builder.stringValue(ProtoAdapter.STRING.decode(reader)); break;
          case 3: builder.numericValue(ProtoAdapter.DOUBLE.decode(reader)); break;
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public EventValue redact(EventValue value) {
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  public static final class Builder extends Message.Builder<EventValue, Builder> {
    public String key;

    public String stringValue;

    public Double numericValue;

    /**
     * Starts the key at "" so a decoded message lacking tag 1 still builds; both value fields
     * start null.
     */
    public Builder() {
      key = "";
    }

    public Builder key(String key) {
      this.key = key;
      return this;
    }

    /**
     * Setting one member of the oneof always clears the other, even when the new value is null.
     */
    public Builder stringValue(String stringValue) {
      this.stringValue = stringValue;
      this.numericValue = null;
      return this;
    }

    public Builder numericValue(Double numericValue) {
      this.numericValue = numericValue;
      this.stringValue = null;
      return this;
    }

    @Override
    public EventValue build() {
      return new EventValue(key, stringValue, numericValue, super.buildUnknownFields());
    }
  }
}
