/*
 * Holds one string field, type, as an immutable proto3 message of event.proto, and turns it into
 * protobuf bytes and back through ADAPTER. Builder gathers the field and any unknown fields, build
 * passes both to the constructor, and newBuilder copies them back out to make a changed copy.
 * ProtoAdapter_Software writes field 1 only when type is not empty. It keeps the unknown tags it
 * meets in decode so that encode writes them out again.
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

public final class Software extends Message<Software, Software.Builder> {
  /**
   * The constructor hands it to Message, which encodes and decodes every instance through it.
   */
  public static final ProtoAdapter<Software> ADAPTER = new ProtoAdapter_Software();

  private static final long serialVersionUID = 0L;

  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String type;

  public Software(String type) {
    this(type, ByteString.EMPTY);
  }

  public Software(String type, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // Rejecting null here means every instance holds a non-null type, including those from
    // Builder.build; calling Builder.type(null) and then build throws IllegalArgumentException.
    if (type == null) {
      throw new IllegalArgumentException("type == null");
    }
    this.type = type;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.type = type;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Software)) return false;
    Software o = (Software) other;
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(type, o.type);
  }

  @Override
  public int hashCode() {
    // The hash is cached in Message's hashCode field, where 0 means not computed yet, so a hash
    // that really is 0 is recomputed on each call. The cache holds because both inputs are final.
    int result = super.hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (type != null ? type.hashCode() : 0);
      super.hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (type != null) builder.append(", type=").append(Internal.sanitize(type));
    // Replaces the leading ", " of the first field with the prefix: type "a" first gives ",
    // type=a" and then "Software{type=a}".
    return builder.replace(0, 2, "Software{").append('}').toString();
  }

  private static final class ProtoAdapter_Software extends ProtoAdapter<Software> {
    public ProtoAdapter_Software() {
      // LENGTH_DELIMITED: when nested in another message, the whole Software is written as one
      // length-prefixed field.
      super(FieldEncoding.LENGTH_DELIMITED, Software.class, "type.googleapis.com/event.Software", Syntax.PROTO_3, null, "event.proto");
    }

    @Override
    public int encodedSize(Software value) {
      int size = 0;
      // Counts the tag, length prefix and UTF-8 bytes of type only when it is non-empty, matching
      // what encode writes, and then adds the raw unknown bytes.
      if (!Objects.equals(value.type, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.type);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, Software value) throws IOException {
      if (!Objects.equals(value.type, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.type);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public void encode(ReverseProtoWriter writer, Software value) throws IOException {
      // The reverse writer fills its buffer from the end, so writing the unknown fields first
      // places them after field 1, the same layout as the forward encode.
      writer.writeBytes(value.unknownFields());
      if (!Objects.equals(value.type, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.type);
    }

    @Override
    public Software decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message; when field 1 repeats, the last value wins.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.type(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            // The reader buffers unknown tags and hands them back at
            // endMessageAndGetUnknownFields, so they survive a decode and re-encode.
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public Software redact(Software value) {
      // Only the unknown fields are dropped; type is kept as it is.
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  public static final class Builder extends Message.Builder<Software, Builder> {
    public String type;

    public Builder() {
      // Starts at the proto3 default, so a decoded message with no field 1 still builds, since the
      // constructor rejects null.
      type = "";
    }

    public Builder type(String type) {
      this.type = type;
      return this;
    }

    @Override
    public Software build() {
      return new Software(type, super.buildUnknownFields());
    }
  }
}
