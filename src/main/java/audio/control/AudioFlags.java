/*
 * Holds one process-wide flag, which AudioController sets true at load.
 */
package audio.control;

public class AudioFlags {
    public static boolean enabled = true;

    public AudioFlags() {
    }
}
