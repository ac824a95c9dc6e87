package dispatch;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the dispatch server, on the JDK alone, at https://127.0.0.1:PORT/api/. It answers
 * the HandShake with the general settings given as NAME=true|false, any other POST with a
 * responseMessage that names what it received, and prints each request's endpoint and fields.
 * Its key and certificate, for 127.0.0.1 alone, are made by the JDK's keytool into KEYSTORE on first
 * use; clients trust the certificate through sslContext().
 * Run: java stubs/dispatch/DispatchServer.java PORT [NAME=VALUE ...]
 */
public class DispatchServer {
    public final HttpsServer server;
    // each request's form fields, with its endpoint under "endpoint".
    public final LinkedBlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();

    public static final File KEYSTORE = new File("target/dispatch-stand-in.p12");
    private static final char[] PASSWORD = "stand-in".toCharArray();

    public DispatchServer(int port, String... settings) throws Exception {
        final String handShakeAnswer = "{\"responseMessage\":\"\",\"SDGeneralSettings\":{" + Arrays.stream(settings)
                .map(setting -> setting.split("=", 2)).map(pair -> "\"" + pair[0] + "\":" + pair[1]).collect(Collectors.joining(",")) + "}}";
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/api/", exchange -> {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("endpoint", exchange.getRequestURI().getPath().substring("/api/".length()));
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
            System.out.println("dispatch: " + fields);
            String answer = fields.get("endpoint").equals("HandShake") ? handShakeAnswer
                    : "{\"responseMessage\":\"Received " + fields.get("endpoint") + " for " + fields.get("DeviceNum") + "\"}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            requests.add(fields);
        });
        server.start();
    }

    /**
     * TLS with the stand-in's key that trusts the stand-in's certificate, for it and its clients.
     */
    public static synchronized SSLContext sslContext() throws Exception {
        if (!KEYSTORE.exists()) {
            KEYSTORE.getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYSTORE.getPath(),
                    "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "dispatch", "-keyalg", "RSA",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650").inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        String[] settings = new String[args.length - 1];
        System.arraycopy(args, 1, settings, 0, settings.length);
        System.out.println("dispatch: listening on " + new DispatchServer(Integer.parseInt(args[0]), settings).getPort());
    }
}
