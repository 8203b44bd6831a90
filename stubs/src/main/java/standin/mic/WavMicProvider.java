// Stand-in / local replacement of a microphone: the MixerProvider (registered in
// META-INF/services) that offers the WAV-playing mixer of WavMic.
package standin.mic;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class WavMicProvider extends MixerProvider {
    private static final WavMic MIXER = new WavMic();

    @Override
    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {WavMic.INFO}; }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(WavMic.INFO)) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
}
