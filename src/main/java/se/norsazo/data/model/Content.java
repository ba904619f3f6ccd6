/*
 * Holds a proto3 event.Content message for Wire with two string fields, id (tag 1) and type (tag
 * 2). The Builder starts both at "", and build passes them, with any unknown fields, to the
 * constructor, which rejects null. ADAPTER turns instances into bytes and back, leaving out any
 * field equal to "" as proto3 does. newBuilder goes the other way for making changed copies.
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

public final class Content extends Message<Content, Content.Builder> {
  /**
   * The one codec for this type; Event's adapter calls it for its tag-6 field.
   */
  public static final ProtoAdapter<Content> ADAPTER = new ProtoAdapter_Content();

  private static final long serialVersionUID = 0L;

  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String id;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String type;

  public Content(String id, String type) {
    this(id, type, ByteString.EMPTY);
  }

  /**
   * Unknown fields are the bytes of tags this class does not know, kept so that decoding and
   * re-encoding loses nothing.
   */
  public Content(String id, String type, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    if (id == null) {
      throw new IllegalArgumentException("id == null");
    }
    this.id = id;
    if (type == null) {
      throw new IllegalArgumentException("type == null");
    }
    this.type = type;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.id = id;
    builder.type = type;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Content)) return false;
    Content o = (Content) other;
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(id, o.id)
        && Internal.equals(type, o.type);
  }

  @Override
  public int hashCode() {
    // super.hashCode holds 0 until computed and caches the result, though a hash that works out to
    // exactly 0 is recomputed on every call.
    int result = super.hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (id != null ? id.hashCode() : 0);
      result = result * 37 + (type != null ? type.hashCode() : 0);
      super.hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (id != null) builder.append(", id=").append(Internal.sanitize(id));
    if (type != null) builder.append(", type=").append(Internal.sanitize(type));
    // id and type are never null, so both always appear; replace swaps the leading ", " for the
    // class name, giving Content{id=7, type=clip} for id "7" and type "clip".
    return builder.replace(0, 2, "Content{").append('}').toString();
  }

  private static final class ProtoAdapter_Content extends ProtoAdapter<Content> {
    public ProtoAdapter_Content() {
      super(FieldEncoding.LENGTH_DELIMITED, Content.class, "type.googleapis.com/event.Content", Syntax.PROTO_3, null, "event.proto");
    }

    @Override
    public int encodedSize(Content value) {
      int size = 0;
      // Must agree with encode field for field: with id "7" and type "", tag 1 costs one key byte,
      // one length byte and one data byte, 3 in all, and type costs 0.
      if (!Objects.equals(value.id, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id);
      if (!Objects.equals(value.type, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.type);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, Content value) throws IOException {
      if (!Objects.equals(value.id, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id);
      if (!Objects.equals(value.type, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.type);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public void encode(ReverseProtoWriter writer, Content value) throws IOException {
      // The reverse writer fills from the end, so writing unknown fields first and the tags
      // backwards yields the same bytes as the forward encode.
      writer.writeBytes(value.unknownFields());
      if (!Objects.equals(value.type, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.type);
      if (!Objects.equals(value.id, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id);
    }

    @Override
    public Content decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message; a tag seen twice keeps its last value, and
      // one never seen stays at the Builder's "".
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.id(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.type(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public Content redact(Content value) {
      Builder builder = value.newBuilder();
      // No field here is marked for redaction, so only the unknown fields are dropped.
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  public static final class Builder extends Message.Builder<Content, Builder> {
    public String id;

    public String type;

    public Builder() {
      // Defaults of "" rather than null let a fresh Builder build a valid Content.
      id = "";
      type = "";
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder type(String type) {
      this.type = type;
      return this;
    }

    @Override
    public Content build() {
      return new Content(id, type, super.buildUnknownFields());
    }
  }
}
