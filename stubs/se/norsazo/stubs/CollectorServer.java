// Stand-in for the analytics collector (Helix) that the datacollector uploads to: POST <base>/events
// with a protobuf EventSeq body. Decodes it with the project's Wire classes, keeps and prints it.
package se.norsazo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import se.norsazo.data.model.Event;
import se.norsazo.data.model.EventSeq;
import se.norsazo.data.model.EventValue;
import se.norsazo.data.model.VideoEvent;

public final class CollectorServer implements AutoCloseable {
  /** One upload: the X-Helix-Token header (or null) and the decoded body. */
  public record Upload(String token, EventSeq body) {}

  private final HttpServer server;
  private final List<Upload> uploads = new ArrayList<>();
  private volatile int status = 200;

  /** Listens on 127.0.0.1; port 0 takes any free port. */
  public CollectorServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/events", this::handle);
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The status answered to the next uploads (200 until changed); a non-2xx upload is not kept. */
  public void answer(int status) {
    this.status = status;
  }

  public synchronized List<Upload> uploads() {
    return new ArrayList<>(uploads);
  }

  public synchronized List<Event> events() {
    List<Event> all = new ArrayList<>();
    for (Upload u : uploads) all.addAll(u.body().events);
    return all;
  }

  public synchronized List<VideoEvent> videoEvents() {
    List<VideoEvent> all = new ArrayList<>();
    for (Upload u : uploads) all.addAll(u.body().videoEvents);
    return all;
  }

  private void handle(HttpExchange exchange) throws IOException {
    int code = status;
    try (InputStream in = exchange.getRequestBody()) {
      if (!"POST".equals(exchange.getRequestMethod())) {
        code = 405;
      } else {
        EventSeq seq = EventSeq.ADAPTER.decode(in.readAllBytes());
        print(seq, code);
        if (code / 100 == 2) {
          synchronized (this) {
            uploads.add(new Upload(exchange.getRequestHeaders().getFirst("X-Helix-Token"), seq));
          }
        }
      }
    } catch (IOException e) {
      code = 400;
    }
    exchange.sendResponseHeaders(code, -1);
    exchange.close();
  }

  private static void print(EventSeq seq, int code) {
    for (Event e : seq.events) {
      System.out.println("collector " + code + ": event " + e.name + " type=" + e.type
          + " product=" + (e.product == null ? "" : e.product.family + "/" + e.product.name + "/" + e.product.version)
          + " values=" + values(e.eventValues));
    }
    for (VideoEvent v : seq.videoEvents) {
      System.out.println("collector " + code + ": video " + v.type + " subtype=" + v.subtype
          + " position=" + v.currentPosition + " content=" + v.contentId + " values=" + values(v.eventValues));
    }
  }

  private static String values(List<EventValue> values) {
    StringBuilder sb = new StringBuilder();
    for (EventValue v : values) {
      sb.append(sb.length() == 0 ? "" : ",").append(v.key).append('=')
          .append(v.stringValue != null ? v.stringValue : v.numericValue);
    }
    return "{" + sb + "}";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** Runs the collector alone: java ... se.norsazo.stubs.CollectorServer [port]. */
  public static void main(String[] args) throws IOException {
    CollectorServer server = new CollectorServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("collector listening at " + server.baseUrl() + "/events");
  }
}
