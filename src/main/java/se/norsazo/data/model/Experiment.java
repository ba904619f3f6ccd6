/*
 * Holds three required string fields, projectId, experimentId and variantId, and converts them to
 * and from protobuf bytes through ProtoAdapter_Experiment. Each field is non-null in a built
 * instance and defaults to the empty string in the Builder, and an empty value is left off the
 * wire. Decoding starts from those defaults and overwrites whichever tags appear, so any missing
 * field comes back empty. Unrecognised tags are preserved as unknown fields, written again after
 * the known fields, and included in equality.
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

public final class Experiment extends Message<Experiment, Experiment.Builder> {
  public static final ProtoAdapter<Experiment> ADAPTER = new ProtoAdapter_Experiment();

  private static final long serialVersionUID = 0L;

  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String projectId;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String experimentId;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String variantId;

  public Experiment(String projectId, String experimentId, String variantId) {
    this(projectId, experimentId, variantId, ByteString.EMPTY);
  }

  /**
   * Null is rejected field by field in parameter order, so with several nulls only the projectId
   * message is reported.
   */
  public Experiment(String projectId, String experimentId, String variantId, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    if (projectId == null) {
      throw new IllegalArgumentException("projectId == null");
    }
    this.projectId = projectId;
    if (experimentId == null) {
      throw new IllegalArgumentException("experimentId == null");
    }
    this.experimentId = experimentId;
    if (variantId == null) {
      throw new IllegalArgumentException("variantId == null");
    }
    this.variantId = variantId;
  }

  /**
   * Seeds a fresh Builder with the current values and unknown fields, so a caller can change one
   * identifier and build a new instance.
   */
  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.projectId = projectId;
    builder.experimentId = experimentId;
    builder.variantId = variantId;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Experiment)) return false;
    Experiment o = (Experiment) other;
    // All three strings are compared by value; two instances with the same identifiers still
    // differ if their retained unknown bytes differ.
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(projectId, o.projectId)
        && Internal.equals(experimentId, o.experimentId)
        && Internal.equals(variantId, o.variantId);
  }

  @Override
  public int hashCode() {
    // Computed lazily and stored in super.hashCode; a zero there means not yet computed.
    int result = super.hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (projectId != null ? projectId.hashCode() : 0);
      result = result * 37 + (experimentId != null ? experimentId.hashCode() : 0);
      result = result * 37 + (variantId != null ? variantId.hashCode() : 0);
      super.hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (projectId != null) builder.append(", projectId=").append(Internal.sanitize(projectId));
    if (experimentId != null) builder.append(", experimentId=").append(Internal.sanitize(experimentId));
    if (variantId != null) builder.append(", variantId=").append(Internal.sanitize(variantId));
    // The null checks always pass for a built instance, so all three fields always appear, each
    // passed through Internal.sanitize.
    return builder.replace(0, 2, "Experiment{").append('}').toString();
  }

  private static final class ProtoAdapter_Experiment extends ProtoAdapter<Experiment> {
    public ProtoAdapter_Experiment() {
      super(FieldEncoding.LENGTH_DELIMITED, Experiment.class, "type.googleapis.com/event.Experiment", Syntax.PROTO_3, null, "event.proto");
    }

    @Override
    public int encodedSize(Experiment value) {
      int size = 0;
      // Each string is counted only when non-empty, mirroring the encoders; for example a
      // projectId of "abc" adds one tag byte, one length byte and three data bytes, five in all.
      if (!Objects.equals(value.projectId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.projectId);
      if (!Objects.equals(value.experimentId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.experimentId);
      if (!Objects.equals(value.variantId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.variantId);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, Experiment value) throws IOException {
      if (!Objects.equals(value.projectId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.projectId);
      if (!Objects.equals(value.experimentId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.experimentId);
      if (!Objects.equals(value.variantId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.variantId);
      writer.writeBytes(value.unknownFields());
    }

    /**
     * Reverse writer: unknown fields and the highest tag are written first, so the result reads in
     * the same order as the forward encoder.
     */
    @Override
    public void encode(ReverseProtoWriter writer, Experiment value) throws IOException {
      writer.writeBytes(value.unknownFields());
      if (!Objects.equals(value.variantId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.variantId);
      if (!Objects.equals(value.experimentId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.experimentId);
      if (!Objects.equals(value.projectId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.projectId);
    }

    @Override
    public Experiment decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // Reads until nextTag returns -1; if a tag repeats, the later string replaces the earlier
      // one.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.projectId(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.experimentId(ProtoAdapter.STRING.decode(reader)); break;
          case 3: builder.variantId(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      // Unknown bytes gathered during the loop are attached before build, which runs the
      // constructor's null checks.
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    /**
     * No identifier is altered; the copy differs from the input only in having no unknown fields.
     */
    @Override
    public Experiment redact(Experiment value) {
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  public static final class Builder extends Message.Builder<Experiment, Builder> {
    public String projectId;

    public String experimentId;

    public String variantId;

    /**
     * Empty defaults let a message with missing tags build without tripping the constructor's null
     * checks.
     */
    public Builder() {
      projectId = "";
      experimentId = "";
      variantId = "";
    }

    /**
     * Accepts null without complaint; the IllegalArgumentException surfaces only when build is
     * called.
     */
    public Builder projectId(String projectId) {
      this.projectId = projectId;
      return this;
    }

    public Builder experimentId(String experimentId) {
      this.experimentId = experimentId;
      return this;
    }

    public Builder variantId(String variantId) {
      this.variantId = variantId;
      return this;
    }

    @Override
    public Experiment build() {
      return new Experiment(projectId, experimentId, variantId, super.buildUnknownFields());
    }
  }
}
