/*
 * Runs a session in which the player moves a sprite with input bits and fires at up to eight
 * unit-driven sprites, losing lives along the way. Each update call runs components[0], reads the
 * input bits, moves the units, then the player, then the sprites, may spawn a new sprite and
 * counts down the cooldown. A type 8 sprite can turn into type 9 and start a 50-frame cooldown. If
 * the cooldown runs out, the player switches to type 6, falls to a floor, plays type 7 and loses
 * the life, while firing into the type 9 sprite cancels the countdown. setSpriteType takes each
 * type's animation and hit box from FRAME_DATA, and writeState and readState store the whole world
 * after the base class header.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HelicopterSession extends GameSession {
    /**
     * Set to 5 by init; updatePlayer picks its step size by whether this is zero.
     */
    private int fuel;
    public int livesLeft;
    private int ceiling;
    public int frameCounter;
    /**
     * Frames to wait between spawns. startSession overrides it by difficulty, and this initial
     * value remains only for other difficulty values.
     */
    private int spawnInterval = 20;
    private int lastSpawnTick;
    private int score;
    public boolean firing;
    /**
     * Frames left before a type 9 sprite drops the player; zero means no countdown is running.
     */
    public int cooldown;
    public Sprite player;
    public Sprite[] sprites;
    private Unit[] units;
    public InputState2 input;
    /**
     * World size in fixed point: startSession stores the given size shifted left by 8. Positions
     * and FRAME_DATA sizes are compared against it in the same units.
     */
    private int worldWidth;
    private int worldHeight;
    /**
     * Passed unchanged to every unit; spawnUnit picks a starting offset in steps of 16 across its
     * 128 entries.
     */
    private static final short[] SPRITE_DATA = new short[]{3, 0, -10, 40, 40, 120, 40, 30, 10, 60, 20, 148, 80, 0, 0, 0, 3, 0, -10, 50, 40, 120, 30, 30, 40, 30, 15, 110, -10, 0, 0, 0, 3, 0, 138, 70, 30, 40, 60, 20, 20, 40, 15, -10, -10, 0, 0, 0, 4, 0, -10, 80, 40, 120, 50, 25, 80, 40, 20, 110, 20, 15, 50, -10, 4, 0, -10, 80, 30, 30, 60, 20, 10, 40, 25, 100, 70, 15, 138, 30, 3, 0, 30, -10, 30, 30, 20, 30, 60, 40, 20, -10, 60, 0, 0, 0, 4, 0, 120, -10, 40, 120, 20, 30, 80, 20, 20, 40, 20, 15, 10, -10, 3, 0, 138, 90, 40, 90, 60, 20, 90, 50, 30, 138, 30, 0, 0, 0};
    /**
     * Nine ints per sprite type, 12 types in all, read in order by setSpriteType: width, height,
     * box top offset (negative centres the box), box width, box height, frame count, frame delay,
     * alignment and animation mode.
     */
    private static final int[] FRAME_DATA = new int[]{7168, 15360, 512, 768, 768, 3, 1, 0, 0, 7168, 15360, 512, 768, 768, 3, 1, 0, 0, 7168, 15360, 512, 768, 768, 3, 1, 0, 0, 7168, 15360, 512, 768, 768, 3, 1, 0, 0, 7168, 15360, 512, 768, 768, 3, 1, 0, 0, 7168, 15360, 512, 768, 768, 3, 1, 0, 0, 7168, 15360, 512, 768, 768, 3, 1, 0, 1, 114688, 8192, -1, 7168, 7168, 20, 1, 0, 1, 8192, 8192, -1, 4096, 4096, 4, 1, 0, 0, 8192, 8192, -1, 4096, 4096, 4, 1, 0, 0, 8192, 8192, -1, 4096, 4096, 4, 1, 0, 0, 9216, 9216, -1, 8192, 8192, 8, 1, 0, 0};

    private void setSpriteType(Sprite sprite, int type) {
        sprite.type = type;
        // Also restarts the animation at frame 0 and, through setAnimation, recomputes left and
        // top for the current position. Example for type 8: width 8192 and box width 4096 give box
        // x (8192-4096)>>1 = 2048, and the -1 offset centres the box vertically at 2048 as well.
        int i = type * 9;
        int width = FRAME_DATA[i++];
        int height = FRAME_DATA[i++];
        int boxOffsetY = FRAME_DATA[i++];
        int boxWidth = FRAME_DATA[i++];
        int boxHeight = FRAME_DATA[i++];
        int count = FRAME_DATA[i++];
        int delay = FRAME_DATA[i++];
        int align = FRAME_DATA[i++];
        sprite.setAnimation(FRAME_DATA[i++], align, width, height, count, 0, delay);
        sprite.setBox(width - boxWidth >> 1, boxOffsetY < 0 ? height - boxHeight >> 1 : boxOffsetY, boxWidth, boxHeight);
    }

    private void deactivateUnit(int spriteIndex) {
        // Releases the first busy unit that drives the sprite with this index; sprites are created
        // with indices equal to their array slots.
        for (int i = 0; i < 8; ++i) {
            if (!this.units[i].isFree() && this.units[i].sprite.index == spriteIndex) {
                this.units[i].release();
                break;
            }
        }

    }

    private void updateSprites() {
        for (int i = 0; i < 8; ++i) {
            Sprite sprite = this.sprites[i];
            if (sprite.alive) {
                switch (sprite.type) {
                    // Type 8: each completed animation cycle has a 1 in 33 chance (nextBelow(32)
                    // gives 0 to 32) of turning into type 9 and starting a 50-frame cooldown, but
                    // only while no cooldown is running, so at most one countdown is active.
                    case 8:
                        if (sprite.advanceFrame() && this.nextBelow(32) == 16 && this.cooldown == 0) {
                            this.setSpriteType(sprite, 9);
                            this.cooldown = 50;
                            this.engine.requestSound(3);
                        }
                        break;
                    case 9:
                        // Type 9 waits for the cooldown to end and requests sound 3 at cycle ends
                        // on even frames. Once the cooldown is zero, it goes back to type 8 at its
                        // next cycle end.
                        if (sprite.advanceFrame()) {
                            if (this.cooldown != 0) {
                                if ((this.frameCounter & 1) == 0) {
                                    this.engine.requestSound(3);
                                }
                            } else {
                                this.setSpriteType(sprite, 8);
                            }
                        }
                        break;
                    case 10:
                        // Types 10 and 11 use continue to skip the health countdown and the hit
                        // test. Type 10 releases its unit when its cycle ends and becomes type 11,
                        // whose cycle end frees the sprite slot.
                        if (sprite.advanceFrame()) {
                            this.deactivateUnit(sprite.index);
                            this.setSpriteType(sprite, 11);
                            this.engine.requestSound(5);
                            this.components[0].setFlag(10, false);
                        }
                        continue;
                    case 11:
                        if (sprite.advanceFrame()) {
                            sprite.alive = false;
                        }
                        continue;
                    default:
                        break;
                }

                // delay counts down once per frame. Starting from 20 it passes below zero after 21
                // frames, when health drops by one and the count restarts.
                --sprite.delay;
                if (sprite.delay < 0) {
                    sprite.delay = 20;
                    if (sprite.health > 0) {
                        --sprite.health;
                    }
                }

                // A hit needs overlapping boxes and the fire bit in the same frame. Hitting a type
                // 9 sprite also zeroes the cooldown, so update never reaches the point where the
                // player falls.
                if (sprite.collidesWith(this.player) && this.firing) {
                    if (sprite.type == 9) {
                        this.cooldown = 0;
                    }

                    this.setSpriteType(sprite, 10);
                    this.engine.requestSound(4);
                }
            }
        }

    }

    private void updateUnits() {
        for (int i = 0; i < 8; ++i) {
            if (!this.units[i].isFree()) {
                int type = this.units[i].sprite.type;
                boolean updateRequired = true;
                // Case -1 falls through to default with updateRequired false, so units whose
                // sprite has type -1 are not updated.
                switch (type) {
                    case -1:
                        updateRequired = false;
                    default:
                        if (updateRequired) {
                            this.units[i].update();
                            // When the update leaves the unit free, its sprite is
                            // dropped, and a type 9 sprite's countdown is cancelled with it.
                            if (this.units[i].isFree()) {
                                if (this.units[i].sprite.type == 9) {
                                    this.cooldown = 0;
                                }

                                this.units[i].sprite.alive = false;
                            }
                        }
                }
            }
        }

    }

    public String getName() {
        return "HELICOPTERS";
    }

    /**
     * spawnUnit takes a free unit, while the other loops only process units in flight.
     */
    private Unit findFreeUnit() {
        for (int i = 0; i < 8; ++i) {
            if (this.units[i].isFree()) {
                return this.units[i];
            }
        }

        return null;
    }

    private Sprite findFreeSprite() {
        // Returns the first sprite slot that is not alive, or null when all eight are in use.
        for (int i = 0; i < 8; ++i) {
            if (!this.sprites[i].alive) {
                return this.sprites[i];
            }
        }

        return null;
    }

    public boolean init() { // initialize the game world
        // Replaces every array and the player on each call, so any earlier world state is
        // discarded.
        this.sprites = new Sprite[8];

        for (int i = 0; i < 8; ++i) {
            this.sprites[i] = new Sprite(i);
        }

        this.units = new Unit[8];

        for (int i = 0; i < 8; ++i) {
            this.units[i] = new Unit();
        }

        // The player is a separate sprite outside the array; it starts as type 0 at the centre of
        // the world.
        this.player = new Sprite(0);
        this.setSpriteType(this.player, 0);
        this.player.alive = true;
        int x = this.worldWidth >> 1;
        int y = this.worldHeight >> 1;
        this.player.setPosition(x, y);
        this.input = new InputState2();
        this.fuel = 5;
        return true;
    }

    private boolean updatePlayer(int key) { // update player sprite based on keys pressed
        // When a cycle finishes, moving types 1 to 5 return to type 0 if no key is held, and a
        // finished type 7 cycle reports the lost life by returning false.
        if (this.player.advanceFrame()) {
            switch (this.player.type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (key == 0) {
                        this.setSpriteType(this.player, 0);
                    }
                    break;
                case 6:
                default:
                    break;
                case 7:
                    return false;
            }
        }

        // Type 7 ignores input until its cycle ends.
        if (this.player.type == 7) {
            return true;
        } else if (this.player.type == 6) {
            int y = this.player.posY + 2048;
            if (y >= 26624) {
                y = 26624;
                this.setSpriteType(this.player, 7);
                this.engine.requestSound(2);
            }

            this.player.setPosition(this.player.posX, y);
            return true;
        } else if ((key & 16) != 0) {
            if (this.player.type != 5) {
                this.setSpriteType(this.player, 5);
                this.engine.requestSound(0);
            }

            if ((this.frameCounter & 1) == 0) {
                this.engine.requestSound(0);
                return true;
            } else {
                return true;
            }
        } else {
            // Bits 1 and 2 move left and right, and bits 4 and 8 move up and down, by 1024 per
            // frame; left and top come from the current alignment offsets.
            int left = this.player.left;
            int top = this.player.top;
            int x = this.player.posX;
            int y = this.player.posY;
            int w = this.player.width;
            int h = this.player.height;
            int dx;
            int dy;
            if (this.fuel == 0) {
                dx = 1024;
                dy = 1024;
            } else {
                dx = 1024;
                dy = 1024;
            }

            // the horizontal choice carries over when the vertical move is blocked
            int newType = 0;
            if ((key & 1) != 0) {
                // Past the left edge, x is set to half the width, which puts the left edge at 0
                // for the centred alignment of types 0 to 6, and newType stays 0. Example: left
                // 512 with dx 1024 gives -512 < 0, so x becomes w>>1.
                x = left - dx < 0 ? w >> 1 : x - dx;
                if (left - dx > 0) {
                    newType = 3;
                }
                if (this.player.type != newType) {
                    this.setSpriteType(this.player, newType);
                }
            } else if ((key & 2) != 0) {
                // If the sprite would reach worldWidth, x is set so that its right edge ends
                // exactly at worldWidth.
                x = left + w + dx >= this.worldWidth ? this.worldWidth - (w >> 1) : x + dx;
                if (left + w + dx < this.worldWidth) {
                    newType = 4;
                }
                if (this.player.type != newType) {
                    this.setSpriteType(this.player, newType);
                }
            }

            if ((key & 4) != 0) {
                y = top - dy < 0 ? h >> 1 : y - dy;
                if (top - dy > 0) {
                    newType = 1;
                }
                if (this.player.type != newType) {
                    this.setSpriteType(this.player, newType);
                }
            } else if ((key & 8) != 0) {
                y = top + h + dy >= this.worldHeight ? this.worldHeight - (h >> 1) : y + dy;
                if (top + h + dy < this.worldHeight) {
                    newType = 2;
                }
                if (this.player.type != newType) {
                    this.setSpriteType(this.player, newType);
                }
            }

            this.player.setPosition(x, y);
            return true;
        }
    }

    public boolean startSession(int w, int h, int difficulty, Component[] components, startup engine, String name) { // start a new session
        // The world size is set before calling super because the base startSession calls init,
        // which centres the player using these fields.
        this.worldWidth = w << 8;
        this.worldHeight = h << 8;
        if (!super.startSession(w, h, difficulty, components, engine, name)) {
            return false;
        } else {
            // Difficulty 0 to 2 sets the ceiling, spawn interval and lives; any other value keeps
            // the earlier values.
            switch (difficulty) {
                case 0:
                    this.ceiling = 120;
                    this.spawnInterval = 30;
                    this.livesLeft = 4;
                    break;
                case 1:
                    this.ceiling = 100;
                    this.spawnInterval = 20;
                    this.livesLeft = 3;
                    break;
                case 2:
                    this.ceiling = 80;
                    this.spawnInterval = 10;
                    this.livesLeft = 2;
            }

            this.lastSpawnTick = this.frameCounter = 0;
            this.cooldown = 0;
            this.firing = false;
            return true;
        }
    }

    public void resume() {
        super.resume();
        // After the base state change, the whole world is released and rebuilt by init, so every
        // resume resets positions, sprites and fuel, whatever the previous state was.
        this.release();
        this.init();
        this.lastSpawnTick = this.frameCounter = 0;
        this.cooldown = 0;
        this.firing = false;
    }

    public void release() {
        // Drops the references and requests a garbage collection; init has to run again before
        // update or writeState.
        this.sprites = null;
        this.player = null;
        this.units = null;
        this.input = null;
        Runtime.getRuntime().gc();
    }

    public int getTypeId() {
        return 517;
    }

    public int getStateSize() {
        // What writeState writes: 11 bytes of counters, 8 sprites of a type byte and 16 bytes of
        // state, 8 units of 8 bytes, the score, and the player's type byte and state.
        return 11 + 8 * 17 + 8 * 8 + 4 + 17;
    }

    public void writeState(DataOutputStream out) throws IOException {
        // The frame counter and spawn tick go out as ints, the other counters as single bytes
        // that readState reads signed, so only -128..127 round-trip.
        out.writeByte(this.livesLeft);
        out.writeInt(this.frameCounter);
        out.writeInt(this.lastSpawnTick);
        out.writeByte(this.spawnInterval);
        out.writeByte(this.cooldown);

        int i;
        // Each sprite's type goes out first so that readState can set the type, and with it the
        // offsets, before restoring the position.
        for (i = 0; i < 8; ++i) {
            out.writeByte(this.sprites[i].type);
            this.sprites[i].writeState(out);
        }

        for (i = 0; i < 8; ++i) {
            this.units[i].writeState(out);
        }

        out.writeInt(this.score);
        out.writeByte(this.player.type);
        this.player.writeState(out);
    }

    public void readState(DataInputStream in) throws IOException {
        // Reads in exactly the order writeState wrote. The arrays and player have to exist
        // already, which load ensures by calling startSession, and so init, first.
        this.livesLeft = in.readByte();
        this.frameCounter = in.readInt();
        this.lastSpawnTick = in.readInt();
        this.spawnInterval = in.readByte();
        this.cooldown = in.readByte();

        int i;
        byte type;
        for (i = 0; i < 8; ++i) {
            type = in.readByte();
            // The type is set before readState so that setPosition inside it uses this type's
            // offsets. Sprite type bytes are read signed, the player's unsigned.
            this.setSpriteType(this.sprites[i], type);
            this.sprites[i].readState(in);
        }

        for (i = 0; i < 8; ++i) {
            // Units read their state with the sprite array passed in; SPRITE_DATA is not part of
            // the saved bytes and is assigned again after each unit loads.
            this.units[i].readState(in, this.sprites);
            this.units[i].spriteData = SPRITE_DATA;
        }

        this.score = in.readInt();
        this.setSpriteType(this.player, in.readUnsignedByte());
        this.player.readState(in);
    }

    private void spawnUnit() { // respawn a unit sprite after a certain point
        // Spawning waits until more than spawnInterval frames have passed; for example, interval
        // 20 with last tick 0 spawns at frame 21. The tick is updated even when no sprite or unit
        // is free, so a full board delays the next try by another interval.
        if (this.lastSpawnTick + this.spawnInterval < this.frameCounter) {
            this.lastSpawnTick = this.frameCounter;
            Sprite sprite = this.findFreeSprite();
            Unit unit = this.findFreeUnit();
            if (sprite != null && unit != null) {
                int x = 0;
                int y = 0;
                byte pathOffset = 0;
                byte newType = 8;
                // nextBelow(80)/10 yields 0 to 8. Values 1 to 7 pick offsets 16 to 112, while 0
                // and 8 (reached only when nextBelow returns 80) keep offset 0.
                switch (this.nextBelow(80) / 10) {
                    case 1:
                        pathOffset = 16;
                        break;
                    case 2:
                        pathOffset = 32;
                        break;
                    case 3:
                        pathOffset = 48;
                        break;
                    case 4:
                        pathOffset = 64;
                        break;
                    case 5:
                        pathOffset = 80;
                        break;
                    case 6:
                        pathOffset = 96;
                        break;
                    case 7:
                        pathOffset = 112;
                }

                this.setSpriteType(sprite, newType);
                // Every spawn starts at 0,0 as type 8 with health 4 and a 20-frame delay.
                unit.spawn(x, y, sprite, SPRITE_DATA, pathOffset, 0, 0, 0);
                sprite.health = 4;
                sprite.delay = 20;
                sprite.alive = true;
            }
        }

    }

    public int update() {
        // Order matters: components[0] runs first with the input, the fire bit is then latched for
        // the hit tests in updateSprites, and units move before the player and the sprites.
        this.components[0].update(this, this.input);
        this.firing = (this.input.flags & 16) == 16;
        this.updateUnits();
        if (!this.updatePlayer(this.input.flags)) {
            // A lost life leads to state 4, with activeComponents cleared, when no lives remain,
            // and to state 3 otherwise, from which resume rebuilds the world.
            --this.livesLeft;
            if (this.livesLeft == 0) {
                this.activeComponents = null;
                this.setState(4);
            } else {
                this.setState(3);
            }
        }

        this.updateSprites();
        this.spawnUnit();
        if (this.cooldown > 0) {
            --this.cooldown;
            // When a running cooldown reaches zero, the player switches to type 6 and starts to
            // fall.
            if (this.cooldown == 0) {
                this.setSpriteType(this.player, 6);
                this.engine.requestSound(1);
            }
        }

        // The counter advances after all the updates, so spawn timing and the even-frame sound
        // checks see the value from before this frame.
        ++this.frameCounter;
        return this.state;
    }

    public int getCeiling() {
        return this.ceiling;
    }
}
