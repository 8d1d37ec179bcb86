/**
 * Carries the key bits that InputState.update copies in each frame.
 */
public class InputState2 {
    public int flags;
}
