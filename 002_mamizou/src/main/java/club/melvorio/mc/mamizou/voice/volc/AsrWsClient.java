/*
 * Client for a streaming speech-recognition WebSocket service that uses binary frames, each made
 * of a 4-byte header, a 4-byte big-endian payload size and a gzip-compressed payload. connectAsync
 * builds a JSON parameter frame from Config and starts connecting. onOpen sends that frame first,
 * and sendAudio then streams gzip-compressed PCM chunks, with the last one flagged. Incoming
 * binary frames are unpacked by parse into Response objects and reported to the Listener as
 * partial texts, a final text or an error. Socket errors and closes are forwarded the same way.
 */
package club.melvorio.mc.mamizou.voice.volc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Volcengine ASR streaming WebSocket client (for streaming uplink).
 * - Sends handshake parameter frame (JSON/GZIP header+payload)
 * - Continuously sends PCM16 frames (compressed with GZIP)
 * - Receives streaming JSON responses (partial/final)
 *
 * Message format (binary):
 *  Header:
 *   byte0: [version(4b)=0001][header_len=0001](0x11 if 4 bytes)
 *   byte1: [msg_type(4b)][flags(4b)]  msg_type: 0001 client full request; 0010 audio only; 1001 server full
 *          flags: 0010 last package
 *   byte2: [serialization(4b)][compression(4b)]  serialization: 0001 JSON; compression: 0001 GZIP
 *   byte3: reserved (0000)
 *  Then payload data (size uint32 big endian + bytes)
 */
public class AsrWsClient extends WebSocketClient {

    private static final Logger LOGGER = LoggerFactory.getLogger("VolcASR");
    private static final String URL = "wss://openspeech.bytedance.com/api/v2/asr";
    /**
     * Unknown JSON fields in responses are ignored rather than failing the parse, so only the
     * fields declared in Response are read.
     */
    private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final Listener listener;
    private final Config cfg;

    /**
     * Built in connectAsync and sent by onOpen, so connectAsync must run before the socket opens.
     */
    private byte[] paramFrame; // first frame bytes (handshake)

    /**
     * Callbacks fired by socket events run on the socket client's thread. onError can also run on
     * whichever thread called sendAudio.
     */
    public interface Listener {
        void onOpen(AsrWsClient client);
        void onPartial(String text, boolean stable);
        void onFinal(String full);
        void onError(Throwable error);
        void onClose();
    }

    /**
     * Plain holder whose fields are copied one by one into the parameter frame. The audio defaults
     * describe 16 kHz, 16-bit, mono raw PCM.
     */
    public static class Config {
        // From console
        public String appid;
        public String token;
        public String cluster;       // volcengine_input_common etc.
        public String workflow;      // e.g. audio_in,resample,partition,vad,fe,decode,itn,nlu
        public boolean showUtterances;
        public String resultType;    // single/complete
        // Audio format
        public String format = "wav";
        public String codec = "raw";
        public int sampleRate = 16000;
        public int bits = 16;
        public int channels = 1;
    }

    public AsrWsClient(Config cfg, Listener listener) throws Exception {
        // The endpoint can be overridden with the mamizou.asr.url system property. A malformed URI
        // throws from this constructor.
        super(new URI(System.getProperty("mamizou.asr.url", URL)));
        this.cfg = cfg;
        this.listener = listener;
    }

    /**
     * The returned future completes as soon as the connect attempt starts, not when the socket
     * opens, because connect() does not wait; the open is reported through Listener.onOpen. The
     * future completes exceptionally only if building the frame or starting the connection throws.
     */
    public CompletableFuture<Void> connectAsync() {
        CompletableFuture<Void> fut = new CompletableFuture<>();
        try {
            paramFrame = buildParamFrame();
            // Headers must be added before connect() so that they go into the handshake request.
            setAuthHeader();
            connect();
            fut.complete(null);
        } catch (Exception e) {
            fut.completeExceptionally(e);
        }
        return fut;
    }

    /**
     * Errors while compressing or sending, such as sending before the socket is open, are passed
     * to the listener instead of being thrown.
     */
    public void sendAudio(byte[] pcm, boolean isLast) {
        try {
            send(buildAudioFrame(pcm, isLast));
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handsh) {
        try {
            // send handshake param frame (binary)
            send(paramFrame);
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
        // The listener is told of the open even if sending the parameter frame failed; in that
        // case onError has already been called.
        if (listener != null) listener.onOpen(this);
    }

    @Override
    public void onMessage(String s) {
        // Text frames are ignored; responses arrive as binary frames
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        try {
            Response r = parse(bytes);
            if (r == null) return;
            // Any code other than 1000 is treated as an error, and the rest of that response is
            // skipped.
            if (r.code != 1000) {
                if (listener != null) listener.onError(new RuntimeException("ASR code=" + r.code + " msg=" + r.message));
                return;
            }
            if (r.result != null) {
                // Results with utterances report each one, using its definite flag as the
                // stability flag. Results without utterances report their whole text as unstable.
                for (Response.Result rr : r.result) {
                    if (rr.utterances != null) {
                        for (Response.Utt u : rr.utterances) {
                            if (listener != null) listener.onPartial(u.text, u.definite);
                        }
                    } else if (rr.text != null) {
                        if (listener != null) listener.onPartial(rr.text, /*stable*/false);
                    }
                }
            }
            // is_last heuristic: negative sequence means last
            if (r.sequence < 0) {
                // The final text comes from the first result only and is empty when there is none.
                String finalText = (r.result != null && r.result.length > 0 && r.result[0].text != null) ? r.result[0].text : "";
                if (listener != null) listener.onFinal(finalText);
            }
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (listener != null) listener.onClose();
    }

    @Override
    public void onError(Exception ex) {
        if (listener != null) listener.onError(ex);
    }

    // ========== binary frames ==========

    private byte[] buildParamFrame() throws Exception {
        // header: 4 bytes
        int headerLen = 4;
        byte[] header = new byte[headerLen];
        // With a 4-byte header, 4 >> 2 = 1, so this byte is 0x11.
        header[0] = (byte)((0x1 << 4) | (headerLen >> 2)); // version 0001, length units of 4 bytes
        header[1] = (byte)((0x1 << 4) | 0x0); // msg_type=0001 (client full request), flags=0000
        header[2] = (byte)((0x1 << 4) | 0x1); // serialization JSON=0001, compression GZIP=0001
        header[3] = 0x00;

        ParamRoot root = new ParamRoot();
        root.app = new ParamRoot.App(cfg.appid, cfg.cluster, cfg.token);
        root.user = new ParamRoot.User("server");
        // nbest and sequence are both fixed at 1, and reqid is a fresh random UUID on every
        // connect.
        root.request = new ParamRoot.Request(
                UUID.randomUUID().toString(),
                cfg.workflow,
                1,
                cfg.showUtterances,
                cfg.resultType,
                1
        );
        root.audio = new ParamRoot.Audio(cfg.format, cfg.codec, cfg.sampleRate, cfg.bits, cfg.channels);

        // JSON
        byte[] json = mapper.writeValueAsBytes(root);
        byte[] gz = gzip(json);
        // Size of the compressed payload, written big-endian as ByteBuffer does by default. For
        // example, 300 bytes become 00 00 01 2C.
        byte[] len = ByteBuffer.allocate(4).putInt(gz.length).array();
        return concat(header, len, gz);
    }

    private byte[] buildAudioFrame(byte[] audio, boolean isLast) throws Exception {
        int headerLen = 4;
        byte[] header = new byte[headerLen];
        header[0] = (byte)((0x1 << 4) | (headerLen >> 2)); // version 0001
        // msg_type=0010 (audio only), flags: set 0x2 if last package
        byte flag = (byte)(isLast ? 0x2 : 0x0);
        header[1] = (byte)((0x2 << 4) | flag);
        header[2] = (byte)((0x1 << 4) | 0x1); // serialization 0001, compression GZIP=0001
        header[3] = 0x00;
        // Each chunk is compressed on its own, so every frame carries a complete gzip stream.
        byte[] gz = gzip(audio);
        byte[] len = ByteBuffer.allocate(4).putInt(gz.length).array();
        return concat(header, len, gz);
    }

    private Response parse(ByteBuffer bb) throws Exception {
        byte[] r = bb.array();
        // The header size is the low nibble of byte 0 in 4-byte units. For example, 0x11 gives 4.
        int headerLen = (r[0] & 0x0f) << 2;
        int msgType = (r[1] & 0xF0) >> 4;
        int compress = (r[2] & 0x0F);
        int offset = headerLen;
        int payloadLen = 0;
        // Full server responses (type 9) have only the size field before the payload.
        if (msgType == 0x9) {
            payloadLen = ByteBuffer.wrap(r, offset, 4).getInt();
            offset += 4;
        } else if (msgType == 0xB) { // server ack
            // Acks (type 0xB) carry a 4-byte field that is skipped, followed by a size field only
            // if at least 4 more bytes remain.
            ByteBuffer.wrap(r, offset, 4).getInt();
            offset += 4;
            if (r.length - offset >= 4) {
                payloadLen = ByteBuffer.wrap(r, offset, 4).getInt();
                offset += 4;
            }
        } else if (msgType == 0xF) { // server error
            // Error frames (type 0xF) likewise skip one 4-byte field before the size.
            ByteBuffer.wrap(r, offset, 4).getInt();
            offset += 4;
            payloadLen = ByteBuffer.wrap(r, offset, 4).getInt();
            offset += 4;
        } else {
            // Unknown
            LOGGER.debug("Unsupported msgType={}", msgType);
        }
        // The payload is taken as everything after the fields read, so payloadLen does not cut it.
        // For an unknown type, this is everything after the header.
        byte[] payload = new byte[r.length - offset];
        System.arraycopy(r, offset, payload, 0, payload.length);
        // Compression nibble 1 means gzip; a payload with any other value is parsed as it is.
        if (compress == 1) payload = gunzip(payload);
        // An ack without a payload yields null, which onMessage ignores.
        if (payload.length == 0) return null;
        return mapper.readValue(payload, Response.class);
    }

    // ========== helpers ==========

    private void setAuthHeader() {
        addHeader("Authorization", "Bearer; " + cfg.token);
    }

    private byte[] gzip(byte[] d) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(d.length);
        // Closing the gzip stream before toByteArray writes its trailer; reading the bytes out
        // earlier would give a truncated stream.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(d);
        }
        return out.toByteArray();
    }
    private byte[] gunzip(byte[] d) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(d);
        try (GZIPInputStream gz = new GZIPInputStream(in); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = gz.read(buf)) > 0) out.write(buf, 0, len);
            return out.toByteArray();
        }
    }

    /**
     * Joins the arrays in order into one new array sized to their total length.
     */
    private byte[] concat(byte[]... parts) {
        int total = 0;
        for (byte[] p : parts) total += p.length;
        byte[] out = new byte[total];
        int off = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, off, p.length);
            off += p.length;
        }
        return out;
    }

    // ====== DTOs ======

    public static class ParamRoot {
        public App app;
        public User user;
        public Request request;
        public Audio audio;

        public static class App {
            public String appid;
            public String cluster;
            public String token;
            public App() {}
            public App(String a, String c, String t) { appid=a; cluster=c; token=t; }
        }
        public static class User {
            public String uid;
            public User() {}
            public User(String u) { uid = u; }
        }
        public static class Request {
            public String reqid;
            public String workflow;
            public int nbest;
            public boolean show_utterances;
            public String result_type;
            public int sequence;
            public Request() {}
            public Request(String r, String w, int nb, boolean s, String rt, int seq) {
                reqid=r; workflow=w; nbest=nb; show_utterances=s; result_type=rt; sequence=seq;
            }
        }
        public static class Audio {
            public String format;
            public String codec;
            public int rate; public int bits; public int channels;
            public Audio() {}
            public Audio(String f, String c, int r, int b, int ch) {
                format=f; codec=c; rate=r; bits=b; channels=ch;
            }
        }
    }

    /**
     * Mirrors the response JSON. Fields absent from a message keep Java defaults, so a missing
     * sequence reads as 0 and is not taken as the last message.
     */
    public static class Response {
        public String reqid;
        public int code;
        public String message;
        public int sequence;
        public Result[] result;
        public static class Result {
            public String text;
            public Utt[] utterances;
        }
        public static class Utt {
            public String text; public int start_time; public int end_time; public boolean definite;
        }
    }
}
