import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of /res/sound.bin: a type byte, an unsigned short length and that many sound bytes.
 */
public class Melody {
    public int type;
    public Object clip;
    public int priority;
    public int delay;
    private byte[] data;

    public Melody(int index, DataInputStream in) throws IOException {
        this.type = in.readUnsignedByte();
        this.data = new byte[in.readUnsignedShort()];
        in.readFully(this.data);
    }

    public byte[] getData() {
        return this.data;
    }

    /**
     * Once the clip holds the sound bytes, the melody's own copy is dropped.
     */
    public void prepare() {
        this.data = null;
    }
}
