// Stand-in for Microsoft's cloud endpoints (token issuer, regional speech synthesis, Translator V2), for tests and the example.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * Stand-in for Microsoft's cloud endpoints, which can't be reached here: the token issuer
 * (/sts/v1.0/issueToken, global and regional), regional speech synthesis (/cognitiveservices/v1) and
 * Translator V2 (/V2/Http.svc/Translate). Synthesis is done by Debian's espeak-ng, translation by
 * Debian's apertium.
 *
 * <p>It runs in process: a CONNECT proxy on a loopback port tunnels every HTTPS call to an
 * HttpsServer on another loopback port, whose certificate keytool makes at start. The JVM is pointed
 * at it through system properties (https.proxyHost/Port, javax.net.ssl.trustStore*); the URLs in the
 * code stay as they are. One per JVM: Robolectric loads this class again in its sandbox, so the
 * "started" flag is a system property.
 */
public final class CloudStandIn {
  static final String PASS = "changeit", STARTED = "cloudstandin.proxyPort";
  static final String SAN = "dns:*.tts.speech.microsoft.com,dns:*.api.cognitive.microsoft.com,"
      + "dns:api.cognitive.microsoft.com,dns:api.microsofttranslator.com";
  static final String PCM_FORMAT = "raw-16khz-16bit-mono-pcm";

  /** Call before the code under test makes its first HTTPS call in this JVM. Idempotent. */
  public static void start() throws Exception {
    synchronized (System.getProperties()) {
      if (System.getProperty(STARTED) == null) new CloudStandIn();
    }
  }

  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final int httpsPort;

  private CloudStandIn() throws Exception {
    Path dir = Files.createTempDirectory("cloud-standin");
    Path server = dir.resolve("server.p12"), cer = dir.resolve("server.cer"), trust = dir.resolve("trust.p12");
    keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=cloud-standin", "-ext", "SAN=" + SAN,
        "-storetype", "PKCS12", "-keystore", server.toString(), "-storepass", PASS);
    keytool("-exportcert", "-alias", "standin", "-keystore", server.toString(), "-storepass", PASS,
        "-file", cer.toString());
    keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cer.toString(),
        "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASS);
    // The trust store first: TLS providers keep the trust they saw when their first context was made.
    System.setProperty("javax.net.ssl.trustStore", trust.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", PASS);
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(server)) {
      ks.load(in, PASS.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASS.toCharArray());
    // Not pinned to SunJSSE: made while Conscrypt is the first provider, that fails for the whole JVM.
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    ctx.createSSLEngine();

    InetAddress lo = InetAddress.getLoopbackAddress();
    HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ctx));
    https.createContext("/sts/v1.0/issueToken", ex -> answer(ex, () -> issueToken(ex)));
    https.createContext("/cognitiveservices/v1", ex -> answer(ex, () -> synthesize(ex)));
    https.createContext("/V2/Http.svc/Translate", ex -> answer(ex, () -> translate(ex)));
    https.start();
    httpsPort = https.getAddress().getPort();

    ServerSocket proxy = new ServerSocket(0, 50, lo);
    daemon(() -> {
      while (true) {
        Socket s = proxy.accept();
        daemon(() -> tunnel(s));
      }
    });
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    System.setProperty(STARTED, String.valueOf(proxy.getLocalPort()));
  }

  /** A status, a content type and a body. */
  private static final class Reply {
    final int status;
    final String type;
    final byte[] body;

    Reply(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }

    static Reply text(int status, String text) {
      return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** A fresh token for a non-empty subscription key, 401 otherwise. */
  private Reply issueToken(HttpExchange ex) {
    String key = ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
    if (!"POST".equals(ex.getRequestMethod())) return Reply.text(405, "POST only");
    if (key == null || key.isEmpty()) return Reply.text(401, "Access denied due to missing subscription key.");
    String token = UUID.randomUUID().toString();
    tokens.add(token);
    return Reply.text(200, token);
  }

  private boolean issued(String bearer) {
    return bearer != null && bearer.startsWith("Bearer ") && tokens.contains(bearer.substring(7));
  }

  /** Speaks the SSML's text in its language with espeak-ng; answers 16 kHz 16-bit mono PCM. */
  private Reply synthesize(HttpExchange ex) throws Exception {
    if (!issued(ex.getRequestHeaders().getFirst("Authorization"))) return Reply.text(401, "Unauthorized");
    if (!PCM_FORMAT.equals(ex.getRequestHeaders().getFirst("X-Microsoft-OutputFormat"))) {
      return Reply.text(400, "Unsupported output format");
    }
    Element voice;
    try (InputStream in = ex.getRequestBody()) {
      Element speak = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      voice = speak.getElementsByTagName("voice").getLength() > 0
          ? (Element) speak.getElementsByTagName("voice").item(0) : speak;
    }
    String language = voice.getAttribute("xml:lang");
    File wav = File.createTempFile("speech", ".wav");
    try {
      Result spoken = run(voice.getTextContent(), "espeak-ng", "-v", language + "+klatt", "-w", wav.getPath());
      if (spoken.code != 0) return Reply.text(400, "Unsupported language " + language + ": " + spoken.output);
      AudioInputStream speech = AudioSystem.getAudioInputStream(wav);
      AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(16000f, 16, 1, true, false), speech);
      return new Reply(200, "audio/x-wav", pcm.readAllBytes());
    } finally {
      wav.delete();
    }
  }

  /** Translator V2: the text from one language to another with apertium, as a serialized string. */
  private Reply translate(HttpExchange ex) throws Exception {
    Map<String, String> query = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    if (!issued(query.get("appId"))) return Reply.text(401, "Invalid appId");
    String from = query.get("from"), to = query.get("to"), text = query.get("text");
    if (from == null || to == null || text == null) return Reply.text(400, "from, to and text are required");
    // apertium names its pairs by ISO 639-3 codes: en-es is eng-spa.
    String mode = Locale.forLanguageTag(from).getISO3Language() + "-" + Locale.forLanguageTag(to).getISO3Language();
    Result translated = run(text, "apertium", "-u", mode);
    if (translated.code != 0) return Reply.text(400, "Unsupported language pair " + from + "-" + to);
    String escaped = translated.output.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return new Reply(200, "application/xml; charset=utf-8",
        ("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">" + escaped + "</string>")
            .getBytes(StandardCharsets.UTF_8));
  }

  private static void answer(HttpExchange ex, Callable<Reply> handler) throws IOException {
    Reply reply;
    try {
      reply = handler.call();
    } catch (Exception e) {
      reply = Reply.text(500, String.valueOf(e));
    }
    ex.getResponseHeaders().set("Content-Type", reply.type);
    ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
    try (OutputStream o = ex.getResponseBody()) {
      o.write(reply.body);
    }
  }

  private static final class Result {
    final int code;
    final String output;

    Result(int code, String output) {
      this.code = code;
      this.output = output;
    }
  }

  /** Runs a command with input on its standard input; its exit code and output. */
  private static Result run(String input, String... command) throws Exception {
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    try (OutputStream in = p.getOutputStream()) {
      in.write(input.getBytes(StandardCharsets.UTF_8));
    }
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Result(p.waitFor(), output);
  }

  private void tunnel(Socket client) throws Exception {
    try (client) {
      InputStream in = client.getInputStream();
      String requestLine = readLine(in);
      while (!readLine(in).isEmpty()) { } // the headers
      OutputStream out = client.getOutputStream();
      if (!requestLine.startsWith("CONNECT ")) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Thread back = daemon(() -> {
          upstream.getInputStream().transferTo(out);
          client.shutdownOutput();
        });
        in.transferTo(upstream.getOutputStream());
        upstream.shutdownOutput();
        back.join();
      }
    }
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') sb.append((char) c);
    return sb.toString();
  }

  private interface Body {
    void run() throws Exception;
  }

  private static Thread daemon(Body r) {
    Thread t = new Thread(() -> {
      try {
        r.run();
      } catch (Exception ignored) {
        // a closed tunnel
      }
    }, "cloud-standin");
    t.setDaemon(true);
    t.start();
    return t;
  }

  private static void keytool(String... args) throws Exception {
    String[] cmd = new String[args.length + 1];
    cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
    System.arraycopy(args, 0, cmd, 1, args.length);
    Result made = run("", cmd);
    if (made.code != 0) throw new IllegalStateException("keytool failed: " + made.output);
  }
}
