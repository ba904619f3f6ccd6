/*
 * Holds a proto3 event.Device message whose three fields are nested messages: Hardware (tag 1),
 * OperatingSystem (tag 2) and Software (tag 3). Each field is optional and null when absent. Each
 * present field is written by its own type's ADAPTER in tag order, followed by any unknown fields.
 * decode gathers them through a Builder, and newBuilder copies them back into one. redact passes
 * each present field to its own adapter's redact and drops the unknown fields.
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

public final class Device extends Message<Device, Device.Builder> {
  public static final ProtoAdapter<Device> ADAPTER = new ProtoAdapter_Device();

  private static final long serialVersionUID = 0L;

  @WireField(
      tag = 1,
      adapter = "se.norsazo.data.model.Hardware#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final Hardware hardware;

  @WireField(
      tag = 2,
      adapter = "se.norsazo.data.model.OperatingSystem#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final OperatingSystem os;

  @WireField(
      tag = 3,
      adapter = "se.norsazo.data.model.Software#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final Software software;

  public Device(Hardware hardware, OperatingSystem os, Software software) {
    this(hardware, os, software, ByteString.EMPTY);
  }

  /**
   * Unlike Content, no field is checked: any of them may be null, and a null field is simply not
   * written.
   */
  public Device(Hardware hardware, OperatingSystem os, Software software, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.hardware = hardware;
    this.os = os;
    this.software = software;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.hardware = hardware;
    builder.os = os;
    builder.software = software;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Device)) return false;
    Device o = (Device) other;
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(hardware, o.hardware)
        && Internal.equals(os, o.os)
        && Internal.equals(software, o.software);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode;
    if (result == 0) {
      // Each field adds as result*37 plus its hash, 0 for null; the total is cached in
      // super.hashCode unless it comes out as 0.
      result = unknownFields().hashCode();
      result = result * 37 + (hardware != null ? hardware.hashCode() : 0);
      result = result * 37 + (os != null ? os.hashCode() : 0);
      result = result * 37 + (software != null ? software.hashCode() : 0);
      super.hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (hardware != null) builder.append(", hardware=").append(hardware);
    if (os != null) builder.append(", os=").append(os);
    if (software != null) builder.append(", software=").append(software);
    // With all three fields null the builder is empty and replace still works on it, giving
    // Device{}; with only os set it gives Device{os=...}.
    return builder.replace(0, 2, "Device{").append('}').toString();
  }

  private static final class ProtoAdapter_Device extends ProtoAdapter<Device> {
    public ProtoAdapter_Device() {
      super(FieldEncoding.LENGTH_DELIMITED, Device.class, "type.googleapis.com/event.Device", Syntax.PROTO_3, null, "event.proto");
    }

    @Override
    public int encodedSize(Device value) {
      int size = 0;
      // Each nested size from encodedSizeWithTag includes the tag and the length prefix; the total
      // must match what encode writes.
      if (!Objects.equals(value.hardware, null)) size += Hardware.ADAPTER.encodedSizeWithTag(1, value.hardware);
      if (!Objects.equals(value.os, null)) size += OperatingSystem.ADAPTER.encodedSizeWithTag(2, value.os);
      if (!Objects.equals(value.software, null)) size += Software.ADAPTER.encodedSizeWithTag(3, value.software);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, Device value) throws IOException {
      if (!Objects.equals(value.hardware, null)) Hardware.ADAPTER.encodeWithTag(writer, 1, value.hardware);
      if (!Objects.equals(value.os, null)) OperatingSystem.ADAPTER.encodeWithTag(writer, 2, value.os);
      if (!Objects.equals(value.software, null)) Software.ADAPTER.encodeWithTag(writer, 3, value.software);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public void encode(ReverseProtoWriter writer, Device value) throws IOException {
      // Written back to front because the reverse writer fills from the end, so the bytes match
      // the forward encode.
      writer.writeBytes(value.unknownFields());
      if (!Objects.equals(value.software, null)) Software.ADAPTER.encodeWithTag(writer, 3, value.software);
      if (!Objects.equals(value.os, null)) OperatingSystem.ADAPTER.encodeWithTag(writer, 2, value.os);
      if (!Objects.equals(value.hardware, null)) Hardware.ADAPTER.encodeWithTag(writer, 1, value.hardware);
    }

    @Override
    public Device decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Each case hands the reader to the nested adapter, which reads that field's
          // length-delimited bytes; a tag that repeats keeps the last value decoded.
          case 1: builder.hardware(Hardware.ADAPTER.decode(reader)); break;
          case 2: builder.os(OperatingSystem.ADAPTER.decode(reader)); break;
          case 3: builder.software(Software.ADAPTER.decode(reader)); break;
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public Device redact(Device value) {
      Builder builder = value.newBuilder();
      // Redaction reaches into the nested messages, so their own redacted fields are cleared too.
      if (builder.hardware != null) builder.hardware = Hardware.ADAPTER.redact(builder.hardware);
      if (builder.os != null) builder.os = OperatingSystem.ADAPTER.redact(builder.os);
      if (builder.software != null) builder.software = Software.ADAPTER.redact(builder.software);
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  public static final class Builder extends Message.Builder<Device, Builder> {
    public Hardware hardware;

    public OperatingSystem os;

    public Software software;

    /**
     * All fields start null, which build accepts.
     */
    public Builder() {
    }

    public Builder hardware(Hardware hardware) {
      this.hardware = hardware;
      return this;
    }

    public Builder os(OperatingSystem os) {
      this.os = os;
      return this;
    }

    public Builder software(Software software) {
      this.software = software;
      return this;
    }

    @Override
    public Device build() {
      return new Device(hardware, os, software, super.buildUnknownFields());
    }
  }
}
