/*
 * Plays a short DTMF tone for a dialpad key, using one shared ToneGenerator that is replaced on
 * every press. The method is synchronized, so two presses cannot interleave the release of one
 * generator with the creation of the next.
 */
package pro.buildmanager.ucphone;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** DTMF-тоны на цифровых кнопках. */
public class Tones {
    private static ToneGenerator tg;
    public static synchronized void play(Context ctx, String key) {
        try {
            // The previous generator is released first so that generators do not build up; its own
            // failures are ignored.
            if (tg != null) { try { tg.release(); } catch (Throwable ignored) {} tg = null; }
            // Volume 80 on ToneGenerator's 0–100 scale. The generator is created before the key is
            // checked, so an unknown key still replaces it but plays nothing.
            tg = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            int tone;
            // A null key throws inside this switch; the outer catch swallows it, so the press
            // stays silent.
            switch (key) {
                case "0": tone = ToneGenerator.TONE_DTMF_0; break;
                case "1": tone = ToneGenerator.TONE_DTMF_1; break;
                case "2": tone = ToneGenerator.TONE_DTMF_2; break;
                case "3": tone = ToneGenerator.TONE_DTMF_3; break;
                case "4": tone = ToneGenerator.TONE_DTMF_4; break;
                case "5": tone = ToneGenerator.TONE_DTMF_5; break;
                case "6": tone = ToneGenerator.TONE_DTMF_6; break;
                case "7": tone = ToneGenerator.TONE_DTMF_7; break;
                case "8": tone = ToneGenerator.TONE_DTMF_8; break;
                case "9": tone = ToneGenerator.TONE_DTMF_9; break;
                // The star key maps to TONE_DTMF_S and the pound key maps to TONE_DTMF_P.
                case "*": tone = ToneGenerator.TONE_DTMF_S; break;
                case "#": tone = ToneGenerator.TONE_DTMF_P; break;
                default:  return;
            }
            // Plays for 150 ms. startTone returns at once, and the tone may be cut short if the
            // next press releases this generator.
            tg.startTone(tone, 150);
        } catch (Throwable ignored) {}
    }
}
