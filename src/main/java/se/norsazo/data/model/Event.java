/*
 * Holds a proto3 event.Event message for Wire. It carries a time (tag 1), a name and a type, the
 * client, product, content and referrer messages (tags 4 to 7) and a repeated EventValue list
 * under tag 100. Callers fill a Builder, whose name and type start as "" and whose list starts
 * empty. build hands everything to the constructor, which rejects a null name or type and freezes
 * the list. ADAPTER writes the set fields in tag order, skipping null messages and "" strings,
 * then every list element, then the unknown fields; decode reverses this, and redact redacts
 * nested values and drops unknown fields.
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

public final class Event extends Message<Event, Event.Builder> {
  public static final ProtoAdapter<Event> ADAPTER = new ProtoAdapter_Event();

  private static final long serialVersionUID = 0L;

  /**
   * Encoded by Wire's INSTANT adapter as a Timestamp message of seconds and nanos.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final Instant time;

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
  public final String type;

  @WireField(
      tag = 4,
      adapter = "se.norsazo.data.model.Client#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final Client client;

  @WireField(
      tag = 5,
      adapter = "se.norsazo.data.model.Product#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final Product product;

  @WireField(
      tag = 6,
      adapter = "se.norsazo.data.model.Content#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final Content content;

  @WireField(
      tag = 7,
      adapter = "se.norsazo.data.model.Referrer#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY
  )
  public final Referrer referrer;

  /**
   * Each element is its own tag-100 record, so an empty list adds no bytes.
   */
  @WireField(
      tag = 100,
      adapter = "se.norsazo.data.model.EventValue#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<EventValue> eventValues;

  public Event(Instant time, String name, String type, Client client, Product product, Content content, Referrer referrer, List<EventValue> eventValues) {
    this(time, name, type, client, product, content, referrer, eventValues, ByteString.EMPTY);
  }

  /**
   * time, client, product, content and referrer may be null; name and type may not.
   */
  public Event(Instant time, String name, String type, Client client, Product product, Content content, Referrer referrer, List<EventValue> eventValues, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.time = time;
    if (name == null) {
      throw new IllegalArgumentException("name == null");
    }
    this.name = name;
    if (type == null) {
      throw new IllegalArgumentException("type == null");
    }
    this.type = type;
    this.client = client;
    this.product = product;
    this.content = content;
    this.referrer = referrer;
    // Passed through Internal.immutableCopyOf with the field's name, so the message's list can't
    // be changed afterwards.
    this.eventValues = Internal.immutableCopyOf("eventValues", eventValues);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.time = time;
    builder.name = name;
    builder.type = type;
    builder.client = client;
    builder.product = product;
    builder.content = content;
    builder.referrer = referrer;
    // Internal.copyOf gives the builder its own mutable list, so adding to it leaves this
    // message's list alone.
    builder.eventValues = Internal.copyOf(eventValues);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Event)) return false;
    Event o = (Event) other;
    // Lists compare element by element, so order matters: [a, b] and [b, a] make unequal events.
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(time, o.time)
        && Internal.equals(name, o.name)
        && Internal.equals(type, o.type)
        && Internal.equals(client, o.client)
        && Internal.equals(product, o.product)
        && Internal.equals(content, o.content)
        && Internal.equals(referrer, o.referrer)
        && eventValues.equals(o.eventValues);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (time != null ? time.hashCode() : 0);
      result = result * 37 + (name != null ? name.hashCode() : 0);
      result = result * 37 + (type != null ? type.hashCode() : 0);
      result = result * 37 + (client != null ? client.hashCode() : 0);
      result = result * 37 + (product != null ? product.hashCode() : 0);
      result = result * 37 + (content != null ? content.hashCode() : 0);
      result = result * 37 + (referrer != null ? referrer.hashCode() : 0);
      // The list is never null, so its hash is used without a check; an empty list contributes
      // List's hash of 1.
      result = result * 37 + eventValues.hashCode();
      super.hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (time != null) builder.append(", time=").append(time);
    if (name != null) builder.append(", name=").append(Internal.sanitize(name));
    if (type != null) builder.append(", type=").append(Internal.sanitize(type));
    if (client != null) builder.append(", client=").append(client);
    if (product != null) builder.append(", product=").append(product);
    if (content != null) builder.append(", content=").append(content);
    if (referrer != null) builder.append(", referrer=").append(referrer);
    // An empty list is left out, but type "" is not null and still prints, so an event with only
    // the name "play" prints Event{name=play, type=}.
    if (!eventValues.isEmpty()) builder.append(", eventValues=").append(eventValues);
    return builder.replace(0, 2, "Event{").append('}').toString();
  }

  private static final class ProtoAdapter_Event extends ProtoAdapter<Event> {
    public ProtoAdapter_Event() {
      super(FieldEncoding.LENGTH_DELIMITED, Event.class, "type.googleapis.com/event.Event", Syntax.PROTO_3, null, "event.proto");
    }

    @Override
    public int encodedSize(Event value) {
      int size = 0;
      // Null messages and "" strings count 0 bytes, matching what encode skips; the list's size
      // covers each element with its own tag.
      if (!Objects.equals(value.time, null)) size += ProtoAdapter.INSTANT.encodedSizeWithTag(1, value.time);
      if (!Objects.equals(value.name, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.name);
      if (!Objects.equals(value.type, "")) size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.type);
      if (!Objects.equals(value.client, null)) size += Client.ADAPTER.encodedSizeWithTag(4, value.client);
      if (!Objects.equals(value.product, null)) size += Product.ADAPTER.encodedSizeWithTag(5, value.product);
      if (!Objects.equals(value.content, null)) size += Content.ADAPTER.encodedSizeWithTag(6, value.content);
      if (!Objects.equals(value.referrer, null)) size += Referrer.ADAPTER.encodedSizeWithTag(7, value.referrer);
      size += EventValue.ADAPTER.asRepeated().encodedSizeWithTag(100, value.eventValues);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, Event value) throws IOException {
      if (!Objects.equals(value.time, null)) ProtoAdapter.INSTANT.encodeWithTag(writer, 1, value.time);
      if (!Objects.equals(value.name, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name);
      if (!Objects.equals(value.type, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.type);
      if (!Objects.equals(value.client, null)) Client.ADAPTER.encodeWithTag(writer, 4, value.client);
      if (!Objects.equals(value.product, null)) Product.ADAPTER.encodeWithTag(writer, 5, value.product);
      if (!Objects.equals(value.content, null)) Content.ADAPTER.encodeWithTag(writer, 6, value.content);
      if (!Objects.equals(value.referrer, null)) Referrer.ADAPTER.encodeWithTag(writer, 7, value.referrer);
      // All elements are written in list order, each with tag 100.
      EventValue.ADAPTER.asRepeated().encodeWithTag(writer, 100, value.eventValues);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public void encode(ReverseProtoWriter writer, Event value) throws IOException {
      // Back to front, with the unknown fields and then the list first, because the reverse writer
      // builds the message from its end; the bytes equal those of the forward encode.
      writer.writeBytes(value.unknownFields());
      EventValue.ADAPTER.asRepeated().encodeWithTag(writer, 100, value.eventValues);
      if (!Objects.equals(value.referrer, null)) Referrer.ADAPTER.encodeWithTag(writer, 7, value.referrer);
      if (!Objects.equals(value.content, null)) Content.ADAPTER.encodeWithTag(writer, 6, value.content);
      if (!Objects.equals(value.product, null)) Product.ADAPTER.encodeWithTag(writer, 5, value.product);
      if (!Objects.equals(value.client, null)) Client.ADAPTER.encodeWithTag(writer, 4, value.client);
      if (!Objects.equals(value.type, "")) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.type);
      if (!Objects.equals(value.name, "")) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name);
      if (!Objects.equals(value.time, null)) ProtoAdapter.INSTANT.encodeWithTag(writer, 1, value.time);
    }

    @Override
    public Event decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // Tags may arrive in any order; each single field keeps the last value read.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.time(ProtoAdapter.INSTANT.decode(reader)); break;
          case 2: builder.name(ProtoAdapter.STRING.decode(reader)); break;
          case 3: builder.type(ProtoAdapter.STRING.decode(reader)); break;
          case 4: builder.client(Client.ADAPTER.decode(reader)); break;
          case 5: builder.product(Product.ADAPTER.decode(reader)); break;
          case 6: builder.content(Content.ADAPTER.decode(reader)); break;
          case 7: builder.referrer(Referrer.ADAPTER.decode(reader)); break;
          // Each tag-100 record appends one element, keeping the wire order; this relies on the
          // Builder's list starting mutable.
          case 100: builder.eventValues.add(EventValue.ADAPTER.decode(reader)); break;
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public Event redact(Event value) {
      Builder builder = value.newBuilder();
      // Only the time and the nested messages are redacted; name and type pass through unchanged.
      if (builder.time != null) builder.time = ProtoAdapter.INSTANT.redact(builder.time);
      if (builder.client != null) builder.client = Client.ADAPTER.redact(builder.client);
      if (builder.product != null) builder.product = Product.ADAPTER.redact(builder.product);
      if (builder.content != null) builder.content = Content.ADAPTER.redact(builder.content);
      if (builder.referrer != null) builder.referrer = Referrer.ADAPTER.redact(builder.referrer);
      // Redacts the elements in the builder's list, the copy newBuilder made, so the original
      // message keeps its list.
      Internal.redactElements(builder.eventValues, EventValue.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  public static final class Builder extends Message.Builder<Event, Builder> {
    public Instant time;

    public String name;

    public String type;

    public Client client;

    public Product product;

    public Content content;

    public Referrer referrer;

    public List<EventValue> eventValues;

    public Builder() {
      name = "";
      type = "";
      // Starts mutable and empty so that decode can append to it directly.
      eventValues = Internal.newMutableList();
    }

    public Builder time(Instant time) {
      this.time = time;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder type(String type) {
      this.type = type;
      return this;
    }

    public Builder client(Client client) {
      this.client = client;
      return this;
    }

    public Builder product(Product product) {
      this.product = product;
      return this;
    }

    public Builder content(Content content) {
      this.content = content;
      return this;
    }

    public Builder referrer(Referrer referrer) {
      this.referrer = referrer;
      return this;
    }

    public Builder eventValues(List<EventValue> eventValues) {
      // Null elements are refused here; the list itself is kept as given until build.
      Internal.checkElementsNotNull(eventValues);
      this.eventValues = eventValues;
      return this;
    }

    @Override
    public Event build() {
      // Throws IllegalArgumentException if name or type was set to null.
      return new Event(time, name, type, client, product, content, referrer, eventValues, super.buildUnknownFields());
    }
  }
}
