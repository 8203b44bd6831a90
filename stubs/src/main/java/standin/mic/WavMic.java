// Stand-in / local replacement of a microphone: a javax.sound.sampled Mixer whose TargetDataLine
// (PCM_SIGNED 16000 Hz, 16-bit, mono, little-endian) plays the WAV named by the system property
// standin.mic.wav in real time, then silence. Without that file the line is not supported.
package standin.mic;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public final class WavMic implements Mixer {
    public static final String PROPERTY = "standin.mic.wav";
    static final Mixer.Info INFO = new Mixer.Info("Stand-in WAV microphone", "standin", "Plays the WAV named by -Dstandin.mic.wav", "1.0") {};
    static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000, 16, 1, 2, 16000, false);
    private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);

    /** The WAV file to play, or null when the property is unset or the file is missing. */
    static File wavFile() {
        String p = System.getProperty(PROPERTY);
        if (p == null || p.isBlank()) return null;
        File f = new File(p);
        return f.isFile() ? f : null;
    }

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
    @Override public Line.Info[] getTargetLineInfo() { return wavFile() == null ? new Line.Info[0] : new Line.Info[] {LINE_INFO}; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return isLineSupported(info) ? new Line.Info[] {LINE_INFO} : new Line.Info[0]; }
    @Override public boolean isLineSupported(Line.Info info) { return wavFile() != null && info.matches(LINE_INFO); }
    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) throw new IllegalArgumentException("line not supported: " + info);
        return new WavLine();
    }

    @Override public Line[] getSourceLines() { return new Line[0]; }
    /**
     * Open lines are not tracked, so no target line is ever listed here, while the Mixer contract
     * lists the lines currently open on the mixer.
     */
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
    @Override public void unsynchronize(Line[] lines) {}
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    /**
     * The mixer keeps no open state: open and close do nothing and isOpen stays true even after
     * close, unlike the Line contract, where close releases the line and isOpen then returns
     * false.
     */
    @Override public void open() {}
    @Override public void close() {}
    @Override public boolean isOpen() { return true; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    @Override public void addLineListener(LineListener listener) {}
    @Override public void removeLineListener(LineListener listener) {}

    /** The line: the WAV's PCM, delivered no faster than real time, then silence. */
    static final class WavLine implements TargetDataLine {
        private static final int BYTES_PER_SECOND = 32000;
        private final Object lock = new Object();
        private byte[] pcm;
        private int bufferSize;
        private boolean open, running;
        private long position;     // bytes delivered so far
        private long startNanos;   // when position 0 was due

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!format.matches(FORMAT)) throw new LineUnavailableException("only " + FORMAT + " is offered");
            File f = wavFile();
            if (f == null) throw new LineUnavailableException("no WAV at -D" + PROPERTY);
            try (AudioInputStream in = AudioSystem.getAudioInputStream(f)) {
                AudioInputStream src = in;
                if (!in.getFormat().matches(FORMAT)) {
                    if (!AudioSystem.isConversionSupported(FORMAT, in.getFormat()))
                        throw new LineUnavailableException(f + " is " + in.getFormat() + ", not " + FORMAT + " (convert it with sox)");
                    src = AudioSystem.getAudioInputStream(FORMAT, in);
                }
                byte[] data = src.readAllBytes();
                synchronized (lock) {
                    pcm = data;
                    this.bufferSize = bufferSize > 0 ? bufferSize : BYTES_PER_SECOND / 2;
                    position = 0;
                    open = true;
                }
            } catch (LineUnavailableException e) {
                throw e;
            } catch (Exception e) {
                throw new LineUnavailableException("cannot read " + f + ": " + e);
            }
        }

        @Override public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
        @Override public void open() throws LineUnavailableException { open(FORMAT); }

        @Override
        public int read(byte[] b, int off, int len) {
            // An odd len is cut down to whole 2-byte frames, e.g. 1025 to 1024, where the
            // TargetDataLine contract throws IllegalArgumentException for a length that is not a
            // whole number of frames.
            len -= len % 2;
            synchronized (lock) {
                if (!open) return 0;
                long end = position + len;
                // Block until the audio up to end is due, or the line stops or closes.
                while (open && running) {
                    long due = (System.nanoTime() - startNanos) * BYTES_PER_SECOND / 1_000_000_000L;
                    if (due >= end) break;
                    long waitMs = Math.max(1, (end - due) * 1000 / BYTES_PER_SECOND);
                    try {
                        lock.wait(waitMs);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                int n = (int) Math.min(len, Math.max(0, dueBytes() - position));
                n -= n % 2;
                for (int i = 0; i < n; i++) {
                    long p = position + i;
                    b[off + i] = p < pcm.length ? pcm[(int) p] : 0;
                }
                position += n;
                return n;
            }
        }

        /** Bytes due by now (all of them when running; what was delivered when stopped). */
        private long dueBytes() {
            if (!running) return position;
            return (System.nanoTime() - startNanos) * BYTES_PER_SECOND / 1_000_000_000L;
        }

        @Override
        public void start() {
            synchronized (lock) {
                if (!open || running) return;
                startNanos = System.nanoTime() - position * 1_000_000_000L / BYTES_PER_SECOND;
                running = true;
            }
        }

        @Override public void stop() { synchronized (lock) { running = false; lock.notifyAll(); } }
        @Override public void close() { synchronized (lock) { running = false; open = false; lock.notifyAll(); } }
        @Override public boolean isOpen() { synchronized (lock) { return open; } }
        @Override public boolean isRunning() { synchronized (lock) { return running; } }
        @Override public boolean isActive() { return isRunning(); }
        @Override public void drain() {}
        /**
         * flush discards nothing here: bytes already due but not yet read stay available to the
         * next read, while the TargetDataLine contract drops queued data on flush.
         */
        @Override public void flush() {}
        @Override public AudioFormat getFormat() { return FORMAT; }
        @Override public int getBufferSize() { synchronized (lock) { return bufferSize; } }
        @Override public int available() { synchronized (lock) { return (int) Math.min(bufferSize, Math.max(0, dueBytes() - position)); } }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getLongFramePosition() { synchronized (lock) { return position / 2; } }
        @Override public long getMicrosecondPosition() { return getLongFramePosition() * 1_000_000L / 16000; }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return LINE_INFO; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are ignored, so no OPEN, CLOSE, START or STOP events are ever sent, unlike the
         * Line contract, under which a line informs its registered listeners of these changes.
         */
        @Override public void addLineListener(LineListener listener) {}
        @Override public void removeLineListener(LineListener listener) {}
    }
}
