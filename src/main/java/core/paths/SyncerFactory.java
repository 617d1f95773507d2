package core.paths;

import app.sync.worker.FrameSyncer;
import app.sync.worker.LongRunCoder;
import app.sync.worker.MediumRunCoder;
import app.sync.worker.ShortRunCoder;
import app.sync.worker.ToneEncoder;

import java.util.LinkedList;

/**
 * Picks the FrameSyncer for a sample rate and modulation mode: mode 3 always decodes short runs;
 * mode 0 decodes long runs at 44100 Hz, medium runs at 22050 Hz and short runs at 11025 Hz. Any
 * other combination has no decoder and gives null.
 */
public class SyncerFactory {
    public static FrameSyncer createSyncer(int sampleRate, int mode, LinkedList queue, ToneEncoder encoder) {
        if (mode == 3) {
            return new ShortRunCoder(queue, encoder);
        }
        if (mode == 0) {
            switch (sampleRate) {
                case 44100: return new LongRunCoder(queue, encoder);
                case 22050: return new MediumRunCoder(queue, encoder);
                case 11025: return new ShortRunCoder(queue, encoder);
            }
        }
        return null;
    }
}
