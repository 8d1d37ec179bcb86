/*
 * Holds one animated object: its position, the anchor offsets that turn the position into a
 * top-left corner, a hit box relative to that corner, and a frame counter. setAnimation sets the
 * frames and anchor and recomputes the corner. advanceFrame steps the animation and reports when a
 * cycle ends. collidesWith compares hit boxes, and readState and writeState store 16 bytes of
 * runtime state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Sprite {
    protected int animType;
    protected int width;
    protected int height;
    protected int posX;
    protected int posY;
    protected int frameCount;
    protected int frameDelay;
    protected int offsetX;
    protected int offsetY;
    protected boolean reversing;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public boolean alive;
    /**
     * left and top stay in step with posX and posY only through setPosition.
     */
    public int left;
    public int top;
    public int frame;
    public int tick;
    public int type;
    public int health;
    public boolean mirrored;
    protected int index;
    protected int prevState;
    protected boolean paused;
    protected int delay;

    public Sprite(int index) {
        this.alive = false;
        this.index = index;
        this.prevState = -1;
        this.paused = false;
    }

    public void setBox(int x, int y, int w, int h) {
        this.boxX = x;
        this.boxY = y;
        this.boxWidth = w;
        this.boxHeight = h;
    }

    public void setAnimation(int animType, int align, int width, int height, int frameCount, int currentFrame, int frameDelay) {
        this.animType = animType;
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
        this.frameDelay = frameDelay;
        this.tick = 0;
        this.frame = currentFrame;
        this.reversing = false;
        // The low nibble anchors x: 0 centres, 1 puts the position at the left edge and 2 at the
        // right edge; any other value keeps the previous offset. Example: width 8192 with 0 gives
        // offsetX -4096.
        switch (align & 15) {
            case 0:
                this.offsetX = 0 - (this.width >> 1);
                break;
            case 1:
                this.offsetX = 0;
                break;
            case 2:
                this.offsetX = 0 - this.width;
        }

        // The high nibble does the same for y with the values 0, 16 and 32.
        switch (align & 240) {
            case 0:
                this.offsetY = 0 - (this.height >> 1);
                break;
            case 16:
                this.offsetY = 0;
                break;
            case 32:
                this.offsetY = 0 - this.height;
        }

        // Re-applies the current position so that left and top match the new offsets.
        this.setPosition(this.posX, this.posY);
    }

    public boolean collidesWith(Sprite other) {
        int ax = this.left + this.boxX;
        int ay = this.top + this.boxY;
        int aw = this.boxWidth;
        int ah = this.boxHeight;
        int bx = other.left + other.boxX;
        int by = other.top + other.boxY;
        int bw = other.boxWidth;
        int bh = other.boxHeight;
        // Edges are inclusive, so boxes that only touch count as a collision.
        return ax + aw >= bx && ay + ah >= by && bx + bw >= ax && by + bh >= ay;
    }

    public boolean advanceFrame() {
        // Returns true only when a cycle ends. Frames advance once every frameDelay calls; with a
        // delay of 1, every call advances.
        ++this.tick;
        if (this.tick < this.frameDelay) {
            return false;
        } else {
            this.tick = 0;
            switch (this.animType) {
                // Mode 0 loops: with 3 frames the frame goes to 1, then 2, then wraps to 0 and
                // returns true.
                case 0:
                    ++this.frame;
                    if (this.frame >= this.frameCount) {
                        this.frame = 0;
                        return true;
                    }

                    return false;
                // Mode 1 holds the last frame and returns true again on every later step.
                case 1:
                    ++this.frame;
                    if (this.frame >= this.frameCount) {
                        this.frame = this.frameCount - 1;
                        return true;
                    }

                    return false;
                case 2:
                    // Mode 2 runs up and back down, returning true at the last frame and again on
                    // reaching frame 0.
                    if (this.reversing) {
                        --this.frame;
                        if (this.frame == 0) {
                            this.reversing = false;
                            return true;
                        }

                        return false;
                    }

                    ++this.frame;
                    if (this.frame == this.frameCount - 1) {
                        this.reversing = true;
                        return true;
                    }

                    return false;
                default:
                    return false;
            }
        }
    }

    public void readState(DataInputStream in) throws IOException {
        // Mirrors the order of writeState. setPosition uses the offsets already in place, so the
        // caller sets the type first. frame, tick and health read back as 0 to 255, and delay as 0
        // to 65535.
        this.alive = in.readBoolean();
        this.mirrored = in.readBoolean();
        this.setPosition(in.readInt(), in.readInt());
        this.frame = in.readUnsignedByte();
        this.tick = in.readUnsignedByte();
        this.health = in.readUnsignedByte();
        this.delay = in.readUnsignedShort();
        this.reversing = in.readBoolean();
    }

    public void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(this.alive);
        out.writeBoolean(this.mirrored);
        out.writeInt(this.posX);
        out.writeInt(this.posY);
        out.writeByte(this.frame);
        out.writeByte(this.tick);
        out.writeByte(this.health);
        out.writeShort(this.delay);
        out.writeBoolean(this.reversing);
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.left = this.posX + this.offsetX;
        this.top = this.posY + this.offsetY;
    }
}
