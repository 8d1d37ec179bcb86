import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A part of a game session. Flag bit 1 makes GameSession.save write a record for it, and bit 2
 * makes a save holding that record unloadable without it.
 */
public abstract class Component {
    public int typeId;

    public abstract int getFlags();

    public abstract int getSaveSize();

    public abstract void save(DataOutputStream out) throws IOException;

    public abstract void load(DataInputStream in) throws IOException;

    public abstract boolean attach(GameSession session);

    public abstract void start();

    public abstract void stop();

    public abstract void setFlag(int flag, boolean value);

    public abstract void update(GameSession session, InputState2 input);
}
