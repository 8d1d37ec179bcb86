/*
 * Runs the life cycle of a game session built from an array of components, and saves and restores
 * it as one binary record. begin moves the state to 1. startSession needs state 1, attaches every
 * component, calls the subclass's init and moves to state 2. end returns to state 1 after release
 * and after stopping the components. save writes a header, a record for each component whose flag
 * bit 1 is set, a 255 terminator and then the subclass's writeState data, and load reads that
 * layout back in the same order, so getSaveSize and the subclass's getStateSize have to match what
 * is written.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Extends Random so that subclasses draw their random numbers from the session itself through
 * nextBelow.
 */
public abstract class GameSession extends Random {
    public static final int[] SIN_TABLE = new int[]{0, 25, 50, 74, 98, 121, 142, 162, 181, 198, 213, 226, 237, 245, 251, 255, 256, 255, 251, 245, 237, 226, 213, 198, 181, 162, 142, 121, 98, 74, 50, 25, 0, -25, -50, -74, -98, -121, -142, -162, -181, -198, -213, -226, -237, -245, -251, -255, -256, -255, -251, -245, -237, -226, -213, -198, -181, -162, -142, -121, -98, -74, -50, -25};
    public int startX;
    public int startY;
    /**
     * Holds the state that the latest setState call replaced; setLevel decides whether to reattach
     * from it, and save stores it.
     */
    public int prevState;
    public int level;
    public int difficulty;
    public int state;
    public startup engine;
    /**
     * Returned by getComponents; every assignment shown sets it to null, on start, end, setLevel
     * and, in a subclass, when the lives run out.
     */
    protected Component[] activeComponents;
    protected Component[] components;

    public int nextBelow(int upperBound) { // random value from 0 to upperBound inclusive
        // Multiplies a non-negative 31-bit value by upperBound+1 and keeps the top bits. Example
        // for upperBound 32: a value near 2^31-1 times 33, shifted right by 31, gives 32, and 0
        // gives 0.
        upperBound++;
        return (int) ((long) Math.abs(nextInt()) * upperBound >>> 31);
    }

    protected void setState(int newState) {
        // State changes go through here so that prevState keeps the state being replaced.
        this.prevState = this.state;
        this.state = newState;
    }

    public boolean begin() {
        this.setState(1);
        return true;
    }

    public void reset() {
        this.setState(0);
    }

    public boolean startSession(int x, int y, int difficulty, Component[] components, startup engine, String name) { // start a new session
        // Only a session in state 1, as set by begin or end, can start. On failure the state stays
        // unchanged, but the fields assigned before attachComponents or init failed keep their new
        // values.
        if (this.state != 1) {
            return false;
        } else if (components == null) {
            return false;
        } else {
            this.startX = x;
            this.startY = y;
            this.difficulty = difficulty;
            this.engine = engine;
            this.components = components;
            this.activeComponents = null;
            // Components are attached before init, and init is called only when every attach
            // succeeded.
            if (!this.attachComponents()) {
                return false;
            } else if (!this.init()) {
                return false;
            } else {
                this.setState(2);
                return true;
            }
        }
    }

    public void end() { // abort the current session
        this.setState(1);
        // release runs after the state drops to 1 and before the components stop; activeComponents
        // is cleared last.
        this.release();
        if (this.components != null) {
            this.stopComponents();
        }

        this.activeComponents = null;
    }

    public void resume() {
        // State 5 only returns to 2. State 3 also restarts every component with start. Other
        // states are left as they are.
        if (this.state == 5) {
            this.setState(2);
        } else if (this.state == 3) {
            this.setState(2);
            this.startComponents();
        }
    }

    public int getState() {
        return this.state;
    }

    public boolean setLevel(int level) {
        // Accepted only in states 2 and 4. The state and level are set before the null check, so a
        // false result caused by missing components still leaves the session in state 2 at the new
        // level.
        if (this.state != 4 && this.state != 2) {
            return false;
        } else {
            this.activeComponents = null;
            this.setState(2);
            this.level = level;
            if (this.components == null) {
                return false;
            } else {
                // prevState now holds the state from before this call, so components are
                // reattached only when leaving state 4.
                if (this.prevState == 4) {
                    this.attachComponents();
                }

                return true;
            }
        }
    }

    public void save(DataOutputStream out) throws IOException {
        // Only a session in state 2 can be saved. The header is 11 bytes: two ints followed by
        // three single bytes.
        if (this.state != 2) {
            throw new IOException();
        } else {
            out.writeInt(this.startX);
            out.writeInt(this.startY);
            out.writeByte(this.difficulty);
            out.writeByte(this.prevState);
            out.writeByte(this.level);

            for (int i = 0; i < this.components.length; ++i) {
                Component c = this.components[i];
                // Only components with flag bit 1 are stored. Each record starts with its type id,
                // flags and a 16-bit length, so load can skip components it does not know.
                if ((c.getFlags() & 1) != 0) {
                    out.writeByte(c.typeId);
                    out.writeByte(c.getFlags());
                    out.writeShort(c.getSaveSize());
                    c.save(out);
                }
            }

            // 255 ends the component list; in load, readByte returns it as -1.
            out.writeByte(255);
            this.writeState(out);
        }
    }

    public void load(DataInputStream in, Component[] components, startup engine) throws IOException {
        if (in == null) {
            throw new IOException();
        } else if (this.state != 1) {
            throw new IOException();
        } else {
            int x = in.readInt();
            int y = in.readInt();
            int difficulty = in.readByte();
            int prevState = in.readByte();
            int level = in.readByte();
            // startSession runs init, which has to create the subclass's objects before readState
            // fills them; the name is passed as null.
            if (!this.startSession(x, y, difficulty, components, engine, null)) {
                throw new IOException("I can't initialize new game session");
            } else if (!this.setLevel(level)) {
                this.end();
                throw new IOException();
            } else {
                this.prevState = prevState;

                while (true) {
                    int typeId = in.readByte();
                    if (typeId == -1) {
                        try {
                            this.readState(in);
                            return;
                        } catch (IOException e) {
                            this.end();
                            e.printStackTrace();
                            throw new IOException();
                        }
                    }

                    int flags = in.readByte();
                    int size = in.readShort();
                    Component c = this.findComponent(typeId);
                    if (c == null) {
                        // A missing component whose flags have bit 2 set makes the load fail and
                        // ends the session; otherwise its size bytes are skipped.
                        if ((flags & 2) != 0) {
                            this.end();
                            throw new IOException();
                        }

                        in.readFully(new byte[size]);
                    } else {
                        // A known component reads its own data; the stored size is not checked
                        // against what it consumes.
                        c.load(in);
                    }
                }
            }
        }
    }

    public int getSaveSize() {
        // Mirrors save: 9 + 1 + 1 = 11 header bytes, 4 record-header bytes plus the save size for
        // each stored component, and one terminator byte. Example: two stored components of 6 and
        // 10 bytes give 11 + 10 + 14 + 1 = 36, plus getStateSize.
        int size = 9;
        ++size;
        ++size;
        if (this.components != null) {
            for (int i = 0; i < this.components.length; ++i) {
                if ((this.components[i].getFlags() & 1) != 0) {
                    size += 4;
                    size += this.components[i].getSaveSize();
                }
            }

            ++size;
        } else {
            // Without a component array it adds 100 bytes in place of the component records and
            // the terminator.
            size += 100;
        }

        size += this.getStateSize();
        return size;
    }

    public Component[] getComponents() {
        return this.activeComponents;
    }

    protected Component findComponent(int typeId) {
        // Returns the first component with a matching type id, or null; components has to be
        // non-null.
        for (int i = 0; i < this.components.length; ++i) {
            if (this.components[i].typeId == typeId) {
                return this.components[i];
            }
        }

        return null;
    }

    protected boolean attachComponents() {
        // Stops at the first component whose attach fails, leaving the earlier ones attached.
        for (int i = 0; i < this.components.length; ++i) {
            if (!this.components[i].attach(this)) {
                return false;
            }
        }

        return true;
    }

    protected void startComponents() {
        for (int i = 0; i < this.components.length; ++i) {
            this.components[i].start();
        }

    }

    protected void stopComponents() {
        for (int i = 0; i < this.components.length; ++i) {
            this.components[i].stop();
        }

    }

    public abstract int getTypeId();

    public abstract int getStateSize();

    public abstract boolean init();

    public abstract void release();

    public abstract void writeState(DataOutputStream out) throws IOException;

    public abstract void readState(DataInputStream in) throws IOException;

}
