import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Flies one enemy sprite along a path block of spriteData: [segments, 0, startX, startY, then per
 * segment: frames, x, y], in screen pixels.
 */
public class Unit {
    public Sprite sprite;
    public short[] spriteData;
    private boolean free = true;
    private int offset;
    private int x;
    private int y;
    private int segment;
    private int step;

    public boolean isFree() {
        return this.free;
    }

    /**
     * x and y shift the path; segment and step are where on it the flight starts, and mirror is
     * kept in the sprite's mirrored flag.
     */
    public void spawn(int x, int y, Sprite sprite, short[] spriteData, int offset, int segment, int step, int mirror) {
        this.x = x;
        this.y = y;
        this.sprite = sprite;
        this.spriteData = spriteData;
        this.offset = offset;
        this.segment = segment;
        this.step = step;
        sprite.mirrored = mirror != 0;
        this.free = false;
        this.place();
    }

    /**
     * One frame of flight. After the last frame of the last segment the unit is free again.
     */
    public void update() {
        ++this.step;
        this.place();
        if (this.step >= this.spriteData[this.offset + 4 + this.segment * 3]) {
            this.step = 0;
            if (++this.segment >= this.spriteData[this.offset]) {
                this.free = true;
            }
        }
    }

    // The sprite moves in a straight line from the previous waypoint (the start point for segment
    // 0) to the segment's own.
    private void place() {
        int i = this.offset + 4 + this.segment * 3;
        int fromX = this.spriteData[i - 2];
        int fromY = this.spriteData[i - 1];
        int frames = this.spriteData[i];
        int px = fromX + (this.spriteData[i + 1] - fromX) * this.step / frames;
        int py = fromY + (this.spriteData[i + 2] - fromY) * this.step / frames;
        this.sprite.setPosition(px + this.x << 8, py + this.y << 8);
    }

    public void release() {
        this.free = true;
    }

    public void writeState(DataOutputStream out) throws IOException {
        out.writeByte(this.free ? -1 : this.sprite.index);
        out.writeByte(this.offset);
        out.writeByte(this.segment);
        out.writeByte(this.step);
        out.writeShort(this.x);
        out.writeShort(this.y);
    }

    public void readState(DataInputStream in, Sprite[] sprites) throws IOException {
        int index = in.readByte();
        this.free = index < 0;
        this.sprite = this.free ? null : sprites[index];
        this.offset = in.readUnsignedByte();
        this.segment = in.readUnsignedByte();
        this.step = in.readUnsignedByte();
        this.x = in.readShort();
        this.y = in.readShort();
    }
}
