// Stand-in / local replacements of the outside services the mods call: one HTTP server on
// 127.0.0.1 (OpenAI-compatible AI, Coze, Mojang) and one websocket server (speech recognition).
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.host.Output;

public final class LocalServices {
    private final HttpServer http;
    private final ExecutorService httpThreads;
    private final AsrServer asr;
    private final AiService ai = new AiService();
    private final MojangService mojang;
    private final String httpBase;
    private final String asrUrl;

    private LocalServices(int httpPort, int asrPort) throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        httpThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpThreads);
        http.createContext("/", this::handle);
        http.start();
        httpBase = "http://127.0.0.1:" + http.getAddress().getPort();
        mojang = new MojangService(() -> httpBase);
        try {
            asr = new AsrServer(asrPort);
            asr.startAndWait();
        } catch (RuntimeException | InterruptedException e) {
            http.stop(0);
            httpThreads.shutdownNow();
            throw e;
        }
        asrUrl = "ws://127.0.0.1:" + asr.getPort() + AsrServer.PATH;
    }

    /**
     * Starts both servers (ports from the system properties standin.http.port, default 8808, and
     * standin.asr.port, default 8809; 0 takes any free port), points the mods at them through the
     * system properties mamizou.mojang.apiBase, mamizou.mojang.sessionBase and mamizou.asr.url,
     * and prints the addresses.
     */
    public static LocalServices start() {
        try {
            LocalServices s = new LocalServices(Integer.getInteger("standin.http.port", 8808), Integer.getInteger("standin.asr.port", 8809));
            System.setProperty("mamizou.mojang.apiBase", s.httpBase);
            System.setProperty("mamizou.mojang.sessionBase", s.httpBase);
            System.setProperty("mamizou.asr.url", s.asrUrl);
            Output.println("[services] OpenAI-compatible AI: " + s.openAiEndpoint());
            Output.println("[services] Coze: " + s.httpBase + " (POST /v3/chat)");
            Output.println("[services] Mojang: " + s.httpBase + " (/users/profiles/minecraft/<name>, /session/minecraft/profile/<id>, /texture/<id>)");
            Output.println("[services] ASR: " + s.asrUrl);
            return s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("local services could not start: " + e, e);
        }
    }

    /** The full OpenAI-compatible endpoint, e.g. http://127.0.0.1:8808/v1/chat/completions. */
    public String openAiEndpoint() { return httpBase + "/v1/chat/completions"; }

    /** The Coze base address (the client appends /v3/chat). */
    public String cozeBase() { return httpBase; }

    public void stop() {
        http.stop(0);
        httpThreads.shutdownNow();
        try {
            asr.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            // Any path that ends in /chat/completions is served, and no API key or Authorization
            // header is checked, unlike the OpenAI API, which rejects requests that lack a valid
            // key.
            if (path.endsWith("/chat/completions")) {
                if (method.equals("POST")) ai.openAi(ex); else notAllowed(ex);
            } else if (path.equals("/v3/chat")) {
                // The Coze route also answers without checking the bearer token that the Coze API
                // requires.
                if (method.equals("POST")) ai.coze(ex); else notAllowed(ex);
            } else if (path.startsWith("/users/profiles/minecraft/") && method.equals("GET")) {
                mojang.profileByName(ex, path.substring("/users/profiles/minecraft/".length()));
            } else if (path.startsWith("/session/minecraft/profile/") && method.equals("GET")) {
                mojang.sessionProfile(ex, path.substring("/session/minecraft/profile/".length()));
            } else if (path.startsWith("/texture/") && method.equals("GET")) {
                mojang.texture(ex, path.substring("/texture/".length()));
            } else {
                AiService.sendJson(ex, 404, AiService.error("No stand-in service at " + method + " " + path, "not_found"));
            }
        }
    }

    private static void notAllowed(HttpExchange ex) throws IOException {
        AiService.sendJson(ex, 405, AiService.error("Only POST is served here.", "invalid_request_error"));
    }
}
