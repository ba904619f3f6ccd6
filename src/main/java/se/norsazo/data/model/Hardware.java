/*
 * Holds three required strings, manufacturer, platform and subType, as an immutable message and
 * moves it to and from protobuf bytes through ProtoAdapter_Hardware. The Builder starts every
 * field as an empty string, the constructor refuses nulls, and the adapter treats an empty string
 * as absent in both directions. A Builder setter given null does not fail by itself; the failure
 * is deferred to build. Unrecognised tags ride along as unknown fields and are written back after
 * the three known tags.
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

public final class Hardware extends Message<Hardware, Hardware.Builder> {
  public static final ProtoAdapter<Hardware> ADAPTER = new ProtoAdapter_Hardware();

  private static final long serialVersionUID = 0L;

  /**
   * Tag 1; the empty string is the default and is never written.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String manufacturer;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String platform;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String subType;

  public Hardware(String manufacturer, String platform, String subType) {
    this(manufacturer, platform, subType, ByteString.EMPTY);
  }

  /**
   * Unknown field bytes are handed to the superclass before the null checks, and the checks run in
   * tag order, so the first null field is the one reported.
   */
  public Hardware(String manufacturer, String platform, String subType, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    if (manufacturer == null) {
      throw new IllegalArgumentException("manufacturer == null");
    }
    this.manufacturer = manufacturer;
    if (platform == null) {
      throw new IllegalArgumentException("platform == null");
    }
    this.platform = platform;
    if (subType == null) {
      throw new IllegalArgumentException("subType == null");
    }
    this.subType = subType;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.manufacturer = manufacturer;
    builder.platform = platform;
    builder.subType = subType;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  /**
   * Field values and unknown bytes must both match; an instance of any other class, including
   * null, yields false.
   */
  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Hardware)) return false;
    Hardware o = (Hardware) other;
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(manufacturer, o.manufacturer)
        && Internal.equals(platform, o.platform)
        && Internal.equals(subType, o.subType);
  }

  @Override
  public int hashCode() {
    // The cached value in super.hashCode is reused unless it is 0; equal instances produce equal
    // hashes because the same fields feed both methods.
    int result = super.hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (manufacturer != null ? manufacturer.hashCode() : 0);
      result = result * 37 + (platform != null ? platform.hashCode() : 0);
      result = result * 37 + (subType != null ? subType.hashCode() : 0);
      super.hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    // Starts empty and prefixes each field with ", "; the first two characters are then replaced
    // by the class name and brace.
    StringBuilder builder = new StringBuilder();
    if (manufacturer != null) builder.append(", manufacturer=").append(Internal.sanitize(manufacturer));
    if (platform != null) builder.append(", platform=").append(Internal.sanitize(platform));
    if (subType != null) builder.append(", subType=").append(Internal.sanitize(subType));
    return builder.replace(0, 2, "Hardware{").append('}').toString();
  }

  private static final class ProtoAdapter_Hardware extends ProtoAdapter<Hardware> {
    public ProtoAdapter_Hardware() {
      super(FieldEncoding.LENGTH_DELIMITED, Hardware.class, "type.googleapis.com/event.Hardware", Syntax.PROTO_3, null, "event.proto");
    }

    @Override
    public int encodedSize(Hardware value) {
      int size = 0;
      // There are three independent checks, one per tag; a Hardware with only platform "x" sizes
      // to three bytes: tag, length and one data byte.
      if (!Objects.equals(value.manufacturer, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.manufacturer);
      if (!Objects.equals(value.platform, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.platform);
      if (!Objects.equals(value.subType, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.subType);
      size += value.unknownFields().size();
      return size;
    }

    /**
     * Writes only non-empty strings in ascending tag order and appends retained unknown bytes
     * unchanged at the end.
     */
    @Override
    public void encode(ProtoWriter writer, Hardware value) throws IOException {
      if (!Objects.equals(value.manufacturer, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.manufacturer);
      if (!Objects.equals(value.platform, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.platform);
      if (!Objects.equals(value.subType, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.subType);
      writer.writeBytes(value.unknownFields());
    }

    /**
     * Mirror image of the forward encoder, because this writer prepends: unknown bytes first, then
     * tags 3, 2 and 1.
     */
    @Override
    public void encode(ReverseProtoWriter writer, Hardware value) throws IOException {
      writer.writeBytes(value.unknownFields());
      if (!Objects.equals(value.subType, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.subType);
      if (!Objects.equals(value.platform, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.platform);
      if (!Objects.equals(value.manufacturer, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.manufacturer);
    }

    @Override
    public Hardware decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // Any tag other than 1 to 3 is consumed by readUnknownField instead of aborting the decode.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.manufacturer(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.platform(ProtoAdapter.STRING.decode(reader)); break;
          case 3: builder.subType(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      // The token from beginMessage closes this message's scope and returns the skipped bytes for
      // attachment to the builder.
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    /**
     * Returns the same three strings with unknown fields removed; nothing inside the three fields
     * is masked.
     */
    @Override
    public Hardware redact(Hardware value) {
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  /**
   * Public mutable fields let newBuilder assign values directly without going through the setters.
   */
  public static final class Builder extends Message.Builder<Hardware, Builder> {
    public String manufacturer;

    public String platform;

    public String subType;

    public Builder() {
      manufacturer = "";
      platform = "";
      subType = "";
    }

    /**
     * Setters just assign and return the builder for chaining; none validates its argument.
     */
    public Builder manufacturer(String manufacturer) {
      this.manufacturer = manufacturer;
      return this;
    }

    public Builder platform(String platform) {
      this.platform = platform;
      return this;
    }

    public Builder subType(String subType) {
      this.subType = subType;
      return this;
    }

    @Override
    public Hardware build() {
      return new Hardware(manufacturer, platform, subType, super.buildUnknownFields());
    }
  }
}
