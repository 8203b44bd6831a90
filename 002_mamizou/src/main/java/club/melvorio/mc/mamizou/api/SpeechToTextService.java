package club.melvorio.mc.mamizou.api;

import club.melvorio.mc.mamizou.storage.ApiConfigStorage;
import club.melvorio.mc.mamizou.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

/**
 * Provider-agnostic Speech-To-Text (STT) service.
 * <p>
 * Provider passthrough: We simply forward raw PCM16LE bytes (base64 encoded) to the configured provider-specific STT endpoint.
 */
public final class SpeechToTextService {
  private SpeechToTextService() {
  }

  private static final HttpClient HTTP = HttpClient.newHttpClient();

  /**
   * Transcribe PCM16LE audio bytes using provider-specific STT.
   */
  public static CompletableFuture<String> transcribeAsync(byte[] pcm16le, int sampleRate, ApiConfigStorage.ApiConfig cfg) {
    // Null or empty audio completes at once with an empty string, and no request is sent.
    if (pcm16le == null || pcm16le.length == 0) {
      return CompletableFuture.completedFuture("");
    }
    if (cfg == null || cfg.provider == ApiConfigStorage.Provider.COZE) {
      // No config or Coze: STT unimplemented - fallback placeholder
      return CompletableFuture.completedFuture("[voice transcription placeholder]");
    }
    // The blocking send runs on the common fork-join pool. Every failure completes normally with a
    // bracketed marker string and never exceptionally, so callers must check the returned text.
    return CompletableFuture.supplyAsync(() -> {
      try {
        // Simple OpenAI-compatible STT (e.g. Whisper endpoint). We send JSON { audio_base64, model }
        String base = (cfg.base_url == null || cfg.base_url.isBlank()) ? "https://api.openai.com" : cfg.base_url;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String endpoint = base + "/v1/audio/transcriptions";
        // Base64 grows the payload by 4/3. For example, 32,000 bytes of audio become 42,668
        // characters.
        String b64 = Base64.getEncoder().encodeToString(pcm16le);
        String model = (cfg.model != null && !cfg.model.isBlank()) ? cfg.model : "whisper-1";
        // Base64 output holds no quote or backslash, so it can be placed straight into the JSON
        // string.
        String json = """
                    {
                      "model":"%s",
                      "audio_base64":"%s",
                      "sample_rate":%d,
                      "format":"pcm16le"
                    }
                    """.formatted(model, b64, sampleRate);
        HttpRequest req = HttpRequest.newBuilder(URI.create(endpoint))
            .header("Authorization", "Bearer " + (cfg.api_key == null ? "" : cfg.api_key))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofSeconds(45))
            .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status gives a marker. For example, 401 gives "[stt error:401]".
        if (resp.statusCode() / 100 != 2) {
          Log.warn("STT http_error code={} body={}", resp.statusCode(), resp.body());
          return "[stt error:" + resp.statusCode() + "]";
        }
        // naive extraction of { "text": "..." }
        String body = resp.body();
        // Takes the first "text" key and reads the JSON string after it, escapes decoded. For
        // example, {"text":"hi"} gives hi.
        int idx = body.indexOf("\"text\"");
        if (idx < 0) return "[stt unknown format]";
        int colon = body.indexOf(':', idx);
        int quote1 = body.indexOf('"', colon + 1);
        if (quote1 <= 0) return "[stt unknown format]";
        return new JsonReader(new StringReader(body.substring(quote1))).nextString();
      } catch (Exception e) {
        Log.warn("SpeechToTextService exception {}", e.toString());
        return "[stt exception]";
      }
    });
  }
}
