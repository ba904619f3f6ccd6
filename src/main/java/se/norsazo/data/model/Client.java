/*
 * Defines an immutable proto3 message with three string IDs, an optional nested Device, two
 * counters and a list of Experiment values, using the Wire runtime. Instances come from the
 * constructors, from Builder.build, or from ProtoAdapter_Client.decode, which fills a Builder tag
 * by tag and then builds it. Encoding goes the other way: the adapter skips any field that holds
 * its identity value and appends the retained unknown-field bytes. equals, hashCode and toString
 * all include the unknown fields or the same field set, so round-tripped messages compare equal
 * only when the unknown bytes also match.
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
import java.util.List;
import java.util.Objects;

import okio.ByteString;

public final class Client extends Message<Client, Client.Builder> {
  /**
   * Shared codec that Wire's annotations and encode/decode calls resolve through; nested Device
   * and Experiment fields use their own ADAPTER constants the same way.
   */
  public static final ProtoAdapter<Client> ADAPTER = new ProtoAdapter_Client();

  private static final long serialVersionUID = 0L;

  /**
   * Never null after construction; an empty string is the identity value, so it is omitted from
   * the wire form.
   */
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
  public final String userId;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final String sessionId;

  /**
   * The only field the constructor leaves nullable; null is its identity value and is not encoded.
   */
  @WireField(
      tag = 4,
      adapter = "se.norsazo.data.model.Device#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final Device device;

  /**
   * Tag 5 has no field here, so a tag-5 value from the wire lands in the unknown fields.
   */
  @WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#INT64",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final long minutesSinceLastSession;

  @WireField(
      tag = 7,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final int sessionCount;

  /**
   * Each element is written as its own tag-8 record, so an empty list adds no bytes.
   */
  @WireField(
      tag = 8,
      adapter = "se.norsazo.data.model.Experiment#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<Experiment> experiments;

  public Client(String id, String userId, String sessionId, Device device,
      long minutesSinceLastSession, int sessionCount, List<Experiment> experiments) {
    this(id, userId, sessionId, device, minutesSinceLastSession, sessionCount, experiments, ByteString.EMPTY);
  }

  public Client(String id, String userId, String sessionId, Device device,
      long minutesSinceLastSession, int sessionCount, List<Experiment> experiments,
      ByteString unknownFields) {
    // The string checks run after super, so a null id, userId or sessionId throws before the
    // object is usable.
    super(ADAPTER, unknownFields);
    if (id == null) {
      throw new IllegalArgumentException("id == null");
    }
    this.id = id;
    if (userId == null) {
      throw new IllegalArgumentException("userId == null");
    }
    this.userId = userId;
    if (sessionId == null) {
      throw new IllegalArgumentException("sessionId == null");
    }
    this.sessionId = sessionId;
    this.device = device;
    this.minutesSinceLastSession = minutesSinceLastSession;
    this.sessionCount = sessionCount;
    // experiments must not be null, since equals, hashCode, toString and the adapter all call
    // methods on it unchecked.
    this.experiments = Internal.immutableCopyOf("experiments", experiments);
  }

  /**
   * Carries the unknown fields across, so newBuilder().build() keeps bytes this version could not
   * parse.
   */
  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.id = id;
    builder.userId = userId;
    builder.sessionId = sessionId;
    builder.device = device;
    builder.minutesSinceLastSession = minutesSinceLastSession;
    builder.sessionCount = sessionCount;
    builder.experiments = Internal.copyOf(experiments);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Client)) return false;
    Client o = (Client) other;
    // Unknown fields take part, so two messages with equal known fields but different unrecognised
    // bytes are not equal.
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(id, o.id)
        && Internal.equals(userId, o.userId)
        && Internal.equals(sessionId, o.sessionId)
        && Internal.equals(device, o.device)
        && Internal.equals(minutesSinceLastSession, o.minutesSinceLastSession)
        && Internal.equals(sessionCount, o.sessionCount)
        && experiments.equals(o.experiments);
  }

  @Override
  public int hashCode() {
    // super.hashCode caches the result; 0 means not yet computed, so a hash that really comes out
    // as 0 is recomputed on each call.
    int result = super.hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (id != null ? id.hashCode() : 0);
      result = result * 37 + (userId != null ? userId.hashCode() : 0);
      result = result * 37 + (sessionId != null ? sessionId.hashCode() : 0);
      result = result * 37 + (device != null ? device.hashCode() : 0);
      result = result * 37 + Long.hashCode(minutesSinceLastSession);
      result = result * 37 + Integer.hashCode(sessionCount);
      result = result * 37 + experiments.hashCode();
      super.hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    // Every part starts with ", "; minutesSinceLastSession is always appended, so the builder is
    // never empty when the first two characters are replaced by "Client{".
    StringBuilder builder = new StringBuilder();
    if (id != null) builder.append(", id=").append(Internal.sanitize(id));
    if (userId != null) builder.append(", userId=").append(Internal.sanitize(userId));
    if (sessionId != null) builder.append(", sessionId=").append(Internal.sanitize(sessionId));
    if (device != null) builder.append(", device=").append(device);
    builder.append(", minutesSinceLastSession=").append(minutesSinceLastSession);
    builder.append(", sessionCount=").append(sessionCount);
    if (!experiments.isEmpty()) builder.append(", experiments=").append(experiments);
    return builder.replace(0, 2, "Client{").append('}').toString();
  }

  private static final class ProtoAdapter_Client extends ProtoAdapter<Client> {
    public ProtoAdapter_Client() {
      // Registers the message as length-delimited proto3 under type URL
      // type.googleapis.com/event.Client, declared in event.proto.
      super(FieldEncoding.LENGTH_DELIMITED, Client.class, "type.googleapis.com/event.Client", Syntax.PROTO_3, null, "event.proto");
    }

    @Override
    public int encodedSize(Client value) {
      // The conditions must match encode exactly, or the length prefix a parent writes would
      // disagree with the bytes. Example: id "ab" costs one key byte, one length byte and two data
      // bytes, which is 4.
      int size = 0;
      if (!Objects.equals(value.id, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id);
      if (!Objects.equals(value.userId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.userId);
      if (!Objects.equals(value.sessionId, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.sessionId);
      if (!Objects.equals(value.device, null)) size += Device.ADAPTER.encodedSizeWithTag(4, value.device);
      // A negative value is still written, and as a varint it takes 10 bytes.
      if (!Objects.equals(value.minutesSinceLastSession, 0L)) size += ProtoAdapter.INT64.encodedSizeWithTag(6, value.minutesSinceLastSession);
      if (!Objects.equals(value.sessionCount, 0)) size += ProtoAdapter.INT32.encodedSizeWithTag(7, value.sessionCount);
      size += Experiment.ADAPTER.asRepeated().encodedSizeWithTag(8, value.experiments);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, Client value) throws IOException {
      // Fields go out in ascending tag order, then the raw unknown bytes.
      if (!Objects.equals(value.id, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id);
      if (!Objects.equals(value.userId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.userId);
      if (!Objects.equals(value.sessionId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.sessionId);
      if (!Objects.equals(value.device, null)) Device.ADAPTER.encodeWithTag(writer, 4, value.device);
      if (!Objects.equals(value.minutesSinceLastSession, 0L)) ProtoAdapter.INT64.encodeWithTag(writer, 6, value.minutesSinceLastSession);
      if (!Objects.equals(value.sessionCount, 0)) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.sessionCount);
      Experiment.ADAPTER.asRepeated().encodeWithTag(writer, 8, value.experiments);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public void encode(ReverseProtoWriter writer, Client value) throws IOException {
      // ReverseProtoWriter fills its buffer from the end, so steps run in the opposite order to
      // produce the same final byte layout as the forward encoder.
      writer.writeBytes(value.unknownFields());
      Experiment.ADAPTER.asRepeated().encodeWithTag(writer, 8, value.experiments);
      if (!Objects.equals(value.sessionCount, 0)) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.sessionCount);
      if (!Objects.equals(value.minutesSinceLastSession, 0L)) ProtoAdapter.INT64.encodeWithTag(writer, 6, value.minutesSinceLastSession);
      if (!Objects.equals(value.device, null)) Device.ADAPTER.encodeWithTag(writer, 4, value.device);
      if (!Objects.equals(value.sessionId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.sessionId);
      if (!Objects.equals(value.userId, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.userId);
      if (!Objects.equals(value.id, "")) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id);
    }

    @Override
    public Client decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      // The token marks this message's bounds for the nested read and for gathering unknown fields
      // at the end.
      long token = reader.beginMessage();
      // nextTag returns -1 once the message's bytes are used up.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.id(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.userId(ProtoAdapter.STRING.decode(reader)); break;
          case 3: builder.sessionId(ProtoAdapter.STRING.decode(reader)); break;
          case 4: builder.device(Device.ADAPTER.decode(reader)); break;
          // A repeated scalar tag overwrites the earlier value, so the last one read wins.
          case 6: builder.minutesSinceLastSession(ProtoAdapter.INT64.decode(reader)); break;
          case 7: builder.sessionCount(ProtoAdapter.INT32.decode(reader)); break;
          // Each tag-8 occurrence appends one decoded Experiment, keeping wire order.
          case 8: builder.experiments.add(Experiment.ADAPTER.decode(reader)); break;
          default: {
            // Tag 5 and any other unknown tag are kept as raw bytes instead of being dropped.
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public Client redact(Client value) {
      Builder builder = value.newBuilder();
      // No field here is marked redacted, so the strings survive; only the nested messages are
      // redacted through their own adapters.
      if (builder.device != null) builder.device = Device.ADAPTER.redact(builder.device);
      Internal.redactElements(builder.experiments, Experiment.ADAPTER);
      // Unknown fields are removed because their content cannot be inspected for redaction.
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  public static final class Builder extends Message.Builder<Client, Builder> {
    public String id;

    public String userId;

    public String sessionId;

    public Device device;

    public long minutesSinceLastSession;

    public int sessionCount;

    public List<Experiment> experiments;

    /**
     * Defaults equal the proto3 identity values, so decoding an empty input gives empty strings
     * and zeros, while device stays null.
     */
    public Builder() {
      id = "";
      userId = "";
      sessionId = "";
      minutesSinceLastSession = 0L;
      sessionCount = 0;
      experiments = Internal.newMutableList();
    }

    /**
     * The setter accepts null, but build would then throw IllegalArgumentException from the
     * constructor.
     */
    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder userId(String userId) {
      this.userId = userId;
      return this;
    }

    public Builder sessionId(String sessionId) {
      this.sessionId = sessionId;
      return this;
    }

    public Builder device(Device device) {
      this.device = device;
      return this;
    }

    public Builder minutesSinceLastSession(long minutesSinceLastSession) {
      this.minutesSinceLastSession = minutesSinceLastSession;
      return this;
    }

    public Builder sessionCount(int sessionCount) {
      this.sessionCount = sessionCount;
      return this;
    }

    public Builder experiments(List<Experiment> experiments) {
      // Rejects a list with null elements early; the list reference itself is stored as given.
      Internal.checkElementsNotNull(experiments);
      this.experiments = experiments;
      return this;
    }

    @Override
    public Client build() {
      // buildUnknownFields gathers the bytes added through addUnknownFields, such as those from
      // decode or newBuilder.
      return new Client(id, userId, sessionId, device, minutesSinceLastSession, sessionCount, experiments, super.buildUnknownFields());
    }
  }
}
