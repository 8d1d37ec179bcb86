/*
 * Checks single rules that the game rests on. Some tests use game classes directly, with no
 * emulator: saving and loading a session, starting a new level, animating sprites and flying units
 * along paths. Others start the MIDlet and call its private methods through call for the score
 * table, the save slots and the packed images. Byte arrays go through in-memory streams, so a test
 * can change a saved byte and load the result again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends MidletTestCase {

    /**
     * Loads the bytes into a new session holding one fresh InputState and returns it. Whatever
     * happens to the record, the load must leave the session's lives at 3.
     */
    private static InputState load(byte[] data) throws IOException {
        InputState input = new InputState(0);
        HelicopterSession session = new HelicopterSession();
        session.begin();
        session.load(new DataInputStream(new ByteArrayInputStream(data)), new Component[] {input}, null);
        assertEquals(3, session.livesLeft);
        return input;
    }

    @Test
    public void aSavedRecordOfAMissingComponentIsSkippedUnlessItsFlagsForbid() throws Exception {
        InputState input = new InputState(0);
        HelicopterSession session = new HelicopterSession();
        session.begin();
        session.startSession(128, 128, 1, new Component[] {input}, null, null);
        input.points = 30;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        session.save(new DataOutputStream(bytes));
        byte[] data = bytes.toByteArray();
        // getSaveSize must predict exactly how many bytes save writes.
        assertEquals(data.length, session.getSaveSize());
        assertEquals(30, load(data).points);
        // After the 11-byte header: the record's type byte, then its flags byte.
        data[11] = 7;
        assertEquals(0, load(data).points);
        // Flags 3 have both bit 1 and bit 2 set. Bit 2 means the load cannot go on without the
        // component, so it throws an IOException.
        data[12] = 3;
        try {
            load(data);
            fail("a record whose flags have bit 2 needs its component");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aNewLevelAfterTheLastLifeAttachesTheComponentsAgain() {
        InputState input = new InputState(0);
        HelicopterSession session = new HelicopterSession();
        session.begin();
        session.startSession(128, 128, 1, new Component[] {input}, null, null);
        // Setting state 4 before the new level makes setLevel attach the components again, and
        // InputState.attach sets the points back to 0.
        session.setState(4);
        input.points = 30;
        assertTrue(session.setLevel(1));
        assertEquals(0, input.points);
    }

    private static String frames(Sprite sprite, int calls) {
        String s = "";
        for (int i = 0; i < calls; i++) {
            // Each call prints the frame after advanceFrame, with a * in front when the call
            // returned true.
            s += (sprite.advanceFrame() ? "*" : "") + sprite.frame + " ";
        }
        return s;
    }

    @Test
    public void eachAnimationTypeStepsItsOwnWay() {
        Sprite sprite = new Sprite(0);
        // Type 0 with a last argument of 2 shows each frame twice and wraps from frame 2 back to
        // 0, returning true on the wrap.
        sprite.setAnimation(0, 0, 8, 8, 3, 0, 2);
        assertEquals("0 1 1 2 2 *0 ", frames(sprite, 6));
        // Type 1 stops on the last frame and returns true on every call from then on.
        sprite.setAnimation(1, 0, 8, 8, 3, 0, 1);
        assertEquals("1 2 *2 *2 ", frames(sprite, 4));
        // Type 2 goes back and forth between 0 and 2, returning true at each end.
        sprite.setAnimation(2, 0, 8, 8, 3, 0, 1);
        assertEquals("1 *2 1 *0 1 ", frames(sprite, 5));
        // Type 3 never moves from frame 0.
        sprite.setAnimation(3, 0, 8, 8, 3, 0, 1);
        assertEquals("0 0 ", frames(sprite, 2));
    }

    private static String flight(Unit unit, Sprite sprite, int frames) {
        for (int i = 0; i < frames; i++) {
            unit.update();
        }
        return (sprite.left + 4 >> 8) + "," + (sprite.top + 4 >> 8) + (unit.isFree() ? " free" : "");
    }

    @Test
    public void aUnitFliesItsPathFromWaypointToWaypointAndResumesFromASave() throws Exception {
        // The path has 3 segments and starts at -10, 40. It then goes 40 frames to 120, 40, then
        // 30 frames to 10, 60, then 20 frames to 148, 80.
        short[] path = {3, 0, -10, 40, 40, 120, 40, 30, 10, 60, 20, 148, 80, 0, 0, 0};
        Sprite sprite = new Sprite(5);
        sprite.setAnimation(0, 0, 8, 8, 1, 0, 1);
        Unit unit = new Unit();
        unit.spawn(0, 0, sprite, path, 0, 0, 0, 0);
        assertEquals("-10,40", flight(unit, sprite, 0));
        // After 20 of 40 frames, x is -10 + 130 * 20 / 40 = 55.
        assertEquals("55,40", flight(unit, sprite, 20));
        // On the segment's last frame the sprite is placed before the step goes back to 0, so it
        // ends exactly on the waypoint.
        assertEquals("120,40", flight(unit, sprite, 20));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        unit.writeState(new DataOutputStream(bytes));
        Sprite[] sprites = new Sprite[8];
        for (int i = 0; i < 8; i++) {
            sprites[i] = new Sprite(i);
            sprites[i].setAnimation(0, 0, 8, 8, 1, 0, 1);
        }
        Unit restored = new Unit();
        restored.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), sprites);
        // writeState leaves out the path array, so the restored unit must be given it again.
        restored.spriteData = path;
        // The sprite index 5 that was written picks the same slot from the array passed in.
        assertSame(sprites[5], restored.sprite);
        assertEquals("10,60", flight(restored, sprites[5], 30));
        // After 19 of 20 frames of the last segment, x is 10 + 138 * 19 / 20 = 141 (integer
        // division) and y is 60 + 20 * 19 / 20 = 79.
        assertEquals("141,79", flight(restored, sprites[5], 19));
        // The 20th frame reaches the last waypoint, and the segment count running out frees the
        // unit.
        assertEquals("148,80 free", flight(restored, sprites[5], 1));
    }

    @Test
    public void aNewScoreRanksAboveEqualOnesAndEntryIsOfferedOnlyToAScoreThatRanks() throws Exception {
        start();
        call(midlet, "insertScore", "A", 50);
        call(midlet, "insertScore", "B", 10);
        call(midlet, "insertScore", "C", 30);
        call(midlet, "insertScore", "D", 30);
        String[] names = (String[]) get(midlet, "scoreNames");
        // D was inserted after C with the same 30 points and still ranks above it.
        assertArrayEquals(new String[] {"A", "D", "C", "B", null}, java.util.Arrays.copyOf(names, 5));
        for (int i = 0; i < 6; i++) {
            call(midlet, "insertScore", "E", 20);
        }
        set(midlet, "points", 9);
        // Six more scores of 20 push B's 10 down. A new score of 10 is then still offered entry,
        // since new scores rank above equal ones, but 9 is not.
        assertFalse((Boolean) call(midlet, "canHandleEvent", 82, 304));
        set(midlet, "points", 10);
        assertTrue((Boolean) call(midlet, "canHandleEvent", 82, 304));
    }

    @Test
    public void aSaveReusesItsNamesSlotAndFailsWhenNoneIsFree() throws Exception {
        start();
        byte[] data = {1};
        for (String name : new String[] {"X", "Y", "X", "3", "4", "5", "6"}) {
            // The second X goes back into X's own slot, so the seven saves fill six slots.
            call(midlet, "saveSlot", name, data);
        }
        assertArrayEquals(new String[] {"X", "Y", "3", "4", "5", "6"}, (String[]) get(midlet, "slotNames"));
        // Saving under an existing name still works when all six slots are taken. A new name then
        // fails with Disk full.
        call(midlet, "saveSlot", "Y", data);
        try {
            call(midlet, "saveSlot", "Z", data);
            fail("no slot is free");
        } catch (RuntimeException e) {
            assertEquals("Disk full", e.getCause().getMessage());
        }
        // With no slot free, the save list has no new-slot row.
        assertEquals("X", ((List) call(midlet, "createScreen", 148)).getString(0));
    }

    private static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        // The CRC covers the four type bytes and the data, starting after the length, as in PNG.
        crc.update(bytes.toByteArray(), 4, 4 + data.length);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    @Test
    public void sharedBytesGoIntoTheNextPackedImageAndAnAliasNamesAnother() throws Exception {
        start();
        // A 2 x 2 palette image, whose palette chunk comes from the shared bytes.
        byte[] palette = chunk("PLTE", new byte[] {(byte) 255, 0, 0});
        Deflater deflater = new Deflater();
        // Two rows of one filter byte and two one-byte palette indices make the six bytes to
        // deflate.
        deflater.setInput(new byte[6]);
        deflater.finish();
        byte[] pixels = new byte[100];
        int length = deflater.deflate(pixels);
        // The file is written into the test classes' directory, at the root of the classpath, so
        // the resource name /packed.bin finds it.
        File file = new File(new File(RulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "packed.bin");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.write(new byte[] {2, 3, 0, (byte) palette.length});
        out.write(palette);
        out.write(new byte[] {0, 0});
        // The length prefix is the size of the PNG built from this: signature, IHDR, IDAT and
        // IEND. The PLTE chunk comes from the shared bytes written before it.
        out.writeShort(8 + 25 + 12 + length + 12);
        out.write(new byte[] {0, 2, 2, (byte) (8 << 4 | 3), 2, (byte) length});
        out.write(pixels, 0, length);
        out.write(new byte[] {1, 1, 0});
        out.close();
        call(midlet, "loadResources", "/packed.bin");
        Object[] resources = (Object[]) get(midlet, "resources");
        // The first image decodes as 2 pixels wide, so the shared palette went into it. The second
        // resource is that same object.
        assertEquals(2, ((Image) resources[0]).getWidth());
        assertSame(resources[0], resources[1]);
    }
}
