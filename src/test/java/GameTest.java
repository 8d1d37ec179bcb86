/*
 * Plays the game end to end through the running MIDlet. Each test calls start, then presses keys,
 * picks list rows and gives commands, and uses await to wait for fields that the game changes
 * while it runs. The tests read the game's fields, private ones by reflection through get, and
 * check each screen by its title, list rows and form texts. The asserts and wait names show what
 * midlet.state means here: 1 is the title, 2 the demo, 4 play, 5 the score screen, 6 the game-over
 * picture and 7 the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test for each job of the game, through the running MIDlet. */
public class GameTest extends MidletTestCase {

    /**
     * Reads every row of the current screen, which must be a List, or the cast fails.
     */
    private String[] rows() {
        List list = (List) midlet.screen;
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /**
     * Form items are either text fields (the name entry) or string items (scores and questions),
     * so each kind is read through its own getter.
     */
    private String formText(int item) {
        Object i = ((Form) midlet.screen).get(item);
        return i instanceof TextField ? ((TextField) i).getString() : ((StringItem) i).getText();
    }

    @Test
    public void loadingReachesTheTitleWithEverythingLoaded() throws Exception {
        start();
        // Entry 25 of the loaded texts must be "Score", which shows that the English text table
        // was read in full.
        assertEquals("Score", texts()[25]);
        assertEquals(312, ((short[]) get(midlet, "script")).length);
        Object[] images = (Object[]) get(midlet, "resources");
        assertEquals(30, images.length);
        for (Object image : images) {
            assertTrue(image instanceof Image);
        }
        // Each of the five melodies must have its clip by the time the title shows.
        assertEquals(5, midlet.melodies.length);
        for (Melody m : midlet.melodies) {
            assertNotNull(m.clip);
        }
    }

    @Test
    public void aKeyOnTheTitleOpensTheMenuAndBackReturns() throws Exception {
        start();
        // Key 53 on the title opens the menu, and Back on the menu returns to the title.
        key(53);
        assertEquals(7, midlet.state);
        assertEquals("Menu", midlet.screen.getTitle());
        assertArrayEquals(new String[] {"New game", "Saved games", "High scores", "Options", "Exit"}, rows());
        command("Back");
        assertEquals(1, midlet.state);
    }

    @Test
    public void newGameStartsPlayAtTheChosenDifficulty() throws Exception {
        start();
        key(53);
        choose("New game");
        assertArrayEquals(new String[] {"Easy", "Normal", "Hard"}, rows());
        choose("Hard");
        // Choosing a difficulty moves straight into play. On Hard the world starts with 2 lives
        // and a frameDelay of 80.
        assertEquals(4, midlet.state);
        assertEquals(2, world().getState());
        assertEquals(2, world().livesLeft);
        assertEquals(80, get(midlet, "frameDelay"));
    }

    @Test
    public void keysMoveTheCrosshairToTheEdgeAndFireShootsAHelicopterDown() throws Exception {
        start();
        newGame("Easy");
        // Up and left at once: the crosshair (28 x 60 px, centred) stops with its corner at 0, 0.
        await("the top left edge", () -> {
            if (midlet.input.keys == 0) {
                midlet.onKeyPressed(49);
            }
            Sprite p = world().player;
            return p != null && p.left == 0 && p.top == 0;
        });
        int frame = world().frameCounter;
        // Waiting a few more frames shows that the crosshair stays at the edge and does not pass
        // it.
        await("more frames", () -> world().frameCounter > frame + 3);
        // With the box's corner at 0, 0, the centre is half of 28 by 60, which is 14 by 30.
        // Positions are in 1/256 pixels, so posX is 14 << 8 = 3584 and posY is 30 << 8 = 7680.
        assertEquals(14 << 8, world().player.posX);
        assertEquals(30 << 8, world().player.posY);
        midlet.onKeyReleased(49);
        // Steer at a helicopter and fire once its box overlaps the crosshair.
        int[][] keys = {{49, 50, 51}, {52, 0, 54}, {55, 56, 57}};
        int[] held = {0};
        await("a helicopter shot down", () -> {
            Sprite player = world().player;
            Sprite[] sprites = world().sprites;
            if (player == null || sprites == null) {
                return false;
            }
            Sprite target = null;
            for (Sprite s : sprites) {
                // A target is any live sprite of type 8 or 9 in the top 70 pixels and inside the
                // 128 pixel width. When several qualify, the last one in the array wins.
                if (s.alive && (s.type == 8 || s.type == 9) && s.posY < 70 << 8 && s.posX > 0 && s.posX < 128 << 8) {
                    target = s;
                }
            }
            int want = 0;
            // Once the boxes overlap, 53 fires instead of steering.
            if (target != null && target.collidesWith(player)) {
                want = 53;
            } else if (target != null) {
                // dx and dy are the distances between the two boxes' centres, in 1/256 pixels. A
                // value beyond 512 (2 pixels) steers that way. For example, dx = -1000 with dy = 0
                // picks keys[1][0], which is 52.
                int dx = target.left + target.boxX + (target.boxWidth >> 1) - player.left - player.boxX - (player.boxWidth >> 1);
                int dy = target.top + target.boxY + (target.boxHeight >> 1) - player.top - player.boxY - (player.boxHeight >> 1);
                want = keys[dy < -512 ? 0 : dy > 512 ? 2 : 1][dx < -512 ? 0 : dx > 512 ? 2 : 1];
            }
            // A lost life clears the held keys, so a key is pressed again then.
            if (want != held[0] || midlet.input.keys == 0) {
                if (held[0] != 0) {
                    midlet.onKeyReleased(held[0]);
                }
                if (want != 0) {
                    midlet.onKeyPressed(want);
                }
                held[0] = want;
            }
            return midlet.input.points != 0;
        });
        // One helicopter kill on Easy scores exactly 10 points.
        assertEquals(10, midlet.input.points);
    }

    @Test
    public void anAttackerWhoseCountdownEndsShootsThePlayerDownUntilTheGameIsOver() throws Exception {
        start();
        newGame("Hard");
        // A cooldown above 0 marks an attack under way. The waits then follow the crosshair
        // through type 6 and then type 7 before a life is lost.
        await("an attack", () -> world().cooldown > 0);
        await("the fall", () -> world().player != null && world().player.type == 6);
        await("the crash", () -> world().player != null && world().player.type == 7);
        await("a life lost", () -> world().livesLeft == 1);
        // The world is built anew: the crosshair is back in the centre, no longer falling.
        await("a fresh world", () -> {
            Sprite player = world().player;
            return world().getState() == 2 && player != null && player.type < 6 && player.posX == 64 << 8 && player.posY == 64 << 8;
        });
        // Hard starts with 2 lives, so the second hit ends the game and shows the picture with the
        // world back in state 1.
        await("the game-over picture", () -> midlet.state == 6);
        assertEquals(1, world().getState());
        await("the score screen", () -> {
            // Key 53 is pressed on each poll until the score screen shows, since a key pressed
            // before the picture takes keys would be lost.
            key(53);
            return midlet.state == 5;
        });
        assertEquals("Game over", midlet.screen.getTitle());
        assertEquals("Score 0", formText(0));
    }

    /** Ends the game in play with these points, through an attack that is about to hit. */
    private void gameOverWith(int points) {
        // The three fields are set while holding the world's monitor, so any game code that also
        // locks the world sees them change together. A life count of 1 with a cooldown of 1 makes
        // the next hit end the game.
        synchronized (world()) {
            midlet.input.points = points;
            world().livesLeft = 1;
            world().cooldown = 1;
        }
        await("the game-over picture", () -> midlet.state == 6);
        await("the score screen", () -> {
            key(53);
            return midlet.state == 5;
        });
    }

    @Test
    public void aNameEnteredOnTheScoreScreenGoesIntoTheTableAndClearEmptiesIt() throws Exception {
        start();
        newGame("Easy");
        gameOverWith(30);
        assertEquals("Score 30", formText(0));
        command("Enter");
        // The name field starts out filled with PLAYER.
        assertEquals("PLAYER", formText(1));
        ((TextField) ((Form) midlet.screen).get(1)).setString("ACE");
        command("OK");
        assertEquals("High scores", midlet.screen.getTitle());
        // A table entry is its rank, a dot, the name, a newline, four spaces, the score and a
        // newline.
        assertEquals("1.ACE\n    30\n", formText(0));
        command("OK");
        assertEquals(1, midlet.state);

        newGame("Easy");
        gameOverWith(20);
        command("Enter");
        ((TextField) ((Form) midlet.screen).get(1)).setString(" ");
        command("OK");
        assertEquals("2.PLAYER\n    20\n", formText(1));

        command("Clear");
        // Clear asks first. After Yes the table shows the single text Empty.
        assertEquals("Are you sure?", formText(0));
        command("Yes");
        assertEquals("High scores", midlet.screen.getTitle());
        assertEquals("Empty", formText(0));
        command("OK");

        // A cleared table keeps no old scores: a modest one ranks first.
        newGame("Easy");
        gameOverWith(10);
        command("Enter");
        command("OK");
        assertEquals("1.PLAYER\n    10\n", formText(0));
    }

    /** The world's lives, points, frame count and every sprite's state and position. */
    private String snapshot() {
        // Reads every value under the world's monitor, so the snapshot is not taken halfway
        // through a change. Two snapshots are equal only if lives, points, frame count and each
        // sprite match.
        synchronized (world()) {
            StringBuilder b = new StringBuilder();
            b.append(world().livesLeft).append(' ').append(midlet.input.points).append(' ').append(world().frameCounter);
            for (Sprite s : world().sprites) {
                b.append(" | ").append(s.alive).append(' ').append(s.type).append(' ').append(s.posX).append(',').append(s.posY);
            }
            return b.append(" | ").append(world().player.posX).append(',').append(world().player.posY).toString();
        }
    }

    @Test
    public void aGameSavedUnderANameLoadsBackAndAnOverwriteAsksFirst() throws Exception {
        start();
        newGame("Easy");
        // Waiting for frame 45 means moving sprites are part of the state that is saved.
        await("helicopters in flight", () -> world().frameCounter > 45);
        midlet.input.points = 20;
        // Key 42 opens the menu in the middle of play.
        key(42);
        choose("Saved games");
        choose("Save game");
        assertArrayEquals(new String[] {"<New slot>"}, rows());
        command("Select");
        ((TextField) ((Form) midlet.screen).get(0)).setString("");
        // The snapshot is taken on the menu just before Save, so it should match what the load
        // brings back.
        String saved = snapshot();
        command("Save");
        assertEquals("Menu", midlet.screen.getTitle());

        choose("Continue");
        await("play on", () -> world().frameCounter > 60);
        // Lives and points are changed after the save, so a load that failed to restore them would
        // show up in the snapshot.
        synchronized (world()) {
            world().livesLeft = 1;
            midlet.input.points = 0;
        }
        // The world runs on as soon as the game is loaded, so a load that a frame overtook is
        // tried again.
        String loaded = null;
        // Up to five loads are tried. Each one is compared with the saved snapshot right after it.
        for (int tries = 0; tries < 5 && !saved.equals(loaded); tries++) {
            key(42);
            choose("Saved games");
            choose("Load game");
            assertArrayEquals(new String[] {"GAME"}, rows());
            choose("GAME");
            assertEquals(4, midlet.state);
            loaded = snapshot();
        }
        assertEquals(saved, loaded);
        // The snapshot begins with the lives (4 on Easy) and the 20 points that were set before
        // saving.
        assertTrue(saved.startsWith("4 20 "));

        key(42);
        choose("Saved games");
        choose("Save game");
        assertArrayEquals(new String[] {"<New slot>", "GAME"}, rows());
        ((List) midlet.screen).setSelectedIndex(1, true);
        command("Select");
        assertEquals("Are you sure?", formText(0));
        command("Yes");
        assertEquals("Menu", midlet.screen.getTitle());
        // The overwrite reused the same slot, so only the first of the six names is set.
        assertArrayEquals(new String[] {"GAME", null, null, null, null, null}, (String[]) get(midlet, "slotNames"));
    }

    /** Sets an on/off option from the main menu and goes back to it. */
    private void option(String name, String value) {
        choose("Options");
        choose(name);
        List list = (List) midlet.screen;
        // On each on/off list, row 0 is On and row 1 is Off.
        list.setSelectedIndex(value.equals("On") ? 0 : 1, true);
        // The first Back leaves the option's list and the second leaves Options, ending on the
        // main menu.
        command("Back");
        command("Back");
    }

    @Test
    public void soundAndBacklightOffHoldAfterARestart() throws Exception {
        start();
        // The emulator prints its audio calls, so the captured output shows the title tune
        // starting.
        assertTrue(printed().contains("AudioClip type 2 play loop 1"));
        key(53);
        option("Sound", "Off");
        option("Backlight", "Off");
        // Turning the backlight off is printed at once, as the last line so far.
        assertTrue(printed().endsWith("LCDLight off\n"));
        command("Back");
        midlet.destroyApp(true);

        // restart keeps the same record store, so both settings must be read back from it. The
        // output then shows the light off and no tune.
        restart();
        assertTrue(printed().contains("LCDLight off"));
        assertFalse(printed().contains("AudioClip type 2 play"));
        key(53);
        choose("Options");
        choose("Sound");
        // Sound reads Off after the restart: row 1 is selected.
        assertEquals(1, ((List) midlet.screen).getSelectedIndex());
    }

    @Test
    public void theChosenLanguageIsLoadedAndKeptAfterARestart() throws Exception {
        start();
        key(53);
        choose("Options");
        choose("Language");
        assertArrayEquals(new String[] {"English", "Deutsch"}, rows());
        choose("Deutsch");
        // The Language screen's title is already in German as soon as Deutsch is chosen.
        assertEquals("Sprache", midlet.screen.getTitle());
        midlet.destroyApp(true);

        restart();
        key(53);
        // After the restart the menu comes up in German without choosing again.
        assertEquals("Menü", midlet.screen.getTitle());
        assertEquals("Neues Spiel", rows()[0]);
    }

    @Test
    public void theMenuInPlayContinuesTheSameGameOrQuitsToTheTitle() throws Exception {
        start();
        newGame("Normal");
        await("some frames", () -> world().frameCounter > 5);
        key(42);
        assertEquals(7, midlet.state);
        assertArrayEquals(new String[] {"Continue", "Saved games", "High scores", "Options", "Exit"}, rows());
        HelicopterSession world = world();
        int frame = world.frameCounter;
        choose("Continue");
        assertEquals(4, midlet.state);
        // The same world object runs on after Continue and keeps its 3 lives, so Continue did not
        // start a new game.
        await("play on", () -> world.frameCounter > frame);
        assertSame(world, world());
        assertEquals(3, world.livesLeft);

        // The host pauses the MIDlet, as for a call, and resumes it: the same game goes on.
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        // Calling the host's pause and start, as happens around a phone call, must bring play back
        // with the same world.
        host.pauseApp();
        host.startApp();
        assertEquals(4, midlet.state);
        assertSame(world, world());

        // Key 35 also opens the menu in play. Exit there asks about quitting the running game, not
        // about leaving the application.
        key(35);
        choose("Exit");
        assertEquals("Quit the game in progress?", formText(0));
        command("Yes");
        assertEquals(1, midlet.state);
        // After Yes the game has ended: the title is showing and the world is back in state 1.
        assertEquals(1, world.getState());
    }

    @Test
    public void exitFromTheTitleEndsTheMidletAndWritesChangedOptions() throws Exception {
        start();
        key(53);
        option("Sound", "Off");
        choose("Exit");
        assertEquals("Leave the application?", formText(0));
        command("Yes");
        assertTrue((Boolean) get(midlet, "destroyed"));
        RecordStore store = RecordStore.openRecordStore("HELICOPTERS", false);
        // Record 1 of the HELICOPTERS store holds the options. With sound set to Off, bit 4 of its
        // first byte must be clear after Exit.
        assertEquals(0, store.getRecord(1)[0] & 4);
        store.closeRecordStore();
    }

    @Test
    public void theDemoPlaysAfterTheTitleAndAKeyInItOpensTheMenu() throws Exception {
        start();
        // Without a key press the title gives way to the demo, which presses keys itself, then
        // goes back to the title and plays again.
        await("the demo", () -> midlet.state == 2);
        await("demo keys", () -> midlet.input.keys != 0);
        await("the title again", () -> midlet.state == 1);
        await("the demo again", () -> midlet.state == 2);
        key(53);
        assertEquals(7, midlet.state);
        assertEquals("New game", rows()[0]);
    }

    @Test
    public void aPackedChunkStreamBecomesAPngImage() throws Exception {
        start();
        // Three rows, each made of one filter byte and four pixels of three bytes, give 39 zero
        // bytes to deflate.
        byte[] pixels = new byte[3 * (1 + 4 * 3)];
        Deflater deflater = new Deflater();
        deflater.setInput(pixels);
        deflater.finish();
        byte[] packed = new byte[100];
        int length = deflater.deflate(packed);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The length prefix is the size of the PNG built from this: an 8-byte signature, a 25-byte
        // IHDR chunk, 12 bytes around the IDAT data, and a 12-byte IEND.
        out.writeShort(8 + 25 + 12 + length + 12);
        // The last byte packs bit depth 8 into the high half and colour type 2 (three bytes per
        // pixel) into the low half. The width of 4 and height of 3 are checked at the end.
        out.write(new byte[] {0, 4, 3, (byte) (8 << 4 | 2)});
        out.write(new byte[] {2, (byte) length});
        out.write(packed, 0, length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        byte[] png = (byte[]) midlet.readCompressedImage(in, true);

        DataInputStream chunks = new DataInputStream(new ByteArrayInputStream(png));
        assertEquals(0x89504e470d0a1a0aL, chunks.readLong());
        String types = "";
        // Each chunk is a length, a four-letter type, its data and a CRC32 over the type and data,
        // and each CRC must match.
        while (chunks.available() > 0) {
            byte[] typeAndData = new byte[4 + chunks.readInt()];
            chunks.readFully(typeAndData);
            CRC32 crc = new CRC32();
            crc.update(typeAndData);
            assertEquals((int) crc.getValue(), chunks.readInt());
            types += new String(typeAndData, 0, 4, "US-ASCII");
        }
        assertEquals("IHDRIDATIEND", types);
        // The emulator must decode the result as a real 4 by 3 image.
        Image image = Image.createImage(png, 0, png.length);
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
    }
}
