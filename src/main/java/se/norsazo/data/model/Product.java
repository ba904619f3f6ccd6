/*
 * Immutable protobuf message of ten proto3 string fields, tags 1 to 10 in declaration order, plus
 * any unknown tags carried through from decoding. Values enter through the constructors or through
 * Builder, whose build runs the same null checks. The nested adapter encodes forward or in
 * reverse, sizes the output, decodes by filling a Builder, and redacts by dropping unknown fields.
 * Empty strings are never written, so "" and an absent tag are the same on the wire and read back
 * as "". equals, hashCode and toString cover all ten fields and the unknown bytes.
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

public final class Product extends Message<Product, Product.Builder> {
  public static final ProtoAdapter<Product> ADAPTER = new ProtoAdapter_Product();

  private static final long serialVersionUID = 0L;

  /**
   * The first of ten OMIT_IDENTITY strings: an empty value is not encoded and decodes to "". No
   * field here can tell "empty" from "never set". After construction none of the ten is null.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String family;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String name;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String version;

  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String platform;

  @WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String sdkName;

  @WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String sdkVersion;

  /**
   * viewId and viewType, and previousViewId and previousViewType, are four independent strings.
   * Nothing in this class sets or checks any link between the current pair and the previous pair.
   */
  @WireField(
      tag = 7,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String viewId;

  @WireField(
      tag = 8,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String viewType;

  @WireField(
      tag = 9,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String previousViewId;

  @WireField(
      tag = 10,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String previousViewType;

  /**
   * Convenience form with no unknown fields. Every argument still passes through the null checks
   * of the full constructor below.
   */
  public Product(String family, String name, String version, String platform, String sdkName, String sdkVersion, String viewId, String viewType, String previousViewId, String previousViewType) {
    this(family, name, version, platform, sdkName, sdkVersion, viewId, viewType, previousViewId, previousViewType, ByteString.EMPTY);
  }

  /**
   * Arguments are checked in parameter order, so when several are null the exception names the
   * first, for example family before name. The fields are final, so changing a value means calling
   * newBuilder, then a setter, then build.
   */
  public Product(String family, String name, String version, String platform, String sdkName, String sdkVersion, String viewId, String viewType, String previousViewId, String previousViewType, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    if (family == null) {
      throw new IllegalArgumentException("family == null");
    }
    this.family = family;
    if (name == null) {
      throw new IllegalArgumentException("name == null");
    }
    this.name = name;
    if (version == null) {
      throw new IllegalArgumentException("version == null");
    }
    this.version = version;
    if (platform == null) {
      throw new IllegalArgumentException("platform == null");
    }
    this.platform = platform;
    if (sdkName == null) {
      throw new IllegalArgumentException("sdkName == null");
    }
    this.sdkName = sdkName;
    if (sdkVersion == null) {
      throw new IllegalArgumentException("sdkVersion == null");
    }
    this.sdkVersion = sdkVersion;
    if (viewId == null) {
      throw new IllegalArgumentException("viewId == null");
    }
    this.viewId = viewId;
    if (viewType == null) {
      throw new IllegalArgumentException("viewType == null");
    }
    this.viewType = viewType;
    if (previousViewId == null) {
      throw new IllegalArgumentException("previousViewId == null");
    }
    this.previousViewId = previousViewId;
    if (previousViewType == null) {
      throw new IllegalArgumentException("previousViewType == null");
    }
    this.previousViewType = previousViewType;
  }

  @Override
  public Builder newBuilder() {
    // Copies all ten values and the unknown-field bytes, so building the untouched builder yields
    // a Product equal to this one. This instance is not changed by later edits to the builder.
    Builder builder = new Builder();
    builder.family = family;
    builder.name = name;
    builder.version = version;
    builder.platform = platform;
    builder.sdkName = sdkName;
    builder.sdkVersion = sdkVersion;
    builder.viewId = viewId;
    builder.viewType = viewType;
    builder.previousViewId = previousViewId;
    builder.previousViewType = previousViewType;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Product)) return false;
    Product o = (Product) other;
    // Unknown fields are compared first. Two Products with the same ten strings but different
    // unread tags are therefore unequal, and hashCode mixes in the same bytes so the two methods
    // stay consistent.
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(family, o.family)
        && Internal.equals(name, o.name)
        && Internal.equals(version, o.version)
        && Internal.equals(platform, o.platform)
        && Internal.equals(sdkName, o.sdkName)
        && Internal.equals(sdkVersion, o.sdkVersion)
        && Internal.equals(viewId, o.viewId)
        && Internal.equals(viewType, o.viewType)
        && Internal.equals(previousViewId, o.previousViewId)
        && Internal.equals(previousViewType, o.previousViewType);
  }

  @Override
  public int hashCode() {
    // The hash is cached in super.hashCode, with 0 meaning "not computed". Starting from r =
    // unknownFields().hashCode(), family gives r*37 + h(family); that value times 37 plus h(name)
    // comes next, and so on through previousViewType. Overflow wraps as ordinary int arithmetic.
    // The field order must stay fixed, or the hashes of equal objects could change between builds
    // of this class.
    int result = super.hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (family != null ? family.hashCode() : 0);
      result = result * 37 + (name != null ? name.hashCode() : 0);
      result = result * 37 + (version != null ? version.hashCode() : 0);
      result = result * 37 + (platform != null ? platform.hashCode() : 0);
      result = result * 37 + (sdkName != null ? sdkName.hashCode() : 0);
      result = result * 37 + (sdkVersion != null ? sdkVersion.hashCode() : 0);
      result = result * 37 + (viewId != null ? viewId.hashCode() : 0);
      result = result * 37 + (viewType != null ? viewType.hashCode() : 0);
      result = result * 37 + (previousViewId != null ? previousViewId.hashCode() : 0);
      result = result * 37 + (previousViewType != null ? previousViewType.hashCode() : 0);
      super.hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (family != null) builder.append(", family=").append(Internal.sanitize(family));
    if (name != null) builder.append(", name=").append(Internal.sanitize(name));
    if (version != null) builder.append(", version=").append(Internal.sanitize(version));
    if (platform != null) builder.append(", platform=").append(Internal.sanitize(platform));
    if (sdkName != null) builder.append(", sdkName=").append(Internal.sanitize(sdkName));
    if (sdkVersion != null) builder.append(", sdkVersion=").append(Internal.sanitize(sdkVersion));
    if (viewId != null) builder.append(", viewId=").append(Internal.sanitize(viewId));
    if (viewType != null) builder.append(", viewType=").append(Internal.sanitize(viewType));
    if (previousViewId != null) builder.append(", previousViewId=").append(Internal.sanitize(previousViewId));
    if (previousViewType != null) builder.append(", previousViewType=").append(Internal.sanitize(previousViewType));
    // Each piece begins with ", ", and replace(0, 2, ...) turns the leading separator into
    // "Product{". With family "f" and name "n", the text starts "Product{family=f, name=n, ". All
    // ten fields always appear, since none can be null.
    return builder.replace(0, 2, "Product{").append('}').toString();
  }

  private static final class ProtoAdapter_Product extends ProtoAdapter<Product> {
    public ProtoAdapter_Product() {
      // Passes LENGTH_DELIMITED encoding, the Java class, the type URL, proto3 syntax, a null
      // identity value and the source file name to the base adapter.
      super(FieldEncoding.LENGTH_DELIMITED, Product.class, "type.googleapis.com/event.Product", Syntax.PROTO_3, null, "event.proto");
    }

    @Override
    public int encodedSize(Product value) {
      int size = 0;
      // Each non-empty field adds its key, its length prefix and its UTF-8 bytes. For sdkVersion
      // "1.0" (tag 6): one key byte, since tags up to 15 fit in one byte, plus one length byte and
      // three bytes, for 5 in total. The skip conditions must match encode exactly, or a length
      // prefix written from this size will disagree with the bytes that follow.
      if (!Objects.equals(value.family, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.family);
      if (!Objects.equals(value.name, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.name);
      if (!Objects.equals(value.version, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.version);
      if (!Objects.equals(value.platform, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.platform);
      if (!Objects.equals(value.sdkName, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.sdkName);
      if (!Objects.equals(value.sdkVersion, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.sdkVersion);
      if (!Objects.equals(value.viewId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(7, value.viewId);
      if (!Objects.equals(value.viewType, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(8, value.viewType);
      if (!Objects.equals(value.previousViewId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.previousViewId);
      if (!Objects.equals(value.previousViewType, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(10, value.previousViewType);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, Product value) throws IOException {
      // Tags are written in ascending order with empty strings skipped, and the unknown bytes are
      // appended verbatim at the end. A Product with all ten fields "" and no unknown fields
      // encodes to zero bytes.
      if (!Objects.equals(value.family, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.family);
      if (!Objects.equals(value.name, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name);
      if (!Objects.equals(value.version, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.version);
      if (!Objects.equals(value.platform, "")) ProtoAdapter.STRING.encodeWithTag(writer, 4, value.platform);
      if (!Objects.equals(value.sdkName, "")) ProtoAdapter.STRING.encodeWithTag(writer, 5, value.sdkName);
      if (!Objects.equals(value.sdkVersion, "")) ProtoAdapter.STRING.encodeWithTag(writer, 6, value.sdkVersion);
      if (!Objects.equals(value.viewId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 7, value.viewId);
      if (!Objects.equals(value.viewType, "")) ProtoAdapter.STRING.encodeWithTag(writer, 8, value.viewType);
      if (!Objects.equals(value.previousViewId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 9, value.previousViewId);
      if (!Objects.equals(value.previousViewType, "")) ProtoAdapter.STRING.encodeWithTag(writer, 10, value.previousViewType);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public void encode(ReverseProtoWriter writer, Product value) throws IOException {
      // ReverseProtoWriter prepends, so writing unknown fields first and tags from 10 down to 1
      // gives the same byte order as the forward encode. Any new field must be added to both
      // methods, each in its own direction.
      writer.writeBytes(value.unknownFields());
      if (!Objects.equals(value.previousViewType, "")) ProtoAdapter.STRING.encodeWithTag(writer, 10, value.previousViewType);
      if (!Objects.equals(value.previousViewId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 9, value.previousViewId);
      if (!Objects.equals(value.viewType, "")) ProtoAdapter.STRING.encodeWithTag(writer, 8, value.viewType);
      if (!Objects.equals(value.viewId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 7, value.viewId);
      if (!Objects.equals(value.sdkVersion, "")) ProtoAdapter.STRING.encodeWithTag(writer, 6, value.sdkVersion);
      if (!Objects.equals(value.sdkName, "")) ProtoAdapter.STRING.encodeWithTag(writer, 5, value.sdkName);
      if (!Objects.equals(value.platform, "")) ProtoAdapter.STRING.encodeWithTag(writer, 4, value.platform);
      if (!Objects.equals(value.version, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.version);
      if (!Objects.equals(value.name, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name);
      if (!Objects.equals(value.family, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.family);
    }

    @Override
    public Product decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 when this message's bytes are used up. A tag that appears twice leaves
      // its last value in the builder. Tags other than 1 to 10 are skipped by readUnknownField,
      // yet kept for endMessageAndGetUnknownFields below.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.family(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.name(ProtoAdapter.STRING.decode(reader)); break;
          case 3: builder.version(ProtoAdapter.STRING.decode(reader)); break;
          case 4: builder.platform(ProtoAdapter.STRING.decode(reader)); break;
          case 5: builder.sdkName(ProtoAdapter.STRING.decode(reader)); break;
          case 6: builder.sdkVersion(ProtoAdapter.STRING.decode(reader)); break;
          case 7: builder.viewId(ProtoAdapter.STRING.decode(reader)); break;
          case 8: builder.viewType(ProtoAdapter.STRING.decode(reader)); break;
          case 9: builder.previousViewId(ProtoAdapter.STRING.decode(reader)); break;
          case 10: builder.previousViewType(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      // The token from beginMessage must be handed back here, to close this nested read and
      // collect the unknown tags buffered since it began.
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public Product redact(Product value) {
      // Only the unknown fields are cleared. All ten strings are kept, because no field in this
      // class is marked for redaction.
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  /**
   * Mutable counterpart of Product. The public fields can be set directly or through the chained
   * setters, and build copies their current values into a new immutable Product.
   */
  public static final class Builder extends Message.Builder<Product, Builder> {
    public String family;

    public String name;

    public String version;

    public String platform;

    public String sdkName;

    public String sdkVersion;

    public String viewId;

    public String viewType;

    public String previousViewId;

    public String previousViewType;

    /**
     * Every field starts at "", the proto3 default. decode relies on this, so any tag missing from
     * the input ends up as "" rather than null, which the constructor would reject.
     */
    public Builder() {
      family = "";
      name = "";
      version = "";
      platform = "";
      sdkName = "";
      sdkVersion = "";
      viewId = "";
      viewType = "";
      previousViewId = "";
      previousViewType = "";
    }

    /**
     * The setters store any value, including null. A null is only caught later, when build passes
     * it to the constructor and IllegalArgumentException is thrown.
     */
    public Builder family(String family) {
      this.family = family;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder version(String version) {
      this.version = version;
      return this;
    }

    public Builder platform(String platform) {
      this.platform = platform;
      return this;
    }

    public Builder sdkName(String sdkName) {
      this.sdkName = sdkName;
      return this;
    }

    public Builder sdkVersion(String sdkVersion) {
      this.sdkVersion = sdkVersion;
      return this;
    }

    public Builder viewId(String viewId) {
      this.viewId = viewId;
      return this;
    }

    public Builder viewType(String viewType) {
      this.viewType = viewType;
      return this;
    }

    public Builder previousViewId(String previousViewId) {
      this.previousViewId = previousViewId;
      return this;
    }

    public Builder previousViewType(String previousViewType) {
      this.previousViewType = previousViewType;
      return this;
    }

    @Override
    public Product build() {
      // buildUnknownFields returns the bytes collected through addUnknownFields, or none if
      // nothing was added, so a decoded and rebuilt Product keeps the tags it could not read.
      return new Product(family, name, version, platform, sdkName, sdkVersion, viewId, viewType, previousViewId, previousViewType, super.buildUnknownFields());
    }
  }
}
