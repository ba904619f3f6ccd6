// Stand-in for the video API (GET <base>video/{id}, answered with the Video JSON that the player's
// client parses; an unknown id answers 404), its resolve service (GET <base>resolve/{id}, answered
// with {"location": ...}), the manifest merge service Ditto (GET <base>ditto/api/v3/manifest, which
// answers with the manifest of the one manifestUrl it is given) and the media server behind them
// (DASH manifests, fragmented MP4 audio, WebVTT subtitles and thumbnail sprite images), all from a small catalogue,
// on 127.0.0.1. The media is made here: AAC-LC frames of silence at 8 kHz in fragmented MP4, one
// segment per video; a live item that has started has a dynamic manifest whose segments are made
// by number as its broadcast goes on. An item's variants are asked for under their own ids
// (<id>-tt sign-interpreted, <id>-st audio-described), each with its own manifest over the same
// media; a geo-blocked item's media (all but its manifest) is refused with 403.
package se.norsazo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class VideoApiServer implements AutoCloseable {
  /** One catalogue entry; liveStartSeconds is set only for a live item, in the future while it has not started. */
  public record Item(String id, String title, String episode, int seconds, boolean subtitles,
      boolean thumbnails, Long liveStartSeconds, boolean variants, boolean geoBlocked) {}

  private static final int SAMPLE_RATE = 8000;
  private static final int FRAME_SAMPLES = 1024;
  /** One AAC-LC raw_data_block of a mono channel with no spectral data: silence. */
  private static final byte[] SILENT_AAC_FRAME = {0x01, 0x40, 0x20, 0x07};
  /** AudioSpecificConfig: AAC LC, 8000 Hz, one channel. */
  private static final byte[] AUDIO_SPECIFIC_CONFIG = {0x15, (byte) 0x88};
  private static final int THUMB_WIDTH = 64;
  private static final int THUMB_HEIGHT = 36;
  /** A live segment: 16 frames, 2.048 s. */
  private static final int LIVE_SEGMENT_FRAMES = 16;
  private static final String SIGN_INTERPRETED = "-tt";
  private static final String AUDIO_DESCRIBED = "-st";

  private final HttpServer server;
  private final Map<String, Item> catalogue = new LinkedHashMap<>();
  private final List<String> requests = new ArrayList<>();

  /** Listens on 127.0.0.1; port 0 takes any free port. */
  public VideoApiServer(int port) throws IOException {
    long now = System.currentTimeMillis() / 1000;
    add(new Item("vod-1", "Melodifestivalen", "Deltävling 1", 8, true, true, null, false, false));
    add(new Item("vod-2", "Melodifestivalen", "Deltävling 2", 2, false, false, null, false, false));
    add(new Item("vod-3", "Melodifestivalen", "Deltävling 3", 30, true, true, null, false, false));
    add(new Item("vod-4", "Melodifestivalen", "Deltävling 4", 8, false, false, null, true, false));
    add(new Item("geo-1", "Melodifestivalen", "Andra chansen", 8, false, false, null, false, true));
    add(new Item("live-1", "Melodifestivalen", "Finalen", 3600, false, false, now + 3600, false, false));
    add(new Item("live-2", "Melodifestivalen", "Semifinalen", 3600, false, false, now - 600, false, false));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Adds an entry to the catalogue, under its variants' ids too; tests that need more videos add them before asking. */
  public void add(Item item) {
    catalogue.put(item.id(), item);
    if (item.variants()) {
      catalogue.put(item.id() + SIGN_INTERPRETED, item);
      catalogue.put(item.id() + AUDIO_DESCRIBED, item);
    }
  }

  /** The API base url, ending with "/" (what ApiEnvironment takes). */
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** The manifest merge service's url (what DittoEnvironment takes). */
  public String dittoUrl() {
    return baseUrl() + "ditto";
  }

  /** The paths asked for so far, oldest first. */
  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    synchronized (this) {
      requests.add(path);
    }
    String[] parts = path.substring(1).split("/");
    String id = parts.length > 1 ? parts[1] : "";
    Item item = catalogue.get(id);
    try {
      if (parts[0].equals("video") && item != null && parts.length == 2) {
        send(exchange, 200, "application/json", videoJson(item, id).getBytes(StandardCharsets.UTF_8));
      } else if (parts[0].equals("resolve") && item != null && parts.length == 2) {
        String json = "{\"location\":\"" + mediaUrl(id, "manifest.mpd") + "\"}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/ditto/api/v3/manifest")) {
        // Answers with the manifest itself, as Ditto does; a BaseURL keeps its media where they are.
        String manifestUrl = query(exchange.getRequestURI().getRawQuery()).get("manifestUrl");
        String media = baseUrl() + "media/";
        String mergedId = manifestUrl == null || !manifestUrl.startsWith(media) ? ""
            : manifestUrl.substring(media.length()).split("/")[0];
        Item merged = catalogue.get(mergedId);
        if (merged == null) {
          send(exchange, 400, "text/plain", new byte[0]);
        } else {
          String body = manifest(merged).replaceFirst("<Period", "<BaseURL>" + mediaUrl(mergedId, "") + "</BaseURL>\n  <Period");
          send(exchange, 200, "application/dash+xml", body.getBytes(StandardCharsets.UTF_8));
        }
      } else if (parts[0].equals("media") && item != null && parts.length == 3) {
        sendMedia(exchange, item, parts[2]);
      } else {
        send(exchange, 404, "text/plain", new byte[0]);
      }
    } finally {
      exchange.close();
    }
  }

  private void sendMedia(HttpExchange exchange, Item item, String name) throws IOException {
    if (item.geoBlocked() && !name.equals("manifest.mpd")) {
      send(exchange, 403, "text/plain", new byte[0]);
      return;
    }
    if (item.liveStartSeconds() != null && name.matches("seg[1-9][0-9]*\\.m4s")) {
      long n = Long.parseLong(name.substring(3, name.length() - 4));
      send(exchange, 200, "video/mp4", mediaSegment(LIVE_SEGMENT_FRAMES, (n - 1) * LIVE_SEGMENT_FRAMES * FRAME_SAMPLES));
      return;
    }
    switch (name) {
      case "manifest.mpd" -> send(exchange, 200, "application/dash+xml", manifest(item).getBytes(StandardCharsets.UTF_8));
      case "init.mp4" -> send(exchange, 200, "video/mp4", initSegment());
      case "seg1.m4s" -> send(exchange, 200, "video/mp4", mediaSegment(frames(item), 0));
      case "subs.vtt" -> {
        if (item.subtitles()) send(exchange, 200, "text/vtt", subtitles(item).getBytes(StandardCharsets.UTF_8));
        else send(exchange, 404, "text/plain", new byte[0]);
      }
      case "thumbnails.png" -> {
        if (item.thumbnails()) send(exchange, 200, "image/png", sprite(item));
        else send(exchange, 404, "text/plain", new byte[0]);
      }
      default -> send(exchange, 404, "text/plain", new byte[0]);
    }
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new LinkedHashMap<>();
    if (raw == null) return values;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        values.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  private String mediaUrl(String id, String name) {
    return baseUrl() + "media/" + id + "/" + name;
  }

  private String references(String id) {
    return "[{\"url\":\"" + mediaUrl(id, "manifest.mpd") + "\",\"format\":\"dash\",\"resolve\":\""
        + baseUrl() + "resolve/" + id + "\"}]";
  }

  private String variant(String id) {
    return "{\"id\":{\"svtId\":\"" + id + "\",\"visionId\":null},\"videoReferences\":" + references(id) + "}";
  }

  private String videoJson(Item item, String id) {
    boolean live = item.liveStartSeconds() != null;
    boolean notStarted = live && item.liveStartSeconds() > System.currentTimeMillis() / 1000;
    String references = notStarted ? "[]" : references(id);
    String variants = !item.variants() ? "null" : "{\"default\":" + variant(item.id())
        + ",\"signInterpreted\":" + variant(item.id() + SIGN_INTERPRETED)
        + ",\"audioDescribed\":" + variant(item.id() + AUDIO_DESCRIBED) + "}";
    String thumbnails = !item.thumbnails() ? "null" : "{\"url\":\"" + mediaUrl(id, "thumbnails.png")
        + "\",\"columns\":" + item.seconds() + ",\"rows\":1,\"thumbnailheight\":" + THUMB_HEIGHT
        + ",\"thumbnailwidth\":" + THUMB_WIDTH + ",\"timeBetweenPicturesInMillis\":1000}";
    return "{\"svtId\":\"" + id + "\",\"live\":" + live
        + ",\"liveStartTimeUTC\":" + item.liveStartSeconds()
        + ",\"liveStatus\":" + (notStarted ? "\"upcoming\"" : live ? "\"live\"" : "null")
        + ",\"secondsToLiveRetry\":" + (notStarted ? "30" : "null")
        + ",\"programVersionId\":\"" + item.id() + "-v1\""
        + ",\"contentDuration\":" + item.seconds()
        + ",\"programTitle\":\"" + item.title() + "\",\"episodeTitle\":\"" + item.episode() + "\""
        + ",\"simulcast\":false,\"hasVodReferences\":" + !live + ",\"mergeableVariants\":false"
        + ",\"variants\":" + variants + ",\"videoReferences\":" + references + ",\"thumbnailMap\":" + thumbnails
        + ",\"rights\":{\"preventExternalEmbed\":false,\"drmCopyProtection\":false,"
        + "\"blockedForMobile\":false,\"geoBlockedSweden\":" + item.geoBlocked() + "}"
        + ",\"mmsStatistics\":{\"mms_tid\":\"" + item.id() + "\",\"ns_st_pr\":\"" + item.title()
        + "\",\"ns_st_ep\":\"" + item.episode() + "\"}}";
  }

  private static int frames(Item item) {
    return (item.seconds() * SAMPLE_RATE + FRAME_SAMPLES - 1) / FRAME_SAMPLES;
  }

  private static String manifest(Item item) {
    // A live item's segments count from the broadcast's start; the player takes the time of day from the manifest.
    boolean live = item.liveStartSeconds() != null;
    int samples = (live ? LIVE_SEGMENT_FRAMES : frames(item)) * FRAME_SAMPLES;
    String presentation = live
        ? "type=\"dynamic\" availabilityStartTime=\"" + Instant.ofEpochSecond(item.liveStartSeconds())
            + "\" minimumUpdatePeriod=\"PT10S\" timeShiftBufferDepth=\"PT60S\""
        : String.format(java.util.Locale.ROOT, "type=\"static\" mediaPresentationDuration=\"PT%.3fS\"",
            samples / (double) SAMPLE_RATE);
    String timing = !live ? ""
        : "  <UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"" + Instant.now() + "\"/>\n";
    String text = !item.subtitles() ? "" : """
            <AdaptationSet id="2" contentType="text" mimeType="text/vtt" lang="sv">
              <Role schemeIdUri="urn:mpeg:dash:role:2011" value="subtitle"/>
              <Representation id="text-sv" bandwidth="256"><BaseURL>subs.vtt</BaseURL></Representation>
            </AdaptationSet>
        """;
    return """
        <?xml version="1.0" encoding="UTF-8"?>
        <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" minBufferTime="PT1S"
            profiles="urn:mpeg:dash:profile:isoff-live:2011" %s>
          <Period id="0" start="PT0S">
            <AdaptationSet id="1" contentType="audio" mimeType="audio/mp4" lang="sv">
              <Role schemeIdUri="urn:mpeg:dash:role:2011" value="main"/>
              <Representation id="audio-sv" codecs="mp4a.40.2" bandwidth="2000" audioSamplingRate="%d">
                <AudioChannelConfiguration schemeIdUri="urn:mpeg:dash:23003:3:audio_channel_configuration:2011" value="1"/>
                <SegmentTemplate timescale="%d" duration="%d" startNumber="1" initialization="init.mp4" media="seg$Number$.m4s"/>
              </Representation>
            </AdaptationSet>
        %s  </Period>
        %s</MPD>
        """.formatted(presentation, SAMPLE_RATE, SAMPLE_RATE, samples, text, timing);
  }

  private static String subtitles(Item item) {
    StringBuilder vtt = new StringBuilder("WEBVTT\n");
    for (int s = 0; s < item.seconds(); s++) {
      vtt.append(String.format(java.util.Locale.ROOT, "\n00:00:%02d.000 --> 00:00:%02d.900\n%s, del %d\n",
          s, s, item.episode(), s + 1));
    }
    return vtt.toString();
  }

  /** One thumbnail per second in a single row, each a different shade with its second on it. */
  private static byte[] sprite(Item item) throws IOException {
    BufferedImage image = new BufferedImage(THUMB_WIDTH * item.seconds(), THUMB_HEIGHT, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    for (int s = 0; s < item.seconds(); s++) {
      g.setColor(Color.getHSBColor(s / (float) item.seconds(), 0.6f, 0.8f));
      g.fillRect(s * THUMB_WIDTH, 0, THUMB_WIDTH, THUMB_HEIGHT);
      g.setColor(Color.WHITE);
      g.drawString(s + " s", s * THUMB_WIDTH + 4, THUMB_HEIGHT / 2);
    }
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  // Fragmented MP4 (ISO/IEC 14496-12) with one AAC audio track, track id 1.

  private static byte[] initSegment() {
    byte[] esds = fullBox("esds", 0, 0, descriptor(0x03, cat(
        u16(1), u8(0),
        descriptor(0x04, cat(u8(0x40), u8(0x15), new byte[3], u32(0), u32(0),
            descriptor(0x05, AUDIO_SPECIFIC_CONFIG))),
        descriptor(0x06, u8(0x02)))));
    byte[] mp4a = box("mp4a", cat(new byte[6], u16(1), new byte[8], u16(1), u16(16), u16(0), u16(0),
        u32(SAMPLE_RATE << 16), esds));
    byte[] stbl = box("stbl", cat(
        fullBox("stsd", 0, 0, cat(u32(1), mp4a)),
        fullBox("stts", 0, 0, u32(0)),
        fullBox("stsc", 0, 0, u32(0)),
        fullBox("stsz", 0, 0, cat(u32(0), u32(0))),
        fullBox("stco", 0, 0, u32(0))));
    byte[] minf = box("minf", cat(
        fullBox("smhd", 0, 0, cat(u16(0), u16(0))),
        box("dinf", fullBox("dref", 0, 0, cat(u32(1), fullBox("url ", 0, 1, new byte[0])))),
        stbl));
    byte[] mdia = box("mdia", cat(
        fullBox("mdhd", 0, 0, cat(u32(0), u32(0), u32(SAMPLE_RATE), u32(0), u16(0x55C4), u16(0))),
        fullBox("hdlr", 0, 0, cat(u32(0), ascii("soun"), new byte[12], ascii("Sound\0"))),
        minf));
    byte[] tkhd = fullBox("tkhd", 0, 7, cat(u32(0), u32(0), u32(1), u32(0), u32(0), new byte[8],
        u16(0), u16(0), u16(0x0100), u16(0), matrix(), u32(0), u32(0)));
    byte[] mvhd = fullBox("mvhd", 0, 0, cat(u32(0), u32(0), u32(SAMPLE_RATE), u32(0), u32(0x00010000),
        u16(0x0100), new byte[10], matrix(), new byte[24], u32(2)));
    byte[] mvex = box("mvex", fullBox("trex", 0, 0, cat(u32(1), u32(1), u32(0), u32(0), u32(0))));
    return cat(
        box("ftyp", cat(ascii("iso6"), u32(0), ascii("iso6"), ascii("dash"), ascii("mp41"))),
        box("moov", cat(mvhd, box("trak", cat(tkhd, mdia)), mvex)));
  }

  private static byte[] mediaSegment(int frames, long decodeTime) {
    byte[] samples = new byte[frames * SILENT_AAC_FRAME.length];
    for (int i = 0; i < frames; i++) {
      System.arraycopy(SILENT_AAC_FRAME, 0, samples, i * SILENT_AAC_FRAME.length, SILENT_AAC_FRAME.length);
    }
    byte[] moof = moof(frames, decodeTime, 0);
    moof = moof(frames, decodeTime, moof.length + 8);
    return cat(moof, box("mdat", samples));
  }

  private static byte[] moof(int frames, long decodeTime, int dataOffset) {
    // tfhd flags: default-base-is-moof, default sample duration, size and flags present.
    byte[] tfhd = fullBox("tfhd", 0, 0x020038, cat(u32(1), u32(FRAME_SAMPLES), u32(SILENT_AAC_FRAME.length),
        u32(0x02000000)));
    byte[] tfdt = fullBox("tfdt", 1, 0, cat(u32((int) (decodeTime >>> 32)), u32((int) decodeTime)));
    byte[] trun = fullBox("trun", 0, 0x000001, cat(u32(frames), u32(dataOffset)));
    return box("moof", cat(fullBox("mfhd", 0, 0, u32(1)), box("traf", cat(tfhd, tfdt, trun))));
  }

  private static byte[] matrix() {
    return cat(u32(0x00010000), u32(0), u32(0), u32(0), u32(0x00010000), u32(0), u32(0), u32(0), u32(0x40000000));
  }

  private static byte[] descriptor(int tag, byte[] payload) {
    return cat(u8(tag), u8(payload.length), payload);
  }

  private static byte[] box(String type, byte[] payload) {
    return cat(u32(8 + payload.length), ascii(type), payload);
  }

  private static byte[] fullBox(String type, int version, int flags, byte[] payload) {
    return box(type, cat(u32((version << 24) | flags), payload));
  }

  private static byte[] u8(int v) {
    return new byte[] {(byte) v};
  }

  private static byte[] u16(int v) {
    return ByteBuffer.allocate(2).putShort((short) v).array();
  }

  private static byte[] u32(int v) {
    return ByteBuffer.allocate(4).putInt(v).array();
  }

  private static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.writeBytes(p);
    return out.toByteArray();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** Runs the video API alone: java ... se.norsazo.stubs.VideoApiServer [port]. */
  public static void main(String[] args) throws IOException {
    VideoApiServer server = new VideoApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("video API listening at " + server.baseUrl() + "video/{id}: " + server.catalogue.keySet());
  }
}
