/*
 * Captures microphone audio as 16 kHz mono signed 16-bit little-endian PCM on a daemon thread.
 * Each chunk is kept twice: in chunkList, the whole take that buildAllPcm joins, and in
 * streamBuffer, which drainFrame and drainAll consume. Both are guarded by the instance lock. The
 * caller must call tick repeatedly; it stops recording after 60 s, or after 5 s with no chunk
 * above the RMS threshold, and then notifies the listener. Startup errors appear as an action-bar
 * message.
 */
package club.melvorio.mc.mamizou.client.voice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class VoiceRecorder {
    public interface Listener { void onSilenceTimeout(); void onMaxDuration(); }
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLE_RATE, 16, CHANNELS, CHANNELS * BYTES_PER_SAMPLE, SAMPLE_RATE, false);
    private static final int READ_CHUNK_MS = 40;
    /**
     * 16000 samples/s x 2 bytes x 40 ms / 1000 = 1280 bytes, or 640 samples per read.
     */
    private static final int READ_CHUNK_BYTES = SAMPLE_RATE * BYTES_PER_SAMPLE * READ_CHUNK_MS /1000;

    private static final int MAX_MS = 60_000;
    private static final int SILENCE_MS = 5000;
    /**
     * Compared with a chunk's RMS in raw sample units, where full scale is 32767.
     */
    private static final double SILENCE_RMS_THRESHOLD = 500.0;

    private final Listener listener;
    private TargetDataLine line;
    private Thread captureThread;

    private volatile boolean running = false;

    private long startMs;
    private volatile long lastSoundMs;
    private volatile double lastRms;

    private final List<byte[]> chunkList = new ArrayList<>();
    private final ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream(131072);

    public VoiceRecorder(Listener listener){ this.listener = listener; }

    public boolean isRecording(){ return running; }

    public int sampleRate(){ return SAMPLE_RATE; }

    public double getLastRms(){ return lastRms; }

    public void start(){
        if (running) return;
        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
            if (!AudioSystem.isLineSupported(info)) { fail("[Voice] 系统不支持所需音频格式"); return; }
            line = (TargetDataLine) AudioSystem.getLine(info);
            // 5 chunks = 6400 bytes, about 200 ms of audio held by the line.
            int bufBytes = READ_CHUNK_BYTES * 5; // 更大的底层缓冲
            line.open(FORMAT, bufBytes);
            line.start();
            // running is set before the thread starts, because captureLoop exits as soon as it
            // reads false.
            running = true;
            startMs = System.currentTimeMillis();
            lastSoundMs = startMs;
            lastRms = 0;
            synchronized(this) { chunkList.clear(); streamBuffer.reset(); }
            captureThread = new Thread(this::captureLoop, "Mamizou-VoiceCapture");
            captureThread.setDaemon(true);
            captureThread.start();
        } catch (Exception e){ fail("[Voice] 打开麦克风失败: " + e.getMessage()); }
    }

    public void tick(){
        if (!running) return;
        long now = System.currentTimeMillis();
        // Both limits are checked only here, so their precision depends on how often tick runs;
        // the listener is called after recording has already stopped.
        if (now - startMs >= MAX_MS) { stopInternal(); if (listener!=null) listener.onMaxDuration(); return; }
        if (now - lastSoundMs >= SILENCE_MS) { stopInternal(); if (listener!=null) listener.onSilenceTimeout(); }
    }

    public void stop(){ if (!running) return; stopInternal(); }

    /** 取出凑够的帧(样本数), 不足返回null */
    public synchronized byte[] drainFrame(int targetSamples){
        // Example: 320 samples needs 640 bytes; with 1000 bytes buffered it returns the first 640
        // and keeps the last 360 for the next call.
        int targetBytes = targetSamples * BYTES_PER_SAMPLE;
        if (streamBuffer.size() < targetBytes) return null;
        byte[] all = streamBuffer.toByteArray();
        byte[] frame = new byte[targetBytes];
        System.arraycopy(all,0,frame,0,targetBytes);
        byte[] rest = new byte[all.length - targetBytes];
        System.arraycopy(all,targetBytes,rest,0,rest.length);
        streamBuffer.reset();
        try { streamBuffer.write(rest); } catch (Exception ignored){}
        return frame;
    }

    /** 取出全部剩余数据 */
    public synchronized byte[] drainAll(){
        byte[] all = streamBuffer.toByteArray();
        streamBuffer.reset();
        return all;
    }

    public synchronized byte[] buildAllPcm(){
        int total = 0; for (byte[] c : chunkList) total += c.length; byte[] out = new byte[total];
        int off = 0; for (byte[] c: chunkList){ System.arraycopy(c,0,out,off,c.length); off+=c.length; }
        return out;
    }

    private void captureLoop(){
        byte[] buf = new byte[READ_CHUNK_BYTES];
        while (running){
            // Stopping and closing the line in stopInternal ends a blocked read; an exception
            // leaves the loop.
            int read; try { read = line.read(buf,0,buf.length); } catch (Exception e){ break; }
            if (read<=0) continue;
            byte[] copy = new byte[read]; System.arraycopy(buf,0,copy,0,read);
            synchronized(this){ chunkList.add(copy); try { streamBuffer.write(copy);} catch(Exception ignored){} }
            updateRms(copy, read);
            // Any chunk above the threshold resets the silence timer that tick checks.
            if (lastRms > SILENCE_RMS_THRESHOLD) lastSoundMs = System.currentTimeMillis();
        }
    }

    private void updateRms(byte[] data, int len){
        long sumSq = 0; int samples = len / BYTES_PER_SAMPLE;
        for (int i=0;i<samples;i++){
            // Rebuilds each little-endian sample: the high byte keeps its sign and the low byte is
            // masked, so bytes 0x34, 0x12 give 0x1234 = 4660.
            int idx = i*BYTES_PER_SAMPLE; int sample = (short)((data[idx+1]<<8) | (data[idx] & 0xFF)); sumSq += (long)sample*sample; }
        // Takes the square root of the mean squared sample; an empty chunk leaves the previous
        // value.
        if (samples>0) lastRms = Math.sqrt((double)sumSq / samples);
    }

    private void stopInternal(){
        running = false;
        try { if (line!=null){ line.stop(); line.close(); } } catch (Exception ignored){}
        line=null;
        // Waits at most 200 ms for the capture thread to finish.
        if (captureThread!=null){ try { captureThread.join(200);} catch (InterruptedException ignored){} captureThread=null; }
    }

    private void fail(String msg){
        running=false; line=null;
        // The message is posted to the client thread and shown in the action bar; it is skipped
        // when there is no player.
        try { var mc= Minecraft.getInstance(); if(mc.player!=null){ mc.execute(()-> mc.player.displayClientMessage(Component.literal(msg), true)); } } catch (Exception ignored){}
    }
}
