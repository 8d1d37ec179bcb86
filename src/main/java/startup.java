/*
 * Runs a MIDlet game drawn in a fixed 128x128 area. startApp creates the display, canvas, input
 * state and world; one update thread then loads options, strings, a screen script, packed images
 * and melodies, and steps a state machine of pictures, a self-playing session, player-controlled
 * play and menus. Play and painting lock the shared world, and key handlers set direction and fire
 * bits in input.keys. Menus are LCDUI screens built from the script, stacked by script offset and
 * routed through commandAction to handlers chosen by screen offset. Options, scores and slot names
 * fill record 1 of one record store; later records hold saved games.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.LCDLight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class startup extends MIDlet implements Runnable, CommandListener
{

    /**
     * Count of high-score entries kept in the options record; run passes 10.
     */
    private int scoreCount;
    /**
     * Number of save slots; starts as the requested count, is lowered to what fits in the free
     * space when the store is first created, and is then stored in and read back from the options
     * record.
     */
    private int slotCount;
    /**
     * Character budget per name used when sizing the options record; each name is counted as 2 +
     * slotBytes * 2 bytes.
     */
    private int slotBytes;
    /**
     * Persisted bit set; only bits 0 to 5 can be changed through setFlag. Bit 1 holds the
     * backlight choice and bit 2 the sound choice.
     */
    private int flags;
    /**
     * Persisted language index; -1 means the language is picked from the device locale at start.
     */
    private int langOption;
    private String scoreNames[];
    private int scores[];
    private String slotNames[];
    /**
     * Set when flags, language, scores or slot names change after the last saveOptions; shutdown
     * writes the options only when it is set.
     */
    private boolean dirty;
    private String storeName;
    /**
     * Minimum length of a save-slot record; writeRecord pads shorter data with zeros to this size.
     */
    private int recordSize;
    /**
     * Cleared when opening the record store fails; saving and loading then stop touching the
     * store.
     */
    public boolean rmsUsable = true;
    private String langNames[];
    private String langCodes[];
    private String langPaths[];
    /**
     * Index of the loaded string table, -1 before any is loaded; setLanguage skips reloading when
     * asked for the same index.
     */
    private int langIndex = -1;
    private String locale;
    /**
     * Current language strings indexed by text id; empty strings are held as null and '~' becomes
     * a line break.
     */
    private String texts[];
    /**
     * Bytes that readCompressedImage inserts ahead of the first chunk of certain types; set by a
     * type 3 entry in the resource file and dropped once loading ends.
     */
    private byte sharedBytes[] = null;
    /**
     * Resources by id: an Image, raw bytes that getImage decodes on demand, or null when an entry
     * failed to load.
     */
    private Object resources[];
    /**
     * Screen script read from the menu definition; screens, items and commands are addressed by
     * their offset into this array.
     */
    private short script[];
    /**
     * Offsets of open screens, newest at stackTop; depth is limited to 10, and stackTop is -1 when
     * only the canvas shows.
     */
    private short screenStack[];
    private int stackTop;
    /**
     * Per list row of the current screen: the item id, and the script offset of the screen the row
     * opens or a negative action for a direct command.
     */
    private short itemIds[];
    private short itemActions[];
    /**
     * Maps a Command's priority, which showScreen sets to the command's position, back to the
     * script offset of its definition.
     */
    private short commandIds[];
    protected Displayable screen;
    /**
     * Flag byte of the current screen: bit 0 makes hideScreen call applySelection; bit 1 means the
     * screen comes from createScreen, and list picks then go straight to handleCommandCode.
     */
    private int screenFlags;
    private int screenId;
    private int selectX;
    private int cursorRow;
    /**
     * Item id of the list row that opened the current sub screen; createScreen and applySelection
     * use it to tell choice 16 from choice 17.
     */
    private int menuChoice;
    /**
     * Displayable shown when the screen stack is emptied; loadScreenDef sets it to the game
     * canvas.
     */
    private Displayable backScreen;
    private boolean loading;
    protected Melody melodies[];
    private Vector playingClips = new Vector();
    /**
     * Milliseconds per game frame, taken from world.getCeiling when a session starts; time spent
     * on each update is subtracted from it.
     */
    private int frameDelay;
    /**
     * Score of the finished game, copied from input.points when the world reaches state 4; the
     * score entry screens use it.
     */
    private int points;
    /**
     * 1 when the finished world had no components, else 2; selects image 1 or 2 for the game-over
     * picture.
     */
    private int playerMode;
    private HelicopterSession world;
    Component layers[];
    InputState input;
    private String nameInput;
    private int pendingSlot;
    private boolean paused;
    private boolean soundOn;
    private boolean backlightOn;
    private boolean introPlaying = true;
    private GameCanvas canvas;
    private Display display;
    private boolean running;
    /**
     * Count of sleeps of the update thread; setState resets it, so it measures time in the current
     * state in units of that state's delay.
     */
    private int frame;
    /**
     * Current state: 0 loading, 1 first picture, 2 self-playing session, 4 player-controlled play,
     * 5 result screen, 6 game-over picture, 7 menu.
     */
    protected int state;
    /**
     * State before the last setState call; BACK returns to it, and several screens compare it with
     * 4 to tell whether a menu was opened from a running game.
     */
    private int previousState;
    /**
     * Loading bar progress: 10 after the languages, +10 after the menu script, +1 per image entry
     * and +5 after the sounds; paintLoading caps it at progressMax.
     */
    private int loadProgress;
    private int progressMax = 60;
    private boolean needsRepaint;
    /**
     * Makes the next canvas paint clear the whole screen with the background colour before drawing
     * the 128x128 area.
     */
    protected boolean repaintBackground;
    /**
     * Set once a logo picture has been painted; key presses in states 1 and 6 leave those states
     * only after that.
     */
    protected boolean menuReady;
    /**
     * Play mode passed to startSession; -1 marks the self-playing session, which starts without
     * switching to state 4.
     */
    private int menuMode;
    /**
     * True when the world already holds a loaded game, so startGame must not start a new session
     * over it.
     */
    private boolean worldBuilt;
    private Image logo;
    private Image menuIcon;
    /**
     * Name of the loading step in progress, shown in the loading error alert.
     */
    String stage = "";
    /**
     * Time stamp of the current update-loop pass, shared with scheduleSound.
     */
    public long now;
    /**
     * soundUntil, lastSoundPriority and currentSound describe the sound that owns the speaker; a
     * new sound is accepted only with a higher priority or after soundUntil. pendingSound is the
     * melody waiting to play this frame, -1 for none.
     */
    long soundUntil = 0L;
    int lastSoundPriority = -1;
    int currentSound = -1;
    int pendingSound = -1;
    TiledImage scoreDigits;
    TiledImage leftGunStrip;
    TiledImage midGunStrip;
    TiledImage rightGunStrip;
    TiledImage explosionStrip;
    TiledImage crashStrip;
    /**
     * Holds actors deferred to a later depth pass in paintGame; sized like the 8 sprites the first
     * pass reads.
     */
    Sprite nextActors[] = new Sprite[8];
    /**
     * yOffsets, widths and offsets are indexed by actor health 0 to 4 (widths by health * 2) and
     * give the drop of the extra picture, the line length and the line's drop.
     */
    int yOffsets[] = {8, 7, 6, 5, 3};
    short widths[] = {32, 24, 30, 22, 24, 18, 17, 14, 13, 11};
    short offsets[] = {4, 4, 3, 2, 1};
    /**
     * Top of image 10, set by initSprites so that the image's bottom sits at y = 71.
     */
    static int topOffset;
    int nextCount;
    int activeCount;
    int layer;
    /**
     * Height in pixels of each sky band.
     */
    int stripeHeight = 5;
    /**
     * Colours of the sky bands from top to bottom, built by initSprites.
     */
    int gradient[];

    /**
     * Switches the LCD light only when the device reports support; any exception is ignored,
     * leaving the light as it was.
     */
    private void setBacklight(boolean enabled)
    {
        try
        {
            if(LCDLight.isSupported())
                if(enabled)
                    LCDLight.on(0xfffff);
                else
                    LCDLight.off();
        }
        catch(Exception ex) { }
    }

    /**
     * Sets up the record store: record 1 holds the options and records 2 onward hold one saved
     * game each. A new store gets defaults (flags 0, 1 and 2 on, language -1) and empty slot
     * records; an existing one has its options read back. Any failure clears rmsUsable instead of
     * throwing, so the game runs without saving.
     */
    private void openOptionStore(String storeName, int recordSize, int slotBytes, int slots, int scoreCount)
        throws Exception
    {
        this.slotBytes = slotBytes;
        slotCount = slots;
        this.scoreCount = scoreCount;
        this.storeName = storeName;
        slotNames = new String[slotCount];
        // The score arrays have one extra entry so insertScore can shift the lowest score down
        // without leaving bounds. Only the first scoreCount entries are stored.
        scoreNames = new String[scoreCount + 1];
        scores = new int[scoreCount + 1];
        dirty = false;
        this.recordSize = recordSize;
        RecordStore recordStore;
        byte data[];
        try
        {
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            // An empty store means first start, so records are added in order: the options record
            // gets id 1 and the slots ids 2 onward, matching the + 2 used by readRecord and
            // writeRecord.
            if(recordStore.getNumRecords() == 0)
            {
                setFlag(1, true);
                setFlag(0, true);
                setFlag(2, true);
                setOption(6, -1);
                // Reserves the options record plus 16 bytes, then divides the rest by recordSize +
                // 16 per slot. With 10000 bytes free, a 331-byte options record and recordSize
                // 1000, that is (10000 - 347) / 1016 = 9 slots, so the requested 6 stay.
                int j = optionsRecordSize() + 16;
                int freeSlots = (recordStore.getSizeAvailable() - j) / (recordSize + 16);
                if(freeSlots < slotCount)
                    slotCount = freeSlots;
                // The options are encoded after the slot count is lowered, so the stored count
                // matches the records created.
                data = encodeOptions();
                recordStore.addRecord(data, 0, data.length);
                data = null;
                Runtime.getRuntime().gc();
                for(int k = 0; k < slotCount; k++)
                {
                    data = new byte[recordSize + 16];
                    recordStore.addRecord(data, 0, data.length);
                    Runtime.getRuntime().gc();
                }

                recordStore.closeRecordStore();
                recordStore = null;
                Runtime.getRuntime().gc();
            } else
            {
                // Fields are read in the order encodeOptions writes them; the slot count comes
                // from the record and replaces the requested one.
                data = recordStore.getRecord(1);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                flags = dataInputStream.readUnsignedByte();
                langOption = dataInputStream.readByte();
                slotCount = dataInputStream.readUnsignedByte();
                for(int i1 = 0; i1 < scoreCount; i1++)
                {
                    String name = dataInputStream.readUTF();
                    // An empty stored name marks an unused entry and is kept as null.
                    if(name.length() == 0)
                        name = null;
                    int value = dataInputStream.readInt();
                    scoreNames[i1] = name;
                    scores[i1] = value;
                }

                for(int j1 = 0; j1 < slotCount; j1++)
                {
                    String name = dataInputStream.readUTF();
                    if(name.length() == 0)
                        name = null;
                    slotNames[j1] = name;
                }

                dataInputStream.close();
                data = null;
                recordStore.closeRecordStore();
                recordStore = null;
                Runtime.getRuntime().gc();
            }
        }
        catch(Exception ex)
        {
            rmsUsable = false;
            return;
        }
    }

    /**
     * Fixed size of the options record: 3 header bytes, per slot a 2-byte length plus slotBytes *
     * 2 bytes of name, per score the same plus a 4-byte value. With 8, 6 slots and 10 scores this
     * is 6 * 18 + 10 * 22 + 3 = 331 bytes.
     */
    private int optionsRecordSize()
    {
        return slotCount * (2 + slotBytes * 2) + scoreCount * (6 + slotBytes * 2) + 3;
    }

    /**
     * Serialises flags, language, slot count, the scores and the slot names, with null names as
     * empty strings, then pads with zeros to optionsRecordSize so record 1 keeps one length.
     * Content longer than that throws instead of being cut.
     */
    private byte[] encodeOptions()
        throws Exception
    {
        int optionsSize = optionsRecordSize(), pad;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(optionsSize);
        DataOutputStream dataOutputStream = new DataOutputStream(buffer);
        dataOutputStream.writeByte(flags);
        dataOutputStream.writeByte(langOption);
        dataOutputStream.writeByte(slotCount);
        for(int i = 0; i < scoreCount; i++)
        {
            if(scoreNames[i] == null)
                dataOutputStream.writeUTF("");
            else
                dataOutputStream.writeUTF(scoreNames[i]);
            dataOutputStream.writeInt(scores[i]);
        }

        for(int j = 0; j < slotCount; j++)
        {
            if(slotNames[j] == null)
                dataOutputStream.writeUTF("");
            else
                dataOutputStream.writeUTF(slotNames[j]);
        }

        dataOutputStream.flush();
        dataOutputStream = null;
        Runtime.getRuntime().gc();
        if(buffer.size() > optionsSize)
            throw new Exception("Option data are too long");
        pad = optionsSize - buffer.size();
        for(int k = 0; k < pad; k++)
            buffer.write(0);

        buffer.flush();
        buffer.close();
        return buffer.toByteArray();
    }

    /**
     * Returns a stream over the saved game of a slot, record slotIndex + 2; store errors come back
     * as plain Exceptions carrying the store's message.
     */
    private DataInputStream readRecord(int slotIndex)
        throws Exception
    {
        byte data[] = null;
        if(!rmsUsable)
            throw new Exception("RMS unusable");
        int recordIndex = slotIndex + 2;
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
            data = new byte[0];
            data = recordStore.getRecord(recordIndex);
            recordStore.closeRecordStore();
            recordStore = null;
            Runtime.getRuntime().gc();
        }
        catch(RecordStoreException ex)
        {
            throw new Exception(ex.getMessage());
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Counts the used score entries, those that have a name.
     */
    private int countScores()
    {
        int count = 0;
        for(int i = 0; i < scoreCount; i++)
            if(scoreNames[i] != null)
                count++;

        return count;
    }

    /**
     * Empties every stored entry; dirty is set only when at least one entry had a name.
     */
    private void clearScores()
    {
        for(int i = 0; i < scoreCount; i++)
        {
            if(scoreNames[i] != null)
                dirty = true;
            scoreNames[i] = null;
            scores[i] = 0;
        }

    }

    /**
     * Stores a game under a name: it reuses the slot already holding that name, else takes the
     * first free one, and throws "Disk full" when neither exists. The name is recorded and the
     * options saved only after the record write succeeds.
     */
    private void saveSlot(String slotName, byte data[])
        throws Exception
    {
        int slot = findSlotByName(slotName);
        if(slot < 0)
            slot = findFreeSlot();
        if(slot < 0)
        {
            throw new Exception("Disk full");
        } else
        {
            writeRecord(slot, data);
            slotNames[slot] = slotName;
            saveOptions();
            return;
        }
    }

    /**
     * Writes a slot's game to record slotIndex + 2, zero-padded to recordSize; longer data is
     * written at its own length. The store is closed even when setRecord throws.
     */
    private void writeRecord(int slotIndex, byte data[])
        throws Exception
    {
        if(!rmsUsable)
            throw new Exception("RMS unusable");
        if(data.length < recordSize)
        {
            byte buffer[] = new byte[recordSize];
            for(int idx = 0; idx < data.length; idx++)
                buffer[idx] = data[idx];
            data = buffer;
        }
        int recordIndex = slotIndex + 2;
        RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
        try
        {
            recordStore.setRecord(recordIndex, data, 0, data.length);
        }
        finally
        {
            recordStore.closeRecordStore();
        }
        recordStore = null;
        data = null;
        Runtime.getRuntime().gc();
    }

    private int countSlots()
    {
        int count = 0;
        for(int i = 0; i < slotCount; i++)
            if(slotNames[i] != null)
                count++;

        return count;
    }

    /**
     * Returns the lowest slot without a name, or -1 when all are taken.
     */
    private int findFreeSlot()
    {
        for(int j = 0; j < slotCount; j++)
            if(slotNames[j] == null)
                return j;

        return -1;
    }

    /**
     * Returns the slot whose name equals slotName, or -1; saveSlot uses it so that saving under an
     * existing name overwrites that slot.
     */
    private int findSlotByName(String slotName)
    {
        for(int i = 0; i < slotCount; i++)
        {
            String name = slotNames[i];
            if(name != null && name.equals(slotName))
                return i;
        }

        return -1;
    }

    private String slotName(int slotIndex)
    {
        return slotNames[slotIndex];
    }

    /**
     * Writes the options over record 1 and clears dirty. Does nothing when the store is unusable;
     * a failed write throws and leaves dirty set.
     */
    private void saveOptions()
        throws Exception
    {
        if(!rmsUsable)
            return;
        byte data[] = encodeOptions();
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
            try
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
            finally
            {
                recordStore.closeRecordStore();
            }
            recordStore = null;
        }
        catch(RecordStoreException ex)
        {
            throw new Exception(ex.getMessage());
        }
        data = null;
        dirty = false;
        Runtime.getRuntime().gc();
    }

    /**
     * Sets or clears one bit of flags; indices outside 0 to 5 are ignored. dirty is set only when
     * the value actually changes.
     */
    private void setFlag(int bitIndex, boolean value)
    {
        int oldFlags = flags;
        if(bitIndex <= 5 && bitIndex >= 0)
            if(value)
                flags |= 1 << bitIndex;
            else
                flags &= ~(1 << bitIndex);
        if(oldFlags != flags)
            dirty = true;
    }

    /**
     * Reads one bit of flags; indices outside 0 to 5 read as false.
     */
    private boolean getFlag(int bitIndex)
    {
        if(bitIndex <= 5 && bitIndex >= 0)
            if((flags & 1 << bitIndex) != 0)
                return true;
            else
                return false;
        else
            return false;
    }

    /**
     * Inserts into the table sorted from highest to lowest, moving each entry not above score one
     * place down, so a score equal to an existing one goes above it. The last entry can fall into
     * the spare entry, which encodeOptions does not write. Example: for scores 50, 30, 10, 0 and
     * so on, inserting 30 moves the old 30 and everything below it down one and puts the new entry
     * at index 1.
     */
    private void insertScore(String name, int score)
    {
        int j;
        for(j = scoreCount - 1; j >= 0 && score >= scores[j]; j--)
        {
            scores[j + 1] = scores[j];
            scoreNames[j + 1] = scoreNames[j];
        }

        scores[j + 1] = score;
        scoreNames[j + 1] = name;
        if(j < scoreCount)
            dirty = true;
    }

    /**
     * Score of the last stored entry; empty entries hold 0, so any score reaches it until the
     * table fills with higher scores.
     */
    private int lowestScore()
    {
        return scores[scoreCount - 1];
    }

    /**
     * Only option 6, the language index held in langOption, is stored.
     */
    private void setOption(int optionIndex, int value)
    {
        if(getOption(optionIndex) != value)
            dirty = true;
        switch(optionIndex)
        {
        case 6:
            langOption = value;
            break;
        }
    }

    private int getOption(int optionIndex)
    {
        switch(optionIndex)
        {
        case 6:
            return langOption;
        }
        return -1;
    }

    private String scoreName(int scoreIndex)
    {
        return scoreNames[scoreIndex];
    }

    private int scoreValue(int scoreIndex)
    {
        return scores[scoreIndex];
    }

    /**
     * Loads a string table: a count byte, then that many UTF strings. texts is replaced only after
     * every string has been read, so a failure keeps the previous language.
     */
    private void loadStrings(String resourcePath)
        throws IOException
    {
        String buffer[];
        Runtime.getRuntime().gc();
        InputStream stream = getClass().getResourceAsStream(resourcePath);
        DataInputStream dataInputStream = new DataInputStream(stream);
        int count = dataInputStream.readUnsignedByte();
        buffer = new String[count];
        for(int i = 0; i < count; i++)
        {
            buffer[i] = dataInputStream.readUTF();
            if(buffer[i].length() == 0)
                buffer[i] = null;
            else
                buffer[i] = buffer[i].replace('~', '\n');
            Runtime.getRuntime().gc();
        }

        texts = null;
        texts = buffer;
        buffer = null;
        dataInputStream.close();
        stream = null;
        dataInputStream = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Loads a language's strings unless it is already loaded or the index is outside the list;
     * langIndex changes only after loading succeeds.
     */
    private void setLanguage(int langIndex)
        throws IOException
    {
        if(this.langIndex == langIndex || langIndex >= langNames.length || langIndex < 0)
            return;
        loadStrings(langPaths[langIndex]);
        this.langIndex = langIndex;
    }

    /**
     * Trims and lower-cases the code, then compares it exactly with the stored codes; -1 when none
     * matches.
     */
    private int findLanguage(String langCode)
    {
        String name = langCode.trim().toLowerCase();
        for(int i = 0; i < langCodes.length; i++)
            if(name.equals(langCodes[i]))
                return i;

        return -1;
    }

    /**
     * Reads the language list: a count byte, then a name, a code and a resource path per language.
     * A negative langIndex selects the language whose code matches the device locale, falling back
     * to language 0. Any failure is rethrown as an IOException without a message.
     */
    private void loadLanguages(String resourcePath, int langIndex)
        throws IOException
    {
        InputStream inputStream;
        try
        {
            // The locale is cut to its first two letters in lower case, so "en-US" becomes "en",
            // and the list's codes must have that form to match; without the property "en" is
            // used.
            locale = System.getProperty("microedition.locale");
            if(locale == null)
                locale = "en";
            else
                locale = locale.trim().toLowerCase().substring(0, 2);
            Runtime.getRuntime().gc();
            inputStream = getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int count = dataInputStream.readUnsignedByte();
            langNames = new String[count];
            langCodes = new String[count];
            langPaths = new String[count];
            for(int i = 0; i < count; i++)
            {
                langNames[i] = dataInputStream.readUTF();
                langCodes[i] = dataInputStream.readUTF();
                langPaths[i] = dataInputStream.readUTF();
                Runtime.getRuntime().gc();
            }

            dataInputStream.close();
            dataInputStream = null;
            inputStream = null;
            if(langIndex < 0)
                langIndex = findLanguage(locale);
            if(langIndex >= 0)
                setLanguage(langIndex);
            else
                setLanguage(0);
            Runtime.getRuntime().gc();
        }
        catch(Exception ex)
        {
            throw new IOException();
        }
    }

    /**
     * Feeds one byte into a running CRC: the low 8 bits of value XOR byte are shifted right eight
     * times, with 0xedb88320 XORed in after each shift that drops a 1 bit, and the result is XORed
     * into value shifted right by 8. The & 0xff removes the sign extension of negative bytes.
     */
    private int crcStep(int crcValue, byte inputByte)
    {
        int crc = (crcValue ^ inputByte) & 0xff;
        for(int j = 0; j < 8; j++)
            if((crc & 1) == 0)
                crc >>>= 1;
            else
                crc = crc >>> 1 ^ 0xedb88320;

        crcValue = crcValue >>> 8 ^ crc;
        return crcValue;
    }

    /**
     * Feeds a 32-bit value into the CRC most significant byte first, the same order in which
     * writeInt puts its bytes into the output.
     */
    private int crc32Update(int crcValue, int inputWord)
    {
        return crcStep(crcStep(crcStep(crcStep(crcValue, (byte)(inputWord >>> 24)), (byte)(inputWord >>> 16)), (byte)(inputWord >>> 8)), (byte)inputWord);
    }

    // Rebuilds a PNG file from the packed chunk stream, recomputing each chunk's CRC.
    public Object readCompressedImage(DataInputStream dataInputStream, boolean returnBytes)
        throws Exception
    {
        // imageSize sizes the buffer and bounds the loop, which runs while the output is more than
        // 12 bytes short of the limit; those 12 bytes are the closing chunk written after the
        // loop. With returnBytes the file bytes are returned instead of an Image.
        int dataSent = 0;
        int imageSize = dataInputStream.readUnsignedShort();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(imageSize);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // Every output starts with the fixed 8-byte PNG signature.
        dataOutputStream.writeLong(0x89504e470d0a1a0aL);
        int limit = imageSize;
        // Each pass reads a tag byte and writes one chunk followed by its CRC. Tags 1, 2 and 3
        // copy a length-prefixed body under a fixed chunk type; tag 0 builds the header chunk from
        // three packed bytes.
        while(byteArrayOutputStream.size() < limit - 12)
        {
            int value = 0;
            switch(dataInputStream.readUnsignedByte())
            {
            default:
                break;

            case 3:
            {
                // Before the first tag 2 or tag 3 chunk, unless a tag 1 chunk came first, the
                // shared bytes are copied in once; limit grows by their length so they do not use
                // up the room counted by imageSize.
                if(dataSent == 0 && sharedBytes != null)
                {
                    dataOutputStream.write(sharedBytes);
                    limit += sharedBytes.length;
                    dataSent = 1;
                }
                // Lengths under 128 take one byte; otherwise the low 7 bits are the high byte of a
                // 15-bit length that continues in the next byte, so 0x81 0x2C gives 0x12C = 300.
                int length = dataInputStream.readUnsignedByte();
                if(length >= 128)
                    length = (length & 0x7f) << 8 | dataInputStream.readUnsignedByte();
                // The chunk is written as length, four type bytes, then the body; value starts
                // from a fixed seed and takes in each body byte for the CRC written after the
                // switch.
                dataOutputStream.writeInt(length);
                dataOutputStream.writeInt(0x74524e53);
                value = 0xc9468f33;
                for(int j = 0; j < length; j++)
                {
                    byte byteValue = (byte)dataInputStream.read();
                    dataOutputStream.writeByte(byteValue);
                    value = crcStep(value, byteValue);
                }

                break;
            }

            case 2:
            {
                if(dataSent == 0 && sharedBytes != null)
                {
                    dataOutputStream.write(sharedBytes);
                    limit += sharedBytes.length;
                    dataSent = 1;
                }
                int length = dataInputStream.readUnsignedByte();
                if(length >= 128)
                    length = (length & 0x7f) << 8 | dataInputStream.readUnsignedByte();
                dataOutputStream.writeInt(length);
                dataOutputStream.writeInt(0x49444154);
                value = 0xca50f9e1;
                for(int k = 0; k < length; k++)
                {
                    byte byteValue = (byte)dataInputStream.read();
                    dataOutputStream.writeByte(byteValue);
                    value = crcStep(value, byteValue);
                }

                break;
            }

            case 1:
            {
                int length = dataInputStream.readUnsignedByte();
                if(length >= 128)
                    length = (length & 0x7f) << 8 | dataInputStream.readUnsignedByte();
                dataOutputStream.writeInt(length);
                dataOutputStream.writeInt(0x504c5445);
                value = 0xb45776aa;
                for(int i1 = 0; i1 < length; i1++)
                {
                    byte byteValue = (byte)dataInputStream.read();
                    dataOutputStream.writeByte(byteValue);
                    value = crcStep(value, byteValue);
                }

                // A tag 1 chunk marks the shared bytes as handled, so they are not inserted before
                // later chunks.
                dataSent = 1;
                break;
            }

            case 0:
            {
                // Width and height take one byte each, so images are at most 255 pixels per side.
                // The packed byte holds the bit depth in its high nibble, the colour type in its
                // low 3 bits and the last header byte's value in bit 3: 0x83 gives depth 8, colour
                // type 3 and a final byte 0, while 0x8B gives the same with 1.
                int imageWidth = dataInputStream.readUnsignedByte();
                int imageHeight = dataInputStream.readUnsignedByte();
                int packed = dataInputStream.readUnsignedByte();
                int bitDepth = packed >> 4;
                int colorType = packed & 7;
                // CRC state already covering the chunk type
                value = crcStep(crcStep(crc32Update(crc32Update(0x575e51f5, imageWidth), imageHeight), (byte)bitDepth), (byte)colorType);
                // One 8-byte write emits the body length 13 (0x0d) and the four type bytes; the
                // body is two 4-byte sizes, depth, colour type, two zero bytes and the final flag
                // byte, each fed to the CRC in write order.
                dataOutputStream.writeLong(0xd49484452L);
                dataOutputStream.writeInt(imageWidth);
                dataOutputStream.writeInt(imageHeight);
                dataOutputStream.writeByte(bitDepth);
                dataOutputStream.writeByte(colorType);
                dataOutputStream.writeShort(0);
                value = crcStep(value, (byte)0);
                value = crcStep(value, (byte)0);
                if((packed & 8) == 0)
                {
                    dataOutputStream.writeByte(0);
                    value = crcStep(value, (byte)0);
                } else
                {
                    dataOutputStream.writeByte(1);
                    value = crcStep(value, (byte)1);
                }
                break;
            }
            }
            // Each chunk's CRC is stored inverted, as the PNG format requires, hence ~value.
            dataOutputStream.writeInt(~value);
        }

        // Ends the file with an empty final chunk: zero length, its type and its fixed CRC.
        dataOutputStream.writeLong(0x49454e44L);
        dataOutputStream.writeInt(0xae426082);
        dataOutputStream.flush();
        dataOutputStream = null;
        byte buffer[] = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        byteArrayOutputStream = null;
        if(returnBytes)
            return buffer;
        Image image = Image.createImage(buffer, 0, buffer.length);
        buffer = null;
        return image;
    }

    /**
     * Loads the image table: a count byte, then a type byte per entry. Type 3 sets sharedBytes and
     * is not counted as an entry, type 1 is an alias for another index, and any other type is an
     * image stored at resources[index]. A failing image leaves its entry null and loading goes on.
     * Progress counts images, and the loading screen is repainted at most every 250 ms.
     */
    private void loadResources(String resourcePath)
        throws Exception
    {
        Runtime.getRuntime().gc();
        InputStream inputStream = getClass().getResourceAsStream(resourcePath);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int resourceCount = dataInputStream.readUnsignedByte();
        long lastCheck = System.currentTimeMillis();
        resources = new Object[resourceCount];
        try
        {
            for(int i = 0; i < resourceCount; i++)
            {
                int resourceType = dataInputStream.readUnsignedByte();
                if(resourceType == 3)
                {
                    sharedBytes = new byte[dataInputStream.readUnsignedShort()];
                    dataInputStream.readFully(sharedBytes);
                    // Undoes the loop step so the shared block does not use up one of the
                    // resourceCount entries.
                    i--;
                } else
                {
                    int index = dataInputStream.readUnsignedByte();
                    if(resourceType == 1)
                    {
                        // An alias is kept as a Short holding the target index until the pass
                        // after the loop resolves it.
                        Short alias = new Short((short) dataInputStream.readUnsignedByte());
                        resources[index] = alias;
                    } else
                    {
                        Image image;
                        resources[index] = null;
                        try
                        {
                            // Type bit 4 marks an extra 16-bit field that is read and dropped.
                            if((resourceType & 4) != 0)
                                dataInputStream.readUnsignedShort();
                            // Bit 0x20 means the image is stored whole rather than as packed
                            // chunks; bit 2 keeps the result as bytes, which getImage decodes on
                            // each use.
                            if((resourceType & 0x20) != 0)
                            {
                                // With bits 0x20, 2 and 1 all set, the image comes from a separate
                                // resource named from the last path segment, the index and ".png";
                                // for "/res/images.bin" and index 7 that is "/images.bin/7.png".
                                if((resourceType & 0x23) == 35)
                                {
                                    image = Image.createImage(resourcePath.substring(resourcePath.lastIndexOf('/')) + "/" + index + ".png");
                                    resources[index] = image;
                                } else
                                {
                                    byte buffer[] = new byte[dataInputStream.readUnsignedShort()];
                                    dataInputStream.readFully(buffer);
                                    if((resourceType & 2) != 0)
                                        resources[index] = buffer;
                                    else
                                        resources[index] = Image.createImage(buffer, 0, buffer.length);
                                    buffer = null;
                                }
                            } else
                            if((resourceType & 2) != 0)
                                resources[index] = readCompressedImage(dataInputStream, true);
                            else
                                resources[index] = readCompressedImage(dataInputStream, false);
                        }
                        catch(Exception ex) { }
                        Runtime.getRuntime().gc();
                        loadProgress++;
                        if(System.currentTimeMillis() - lastCheck > 250L)
                        {
                            lastCheck = System.currentTimeMillis();
                            repaintNow();
                        }
                    }
                }
            }

            // resolve aliases to the resource they point at
            for(int j = 0; j < resourceCount; j++)
            {
                // A single pass in index order: an alias whose target is a lower-numbered alias
                // gets the already resolved object, while a target that is still a Short is copied
                // as it is.
                if(!(resources[j] instanceof Short))
                    continue;
                short target = ((Short)resources[j]).shortValue();
                resources[j] = resources[target];
            }
        }
        finally
        {
            if(inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch(IOException ex) { }
                inputStream = null;
            }
            inputStream = null;
            // sharedBytes only serves while this table is read, so it is dropped even when loading
            // fails.
            sharedBytes = null;
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Returns an Image entry directly; a byte[] entry is decoded with createImage, so each call
     * builds a new Image. A null entry makes the length access throw, which paintLogo catches.
     */
    private Image getImage(int id)
    {
        Object object = resources[id];
        if(object instanceof Image)
            return (Image)object;
        else
            return Image.createImage((byte[])object, 0, ((byte[])object).length);
    }

    /**
     * Routes every command of the script screens. BACK walks the screen stack and restores
     * previousState once the stack is left; ITEM commands go to handleEvent with their script
     * offset; SCREEN commands, which include the select command of implicit lists, act on the
     * highlighted row. The method is synchronized, so one command is handled at a time.
     */
    public final synchronized void commandAction(Command command, Displayable displayable)
    {
        int commandType = command.getCommandType();
        // showScreen gives each Command its position as priority, so the priority indexes
        // commandIds to recover the script offset.
        int commandId = commandIds[command.getPriority()];
        switch(commandType)
        {
        case Command.BACK:
            if(backOrExit())
                setState(previousState);
            break;

        case Command.ITEM:
            int selectedIndex = -1;
            if(screen instanceof List)
                selectedIndex = ((List)screen).getSelectedIndex();
            handleEvent(screen, screenId, commandId, selectedIndex);
            break;

        case Command.SCREEN:
            // Screens from createScreen have no itemActions, so the selected index itself goes to
            // handleCommandCode.
            if((screenFlags & 2) != 0)
            {
                selectedIndex = ((List)screen).getSelectedIndex();
                handleCommandCode(screenId, selectedIndex);
                break;
            }
            selectedIndex = ((List)screen).getSelectedIndex();
            short action = itemActions[selectedIndex];
            commandId = itemIds[selectedIndex];
            // A negative action runs the command named by the item id on the current screen;
            // otherwise the row opens the screen at that offset, and its item id is kept in
            // menuChoice for createScreen and applySelection.
            if(action < 0)
                handleCommandCode(screenId, commandId);
            else
            {
                menuChoice = commandId;
                showScreen(action);
            }
            break;
        }
    }

    /**
     * Reads the screen script, a count of 16-bit words and then the words, and resets the
     * navigation state. It must run before showScreen, which indexes the arrays created here; they
     * fix the limits of 10 stacked screens, 32 items and 16 commands.
     */
    private void loadScreenDef(String resourcePath, Displayable backScreen)
        throws Exception
    {
        loading = true;
        this.backScreen = backScreen;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        int scriptLength = stream.readUnsignedShort();
        script = new short[scriptLength];
        for(int i = 0; i < scriptLength; i++)
            script[i] = stream.readShort();

        stream.close();
        stream = null;
        screenStack = new short[10];
        stackTop = -1;
        itemIds = new short[32];
        itemActions = new short[32];
        commandIds = new short[16];
        screenId = -1;
        selectX = -1;
        cursorRow = -1;
        screenFlags = 0;
        screenId = -1;
    }

    /**
     * Redisplays the screen on top of the stack. With rebuild, or when the screen was dropped, the
     * entry is popped and showScreen pushes it again, so the depth stays the same but the screen
     * is rebuilt, for example in a new language.
     */
    private void popScreen(boolean rebuild)
    {
        if(stackTop < 0)
            return;
        if(screenId >= 0)
        {
            if(screen == null || rebuild)
            {
                stackTop--;
                showScreen(screenId);
            } else
            {
                display.setCurrent(screen);
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Builds the screen at a script offset and pushes it. The header has five words: flags in the
     * high byte and the title text id in the low byte, a word whose bit 0 picks List over Form,
     * two saved words, then the item count. Plain screens follow with five words per item; for
     * screens with flag bit 1, built by createScreen, the command table follows the item count
     * directly. Each command takes two words: flags, and the offset of a word holding the command
     * type and text id.
     */
    private void showScreen(int screenOffset)
    {
        boolean hasSelection;
        int scriptIndex;
        scriptIndex = screenOffset;
        // The outgoing screen is hidden before this.screenFlags is overwritten, since hideScreen
        // reads it to decide on applySelection.
        hideScreen();
        int definition = script[scriptIndex++];
        int screenFlags = definition >>> 8;
        int titleId = definition & 0xff;
        definition = script[scriptIndex++];
        String title = texts[titleId];
        short selectX = script[scriptIndex++];
        short cursorRow = script[scriptIndex++];
        int itemCount = script[scriptIndex++];
        hasSelection = false;
        if((screenFlags & 2) != 0)
        {
            screen = createScreen(screenOffset);
            if(screen instanceof Form)
                hasSelection = true;
        } else
        {
            if((definition & 1) != 0)
                screen = new List(title, List.IMPLICIT);
            else
            {
                screen = new Form(title);
                hasSelection = true;
            }
            int m = 0;
            for(int i = 0; i < itemCount; i++)
            {
                definition = script[scriptIndex++];
                int itemId = definition >>> 8;
                int lowByte = definition & 0xff;
                definition = script[scriptIndex++];
                int itemType = definition >>> 8;
                int itemFlags = definition & 0xff;
                definition = script[scriptIndex++];
                int textId = definition;
                definition = script[scriptIndex++];
                int imageId = definition;
                definition = script[scriptIndex++];
                int action = definition;
                // Item flag bit 0 makes the item depend on isItemEnabled; skipped items take no
                // row index, so itemIds and itemActions stay in step with the List's rows.
                if((itemFlags & 1) == 0 || isItemEnabled(screenOffset, itemId))
                {
                    switch(itemType)
                    {
                    case 1:
                        String itemText = texts[textId];
                        Image itemImage = null;
                        // A negative image id means no icon.
                        if(imageId >= 0)
                            itemImage = (Image)resources[imageId];
                        ((List)screen).append(itemText, itemImage);
                        break;

                    case 2:
                        itemText = null;
                        if(textId >= 0)
                            itemText = texts[textId];
                        StringItem stringItem = new StringItem(null, itemText);
                        ((Form)screen).append(stringItem);
                        break;

                    case 8:
                        if(hasSelection)
                        {
                            // Form screens accept either a plain string or an LCDUI Item from
                            // getScreenItem.
                            Object formItem = getScreenItem(screenOffset, itemId, false);
                            if(formItem instanceof String)
                                ((Form)screen).append((String)formItem);
                            else
                                ((Form)screen).append((Item)formItem);
                        } else
                        {
                            itemText = (String)getScreenItem(screenOffset, itemId, false);
                            Image unselectedIcon = (Image)getScreenItem(screenOffset, itemId, true);
                            ((List)screen).append(itemText, unselectedIcon);
                        }
                        break;
                    }
                    itemActions[m] = (short) action;
                    itemIds[m++] = (short) itemId;
                }
            }

        }
        short commandCount = script[scriptIndex++];
        int m = 0;
        for(int i = 0; i < commandCount; i++)
        {
            int commandFlags = script[scriptIndex++];
            int commandOffset = script[scriptIndex++];
            definition = script[commandOffset];
            int commandType = definition >>> 8;
            int commandTextId = definition & 0xff;
            // Command flag bit 0 makes the command depend on canHandleEvent. m counts only the
            // commands added and doubles as the Command priority, which commandAction uses to find
            // the offset again.
            if((commandFlags & 1) == 0 || canHandleEvent(screenOffset, commandOffset))
            {
                String commandText = texts[commandTextId];
                Command command = null;
                if(commandType == 0)
                    command = new Command(commandText, Command.BACK, m);
                if(commandType == 1)
                    command = new Command(commandText, Command.ITEM, m);
                commandIds[m++] = (short) commandOffset;
                screen.addCommand(command);
            }
        }

        // The screen is pushed only after it is built; backOrExit and popScreens pop one extra
        // level afterwards to undo this push.
        screenId = screenOffset;
        screenStack[++stackTop] = (short) screenId;
        this.selectX = selectX;
        this.cursorRow = cursorRow;
        this.screenFlags = screenFlags;
        display.setCurrent(screen);
        screen.setCommandListener(this);
        Runtime.getRuntime().gc();
    }

    /**
     * Drops the current screen and its listener, first letting applySelection read it when flag
     * bit 0 is set. The stack is left as it is.
     */
    private void hideScreen()
    {
        if(screen != null)
        {
            if((screenFlags & 1) != 0)
                applySelection(screen, screenId);
            screen.setCommandListener(null);
            screen = null;
        }
    }

    /**
     * Empties the screen stack and shows the base displayable unless it is already current.
     */
    private void goToBaseScreen()
    {
        hideScreen();
        Displayable backScreen = this.backScreen;
        stackTop = -1;
        Displayable current = display.getCurrent();
        if(current == null || !current.equals(backScreen))
            display.setCurrent(backScreen);
        backScreen = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Returns the offset of the screen below the top one, the screen that opened the current one,
     * or -1.
     */
    private int peekScreen()
    {
        int index = stackTop - 1;
        if(index >= 0)
            return screenStack[index];
        else
            return -1;
    }

    /**
     * Goes back one screen. Returns true when there was nothing to go back to or the base
     * displayable was reached, which tells commandAction to restore the previous state. Example:
     * with stack A, B and top 1, top becomes 0, showScreen(A) pushes A at 1, and the final
     * decrement leaves A alone at 0.
     */
    private boolean backOrExit()
    {
        if(stackTop < 0)
            return true;
        if(stackTop == 0)
        {
            goToBaseScreen();
            return true;
        } else
        {
            hideScreen();
            showScreen(screenStack[--stackTop]);
            stackTop--;
            return false;
        }
    }

    /**
     * Closes several screens at once and returns true when that empties the stack. Example: with
     * stack W, X, Y, Z, top 3 and levels 3, top is set to 0, showScreen(W) pushes at 1, and the
     * decrement leaves W on top at 0.
     */
    private boolean popScreens(int levels)
    {
        int targetTop = stackTop - levels;
        if(targetTop < 0)
        {
            goToBaseScreen();
            return true;
        } else
        {
            hideScreen();
            short targetId = screenStack[targetTop];
            stackTop = targetTop;
            showScreen(targetId);
            stackTop--;
            return false;
        }
    }

    /**
     * Called at the end of loadMelodies; does nothing here.
     */
    public void onLoaded()
    {
    }

    /**
     * Stops and restarts the melody's clip, so a playing melody begins again; nothing happens
     * while sound is off.
     */
    public void playMelody(Melody melody, boolean stopOthers)
    {
        if(!soundOn)
            return;
        AudioClip clip = (AudioClip)melody.clip;
        clip.stop();
        clip.play(1, 5);
        clip = null;
    }

    /**
     * Works like playMelody but passes the caller's value as the clip's first play argument; run
     * passes 200 for continuous sounds.
     */
    public void playMelodyAt(Melody melody, int volume, boolean stopOthers)
    {
        if(!soundOn)
            return;
        AudioClip clip = (AudioClip)melody.clip;
        clip.stop();
        clip.play(volume, 5);
        clip = null;
    }

    /**
     * Stops every clip that loadMelody registered, holding the vector's lock while walking it.
     */
    public void stopAllMelodies()
    {
        synchronized(playingClips)
        {
            for(int i = 0; i < playingClips.size(); i++)
            {
                Melody melody = (Melody)playingClips.elementAt(i);
                ((AudioClip)melody.clip).stop();
            }
        }
    }

    public void stopMelody(Melody melody)
    {
        AudioClip clip = (AudioClip)melody.clip;
        clip.stop();
    }

    /**
     * Creates the clip for a melody, mapping Melody types 2, 3 and 4 to AudioClip types 3, 2 and
     * 1; other types throw. Each loaded melody is added to playingClips so stopAllMelodies reaches
     * it.
     */
    public void loadMelody(Melody m)
        throws Exception
    {
        byte[] data = m.getData();
        int type;
        switch(m.type)
        {
        case 2:
            type = 3;
            break;

        case 3:
            type = 2;
            break;

        case 4:
            type = 1;
            break;

        default:
            throw new IOException("Unknown melody type #" + m.type);
        }
        m.clip = new AudioClip(type, data, 0, data.length);
        m.prepare();
        playingClips.addElement(m);
    }

    /**
     * Reads a count byte and builds each Melody from the stream, then creates all the clips; an
     * exception from any melody aborts the load and reaches the loading error alert in run.
     */
    public void loadMelodies(String melodyPath)
        throws Exception
    {
        Runtime.getRuntime().gc();
        InputStream is = getClass().getResourceAsStream(melodyPath);
        DataInputStream dis = new DataInputStream(is);
        int melodiesCount = dis.readUnsignedByte();
        melodies = new Melody[melodiesCount];
        for(int i = 0; i < melodiesCount; i++)
        {
            melodies[i] = new Melody(i, dis);
            Runtime.getRuntime().gc();
        }

        for(int j = 0; j < melodiesCount; j++){
            loadMelody(melodies[j]);
        }

        if(is != null)
        {
            try
            {
                is.close();
            }
            catch(IOException ex) { }
            is = null;
        }
        is = null;
        Runtime.getRuntime().gc();
        onLoaded();
    }

    protected void startApp()
        throws MIDletStateChangeException
    {
        // Resuming keeps the running session and its update thread. Only the first start builds
        // everything.
        if(display != null)
            return;
        // Order matters here: display must exist before setState, and the world and input must
        // exist before the thread starts, since its first state loads through them.
        running = true;
        frame = 0;
        loadProgress = 0;
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        display.setCurrent(canvas);
        try
        {
            logo = Image.createImage("/res/logo.png");
        }
        catch(Exception ex)
        {
            logo = null;
        }
        try
        {
            menuIcon = Image.createImage("/res/menu_icon.png");
        }
        catch(Exception ex)
        {
            menuIcon = null;
        }
        // State 0 shows the canvas with the loading screen; the thread started below does the
        // loading.
        setState(0);
        input = new InputState(0);
        layers = (new Component[] {
            input
        });
        world = new HelicopterSession();
        world.begin();
        (new Thread(this)).start();
    }

    /**
     * Canvas for the 128x128 game area; key events go to onKeyPressed and onKeyReleased, drawing
     * to paintState.
     */
    class GameCanvas extends Canvas
    {

        private int width;
        private int height;
        protected boolean painting;
        protected int offsetX;
        protected int offsetY;

        {
            // The centring offsets are computed and then overwritten with 0, so the game area is
            // drawn at the top-left corner.
            width = getWidth();
            height = getHeight();
            offsetX = width - 128 >> 1;
            offsetY = height - 128 >> 1;
            offsetX = 0;
            offsetY = 0;
            painting = false;
            repaintBackground = true;
        }

        protected void keyPressed(int keyCode)
        {
            onKeyPressed(keyCode);
        }

        protected void keyReleased(int keyCode)
        {
            onKeyReleased(keyCode);
        }

        /**
         * Auto-repeat is ignored; a held key stays in input.keys from its press until its release.
         */
        protected void keyRepeated(int keyCode)
        {
        }

        protected void paint(Graphics g)
        {
            if(repaintBackground)
            {
                // Colour 128 is dark blue, filling the area outside the 128x128 view.
                g.setColor(128);
                g.fillRect(0, 0, width, height);
            }
            // Undoes any translation and clips to the game area, so the state painters draw in
            // fixed 0 to 127 coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 128, 128);
            painting = true;
            paintState(g);
            painting = false;
            repaintBackground = false;
        }

        /**
         * When the canvas becomes visible again the screen is cleared anew and held keys are
         * dropped, so keys held while it was hidden do not stay pressed.
         */
        protected void showNotify()
        {
            repaintBackground = true;
            if(input != null)
                input.keys = 0;
        }
    }

    /**
     * Switches state and sets up its display: the canvas for most states, a script screen for 7
     * and 5, a new session for 2. Records previousState and resets frame so per-state timing
     * starts at 0. Every state but 0 stops all melodies, and the call ends with a synchronous
     * repaint.
     */
    private void setState(int newState)
    {
        needsRepaint = true;
        repaintBackground = true;
        if(newState != 0)
            stopAllMelodies();
        pendingSound = -1;
        previousState = state;
        state = newState;
        frame = 0;
        switch(state)
        {
        default:
            display.setCurrent(canvas);
            break;

        case 7:
            showScreen(160);
            break;

        case 1:
            goToBaseScreen();
            menuReady = false;
            break;

        case 6:
            introPlaying = true;
            goToBaseScreen();
            menuReady = false;
            break;

        case 5:
            introPlaying = false;
            goToBaseScreen();
            showScreen(82);
            break;

        // The self-playing session: menuMode -1 makes startGame use mode 0 and stay in state 2.
        case 2:
            menuMode = -1;
            worldBuilt = false;
            startGame();
            break;

        case 4:
            goToBaseScreen();
            break;
        }
        repaintNow();
    }

    /**
     * Saves changed options and stops the update loop before the MIDlet ends.
     */
    protected void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
        shutdown();
        notifyDestroyed();
    }

    /**
     * Only reports the pause; the update thread keeps running.
     */
    protected void pauseApp()
    {
        notifyPaused();
    }

    /**
     * Update thread. Each pass reads the clock, does the current state's work and sleeps delta ms
     * before counting a frame; passes that end in continue skip both the sleep and the count.
     * States 1, 5 and 6 tick every 200 ms and unknown states every 100 ms without touching the
     * world, while states 2 and 4 reach the world update below the switch.
     */
    public void run()
    {
        while(running)
        {
            now = System.currentTimeMillis();
            int delta;
            update:
            {
                switch(state)
                {
                case 0:
                    stage = "";
                    try
                    {
                        stage = "initing world";
                        world.init();
                        stage = "starting RMS";
                        // Names get a budget of 8 characters, with 6 slots and 10 high scores; a
                        // failure here only disables saving.
                        openOptionStore(world.getName(), world.getSaveSize(), 8, 6, 10);
                        stage = "processing options";
                        // Options are applied before the language is loaded, since loadLanguages
                        // takes the stored language index.
                        int language = getOption(6);
                        soundOn = getFlag(2);
                        backlightOn = getFlag(1);
                        setBacklight(backlightOn);
                        stage = "loading language set";
                        loadLanguages("/res/langs.bin", language);
                        loadProgress = 10;
                        repaintNow();
                        stage = "building menu";
                        loadScreenDef("/res/menu.bin", canvas);
                        loadProgress += 10;
                        repaintNow();
                        stage = "extract graphics";
                        loadResources("/res/images.bin");
                        initSprites();
                        stage = "loading sounds";
                        loadMelodies("/res/sound.bin");
                        loadProgress += 5;
                        repaintNow();
                        stage = "";
                        setState(1);
                        // The loading picture is not drawn after state 0, so its image is
                        // released.
                        logo = null;
                        // pairs of melody index and play duration
                        int soundTable[] = {1, 16000, 4, 32000, 2, 1099, 0, 0, 3, 0};
                        // Priority is the pair's position: melody 1 gets 0, 4 gets 1, 2 gets 2, 0
                        // gets 3 and 3 gets 4; the second number becomes the melody's delay in ms.
                        for(int i = 0; i < soundTable.length; i += 2)
                        {
                            if(melodies[soundTable[i]] != null)
                            {
                                melodies[soundTable[i]].priority = i >> 1;
                                melodies[soundTable[i]].delay = soundTable[i + 1];
                            }
                        }
                        Runtime.getRuntime().gc();
                        continue;
                    }
                    catch(Exception ex)
                    {
                        // A loading failure shows the stage, the exception and memory figures,
                        // waits 15 s and ends the MIDlet.
                        showAlert("Loading error",
                                "on stage:" + stage + "\n"
                                + ex.getClass().getName() + ": " + ex.getMessage()
                                + "\nTotal memory: " + Runtime.getRuntime().totalMemory()
                                + "\nFree memory:" + Runtime.getRuntime().freeMemory(),
                                AlertType.ERROR, Alert.FOREVER);
                        try
                        {
                            Thread.sleep(15000L);
                        }
                        catch(InterruptedException ie)
                        {
                            return;
                        }
                        notifyDestroyed();
                        return;
                    }

                case 1:
                    // On the first pass only, the intro melody plays and frame is lowered by its
                    // delay in 200 ms ticks, lengthening the picture by that delay; melody 3 has
                    // delay 0, so the picture lasts 300 ticks, about 60 s.
                    if(introPlaying && melodies != null)
                    {
                        Thread.yield();
                        Melody melody = melodies[3];
                        if(melody != null)
                        {
                            frame -= melody.delay / 200;
                            playMelody(melody, false);
                        }
                    }
                    introPlaying = false;
                    if(frame == 300)
                    {
                        setState(2);
                        continue;
                    }
                    delta = 200;
                    break update;

                case 2:
                    // Self-playing session for 150 ticks while the world stays in state 2; after
                    // that, or when the world leaves state 2, it is paused and the first picture
                    // returns.
                    if(frame < 150 && world.state == 2)
                    {
                        // demo mode: feed random key presses
                        if((frame & 1) == 0)
                        {
                            int keys[] = {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN};
                            // The chosen game action is turned into a key code so it passes
                            // through the same bit mapping as onKeyPressed.
                            int keyCode = canvas.getKeyCode(keys[world.nextBelow(keys.length - 1)]);
                            int bits = input.keys;
                            switch(keyCode)
                            {
                                case Canvas.KEY_NUM1:
                                    bits |= 4;
                                    bits &= -9;
                                    bits |= 1;
                                    bits &= -3;
                                    break;
                                case Canvas.KEY_NUM3:
                                    bits |= 4;
                                    bits &= -9;
                                    bits |= 2;
                                    bits &= -2;
                                    break;
                                case Canvas.KEY_NUM4:
                                    bits |= 1;
                                    bits &= -3;
                                    break;
                                case Canvas.KEY_NUM6:
                                    bits |= 2;
                                    bits &= -2;
                                    break;
                                case Canvas.KEY_NUM7:
                                    bits |= 8;
                                    bits &= -5;
                                    bits |= 1;
                                    bits &= -3;
                                    break;
                                case Canvas.KEY_NUM9:
                                    bits |= 8;
                                    bits &= -5;
                                    bits |= 2;
                                    bits &= -2;
                                    break;
                                case Canvas.KEY_NUM2:
                                    bits |= 4;
                                    bits &= -9;
                                    break;
                                case Canvas.KEY_NUM5:
                                    bits |= 0x10;
                                    break;
                                case Canvas.KEY_NUM8:
                                    bits |= 8;
                                    bits &= -5;
                                    break;
                                default:
                                    switch(canvas.getGameAction(keyCode))
                                    {
                                        case Canvas.UP:
                                            bits |= 4;
                                            bits &= -9;
                                            break;

                                        case Canvas.DOWN:
                                            bits |= 8;
                                            bits &= -5;
                                            break;

                                        case Canvas.LEFT:
                                            bits |= 1;
                                            bits &= -3;
                                            break;

                                        case Canvas.RIGHT:
                                            bits |= 2;
                                            bits &= -2;
                                            break;

                                        case Canvas.FIRE:
                                            bits = 16;
                                            break;
                                    }
                                    break;
                            }
                            input.keys = bits;
                        }
                        // Leaves the switch but not the update block, so the world is still
                        // stepped below.
                        break;
                    }
                    pauseGame();
                    setState(1);
                    continue;

                case 4:
                    break;

                case 5:
                    delta = 200;
                    break update;

                // Game-over picture: its melody plays once with the same frame adjustment as in
                // state 1, and melody 0 has delay 0, so after 150 ticks, about 30 s, the result
                // screen follows.
                case 6:
                    if(introPlaying && melodies != null)
                    {
                        Melody melody = null;
                        if(playerMode == 1){
                            melody = melodies[0];
                        }else{
                            melody = melodies[0];
                        }
                        if(melody != null)
                        {
                            frame -= melody.delay / 200;
                            playMelody(melody, false);
                        }
                    }
                    introPlaying = false;
                    if(frame == 150)
                    {
                        setState(5);
                        continue;
                    }
                    delta = 200;
                    break update;

                default:
                    delta = 100;
                    break update;
                }
                // Reached in states 2 and 4: the world is stepped once per frameDelay ms.
                delta = frameDelay;
                if(world.getState() == 2)
                {
                    // Holding the world lock keeps paintGame, key handling and pauseGame from
                    // seeing a half-done update.
                    synchronized(world)
                    {
                        world.update();
                    }
                    repaintNow();
                    // Subtracting the time spent keeps a steady frame rate: frameDelay 80 with 50
                    // ms of work sleeps 30 ms, and an overrun still sleeps 1 ms.
                    delta -= (int)(System.currentTimeMillis() - now);
                    if(delta <= 0)
                        delta = 1;
                    // With no request pending, the continuous sounds follow the world: melody 4
                    // while the player's type is 5, melody 1 while world.cooldown is positive; at
                    // most one of them starts or stops per frame.
                    if(pendingSound < 0)
                    {
                        if(world.player.type == 5 && currentSound != 4)
                        {
                            pendingSound = 4;
                            scheduleSound();
                        } else
                        if(world.player.type != 5 && currentSound == 4)
                        {
                            stopMelody(melodies[4]);
                            lastSoundPriority = -1;
                            currentSound = -1;
                        } else
                        if(world.cooldown > 0 && currentSound != 1)
                        {
                            pendingSound = 1;
                            scheduleSound();
                        } else
                        if(world.cooldown <= 0 && currentSound == 1)
                        {
                            stopMelody(melodies[1]);
                            lastSoundPriority = -1;
                            currentSound = -1;
                        }
                        if(pendingSound >= 0)
                        {
                            playMelodyAt(melodies[pendingSound], 200, false);
                            pendingSound = -1;
                        }
                    } else
                    if(pendingSound >= 0)
                    {
                        // A pendingSound here was set by requestSound and accepted by
                        // scheduleSound, which resets it to -1 on refusal.
                        playMelody(melodies[pendingSound], false);
                        pendingSound = -1;
                    } else
                    if(currentSound >= 0 && soundUntil <= now)
                    {
                        // Once the current sound's delay runs out it is stopped, and any priority
                        // may take over.
                        stopMelody(melodies[currentSound]);
                        lastSoundPriority = -1;
                        currentSound = -1;
                    }
                } else
                {
                    if(world.getState() == 4)
                    {
                        // World state 4 ends the game. The score is taken from input.points
                        // before pauseGame, and playerMode picks the game-over picture.
                        points = input.points;
                        playerMode = world.getComponents() == null ? 1 : 2;
                        pauseGame();
                        Runtime.getRuntime().gc();
                        // A finished self-playing session returns to the first picture; a real
                        // game shows the game-over picture.
                        if(state == 2)
                        {
                            setState(1);
                            continue;
                        }
                        setState(6);
                        continue;
                    }
                    // In any other world state, held keys are cleared and the world is resumed and
                    // stepped.
                    input.keys = 0;
                    world.resume();
                    world.update();
                }
            }
            try
            {
                Thread.sleep(delta);
            }
            catch(InterruptedException ex)
            {
                return;
            }
            frame++;
        }
    }

    /**
     * Repaints and waits for the paint to finish, so callers on the update thread draw in step
     * with their updates.
     */
    protected void repaintNow()
    {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Picks the painter for the state; states 3, 5 and 7 and unknown states draw nothing on the
     * canvas.
     */
    protected void paintState(Graphics g)
    {
        switch(state)
        {
        case 1:
            paintLogo(g, true);
            break;

        case 6:
            paintLogo(g, false);
            break;

        case 3:
        case 5:
        case 7:
        default:
            break;

        case 2:
        case 4:
            paintGame(g);
            break;

        case 0:
            paintLoading(g);
            break;
        }
        if(!canvas.painting)
            needsRepaint = false;
    }

    /**
     * Draws the logo with a progress bar 5 px below it, the pair centred on (64, 64). filled
     * rounds up, so a 100 px logo at progress 25 of 60 gives (2500 + 59) / 60 = 42 px. Without a
     * logo only the white background is drawn.
     */
    private void paintLoading(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 128);
        int x0 = 64;
        int y0 = 64;
        g.setColor(0);
        int x1 = x0;
        int y1 = y0;
        int barHeight = 10;
        int gap = 5;
        if(logo != null)
        {
            int width = logo.getWidth();
            int height = logo.getHeight();
            int left = x1 - (width >> 1);
            int filled = (width * Math.min(loadProgress, progressMax) + progressMax - 1) / progressMax;
            // (height + 15) >> 1 centres logo, gap and bar together; a 40 px logo puts its top at
            // 64 - 27 = 37 and the bar at 82, moved up to 81 as the bar shrinks to 9 px.
            int logoTop = y1 - (height + barHeight + gap >> 1);
            int barTop = logoTop + height + gap;
            barHeight--;
            barTop--;
            if(filled > 0)
            {
                int barColorMain = 0xef7b19;
                int barColorShadow = 0xb45d13;
                int barColorLight = 0xf7bd8c;
                g.fillRect(left, barTop, filled, barHeight);
                int bevelMax = 3;
                // The bevel is at most 3 px and at most half of the bar less one; for a 42 x 9 bar
                // both are 3.
                int bevelY = Math.min(bevelMax, barHeight - 1 >> 1);
                int bevelX = Math.min(bevelMax, filled - 1 >> 1);
                if(bevelX > 0)
                {
                    g.setColor(barColorLight);
                    g.fillRect(left, barTop, bevelX, barHeight);
                    g.setColor(barColorShadow);
                    g.fillRect((left + filled) - bevelX, barTop, bevelX, barHeight);
                } else
                    bevelX = 0;
                if(bevelY > 0)
                {
                    // Light lines along the top and shadow lines along the bottom, each step inset
                    // by one more pixel, form the bevel; the main colour then fills the inner
                    // rectangle.
                    for(int step = 0; step <= bevelY; step++)
                    {
                        g.setColor(barColorLight);
                        g.drawLine(left, barTop + step, (left + filled) - 1 - step, barTop + step);
                        g.setColor(barColorShadow);
                        g.drawLine(left + 1 + step, (barTop + barHeight) - 1 - step, (left + filled) - 1 - step, (barTop + barHeight) - 1 - step);
                    }

                } else
                    bevelY = 0;
                g.setColor(barColorMain);
                g.fillRect(left + bevelX, barTop + bevelY, filled - bevelX * 2, barHeight - bevelY * 2);
            }
            // The unfilled rest of the logo's width is drawn in pale blue.
            if(width - filled > 0)
            {
                g.setColor(0xacc8e8);
                g.fillRect(left + filled, barTop, width - filled, barHeight);
            }
            g.drawImage(logo, left, logoTop, 0);
        }
    }

    /**
     * Draws the first picture (image 0) or, for the game-over state, image 1 or 2 by playerMode,
     * centred in the 128x128 area. A missing or broken image turns the area red instead. menuReady
     * is set afterwards, so a key press cannot move on before the picture was shown.
     */
    private void paintLogo(Graphics g, boolean intro)
    {
        Image drawMe;
        try
        {
            drawMe = null;
            if(intro){
                drawMe = getImage(0);
            }else{
                if (this.playerMode == 1){
                    drawMe = getImage(1);
                }else{
                    drawMe = getImage(2);
                }
            }
            g.drawImage(drawMe, 128 - drawMe.getWidth() >> 1, 128 - drawMe.getHeight() >> 1, 0);
        }
        catch(Exception ex)
        {
            g.setColor(0xff0000);
            g.fillRect(0, 0, 128, 128);
        }
        finally
        {
            Runtime.getRuntime().gc();
        }
        menuReady = true;
    }

    /**
     * Draws the game scene while holding the world lock: sky bands, the image ending at y = 71
     * with an animated image below it, actors by depth, the player with its gun, and the lives and
     * score display. Nothing is drawn while paused.
     */
    private void paintGame(Graphics g)
    {
        synchronized(world)
        {
            if(paused)
                return;
            int stripeTop = 0;
            for(int i = 0; i < gradient.length; i++)
            {
                g.setColor(gradient[i]);
                g.fillRect(0, stripeTop, 128, stripeHeight);
                stripeTop += stripeHeight;
            }

            Image image = getImage(10);
            int houseBottom = topOffset + image.getHeight();
            g.drawImage(image, 0, topOffset, 0);
            // Images 4 to 9 cycle with the frame counter.
            image = getImage(4 + frame % 6);
            g.drawImage(image, 0, houseBottom, 0);
            nextCount = 0;
            activeCount = 8;
            // draw actors layer by layer, deferring deeper ones to later passes
            Sprite actors[] = world.sprites;
            // The pass for layer L draws actors whose health is at least L and defers the rest, so
            // health-4 actors are drawn first and health-0 actors last, on top. Only the first 8
            // world sprites are read. Deferred actors are packed into nextActors, which later
            // passes also read from; nextCount never exceeds i, so no unread entry is overwritten.
            for(layer = 4; layer >= 0 && activeCount > 0; layer--)
            {
                for(int i = 0; i < activeCount; i++)
                {
                    Sprite actor = actors[i];
                    if(!actor.alive)
                        continue;
                    if(actor.health < layer)
                    {
                        nextActors[nextCount++] = actor;
                        continue;
                    }
                    // Positions are fixed point with 8 fractional bits; posX 0x1800 is pixel 24.
                    int x = actor.posX >> 8;
                    int y = actor.posY >> 8;
                    int phase = world.frameCounter & 1;
                    switch(actor.type)
                    {
                    case 11:
                        // An explosion draws the actor's frame from an 8-tile strip centred on the
                        // actor.
                        explosionStrip.draw(g, x - (explosionStrip.tileWidth >> 1), y - (explosionStrip.height >> 1), 1, actor.frame, 8);
                        break;
                    case 9:
                        image = getImage(11 + actor.health);
                        int actorTop = y - (image.getHeight() >> 1);
                        if(phase == 0)
                        {
                            // phase is 0 whenever this runs, so only the even entries of widths are
                            // used: index health * 2. Health must stay within 0..4 to index
                            // widths, offsets, yOffsets and images 11..15.
                            short width = widths[(actor.health << 1) + phase];
                            int offsetX = x - (width >> 1);
                            int offsetY = actorTop + offsets[actor.health];
                            g.setColor(73, 131 ,165);
                            g.drawLine(offsetX, offsetY, offsetX + width, offsetY);
                        }
                        g.drawImage(image, x - (image.getWidth() >> 1), actorTop, 0);
                        if((frame & 1) == 0)
                        {
                            // On every other frame a second image, 18 for health 0 to 2 and 19
                            // otherwise, is drawn yOffsets[health] below the actor's top.
                            image = getImage(actor.health <= 2 ? 18 : 19);
                            g.drawImage(image, x - (image.getWidth() >> 1), actorTop + yOffsets[actor.health], 0);
                        }
                        break;
                    default:
                        // Other actors draw image 11 + health centred on their position, with a
                        // line drawn first on even world frames.
                        image = getImage(11 + actor.health);
                        int h = y - (image.getHeight() >> 1);
                        if(phase == 0)
                        {
                            short width = widths[(actor.health << 1) + phase];
                            int offsetX = x - (width >> 1);
                            int offsetY = h + offsets[actor.health];
                            g.setColor(73, 131 ,165);
                            g.drawLine(offsetX, offsetY, offsetX + width, offsetY);
                        }
                        g.drawImage(image, x - (image.getWidth() >> 1), h, 0);
                        break;
                    }
                }

                activeCount = nextCount;
                nextCount = 0;
                actors = nextActors;
            }

            Sprite player = world.player;
            int x = player.posX >> 8;
            // The player's vertical centre is summed in fixed point before the shift: top + boxY +
            // half of boxWidth.
            int y = (player.top + player.boxY + (player.boxWidth >> 1)) >> 8;
            // Type 7 skips this image and draws the crash strip further below instead.
            if(player.type != 7)
            {
                image = getImage(29);
                g.drawImage(image, x - (image.getWidth() >> 1), y - (image.getHeight() >> 1), 0);
            }
            // The gun sits 14 px lower. Types 3 and 4 use the left and right pictures nudged 2 px
            // to their side, type 5 adds a flashing image 7 px lower, type 7 shows the first 8
            // crash frames 27 px higher, and other types show the middle gun.
            y += 14;
            switch(player.type)
            {
            case 3:
                image = getImage(22);
                g.drawImage(image, (x - (image.getWidth() >> 1)) + 2, y, 0);
                leftGunStrip.draw(g, x - (leftGunStrip.tileWidth >> 1), y - (leftGunStrip.height >> 1), 1, player.frame, 3);
                break;
            case 4:
                image = getImage(23);
                g.drawImage(image, (x - (image.getWidth() >> 1)) - 2, y, 0);
                rightGunStrip.draw(g, x - (rightGunStrip.tileWidth >> 1), y - (rightGunStrip.height >> 1), 1, player.frame, 3);
                break;
            default:
                image = getImage(21);
                g.drawImage(image, x - (image.getWidth() >> 1), y, 0);
                midGunStrip.draw(g, x - (midGunStrip.tileWidth >> 1), y - (midGunStrip.height >> 1), 1, player.frame, 3);
                break;
            case 5:
                if((world.frameCounter & 1) == 0)
                {
                    image = getImage(20);
                    g.drawImage(image, x - (image.getWidth() >> 1), y + 7, 0);
                }
                image = getImage(21);
                g.drawImage(image, x - (image.getWidth() >> 1), y, 0);
                midGunStrip.draw(g, x - (midGunStrip.tileWidth >> 1), y - (midGunStrip.height >> 1), 1, player.frame, 3);
                break;
            case 7:
                if(player.frame < 8)
                {
                    y -= crashStrip.height >> 1;
                    int crashTop = y - 27;
                    crashStrip.draw(g, x - (crashStrip.tileWidth >> 1), crashTop, 1, player.frame, 8);
                }
                break;
            }
            image = getImage(27);
            x = 4;
            int hudTop = 3;
            // Draws livesLeft - 1 icons from x = 4, each spaced one icon width plus 3 px apart;
            // the life in play gets no icon.
            for(int i = world.livesLeft - 1; i > 0; i--)
            {
                g.drawImage(image, x, hudTop, 0);
                x += image.getWidth() + 3;
            }

            // Four digits right-aligned 4 px from the right edge, showing input.points.
            x = 128 - (scoreDigits.tileWidth << 2) - 4;
            scoreDigits.draw(g, x, hudTop, 4, input.points, 10);
            if(menuIcon != null)
                g.drawImage(menuIcon, 5, (128 - menuIcon.getHeight()) + 2, 0);
            // The blinking image shows only in the self-playing state, visible two frames out of
            // four.
            if((frame & 2) == 0 && state == 2)
            {
                image = getImage(3);
                g.drawImage(image, 128 - image.getWidth() >> 1, 128 - (64 + image.getHeight() >> 1), 0);
            }
            return;
        }
    }

    /**
     * Runs list choices of script screens. 41 starts a new game in mode 0, 1 or 2 for item id 9,
     * 10 or any other id; choice 1 on 160 returns to the running game; 213 loads the chosen slot;
     * 233 switches the language, stores it and rebuilds the screen with the new strings.
     */
    private void handleCommandCode(int screenId, int choice)
    {
        switch(screenId){
            default:
                break;
            case 41:
                switch(choice){
                    default:
                        menuMode = 2;
                        break;

                    case 9:
                        menuMode = 0;
                        break;

                    case 10:
                        menuMode = 1;
                        break;
                }
                worldBuilt = false;
                startGame();
                break;

            case 160:
                switch(choice){
                    default:
                        break;
                    case 1:
                        goToBaseScreen();
                        setState(4);
                        break;
                }
                break;
            case 213:
                try
                {
                    DataInputStream stream = readRecord(choice);
                    loadGame(stream);
                    // worldBuilt keeps startGame from starting a new session over the game just
                    // loaded.
                    worldBuilt = true;
                    startGame();
                }
                catch(Exception ex)
                {
                    showAlert("RMSError", ex.getMessage(), AlertType.ERROR, Alert.FOREVER);
                }
                break;

            case 233:
                try
                {
                    setLanguage(choice);
                    setOption(6, choice);
                    saveOptions();
                    popScreen(true);
                }
                catch(Exception ex)
                {
                    showAlert("RMSError", ex.getMessage(), AlertType.ERROR, Alert.FOREVER);
                }
                break;
        }
    }

    /**
     * Shows an alert in place of the current displayable; LCDUI returns to that displayable when
     * the alert is dismissed.
     */
    private void showAlert(String title, String text, AlertType type, int timeout)
    {
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(timeout);
        display.setCurrent(alert);
    }

    /**
     * Runs ITEM commands of script screens, selected by screen offset and command offset.
     */
    private void handleEvent(Displayable screen, int screenId, int commandId, int selectedIndex)
    {
        switch(screenId)
        {
        case 82:
            // 82 is the result screen: 304 opens name entry for the high-score table, and any
            // other command returns to the first picture.
            if(commandId == 304)
                showScreen(241);
            else
                setState(1);
            break;

        case 125:
            // From a running game this ends the game and returns to the first picture; otherwise
            // it ends the MIDlet.
            if(commandId == 310)
                if(previousState == 4)
                {
                    pauseGame();
                    setState(1);
                } else
                try
                {
                    destroyApp(false);
                } catch (MIDletStateChangeException e) {}
            break;

        case 221:
            switch(commandId)
            {
            case 306:
                showScreen(110);
                break;

            case 311:
                setState(1);
                break;
            }
            break;

        case 148:
            // Row 0 is the new-slot entry when a free slot exists, so the slot index is then the
            // row minus one; other rows go to confirmation screen 110 with the slot kept in
            // pendingSlot.
            int slot = 0;
            if(findFreeSlot() >= 0)
            {
                if(selectedIndex == 0)
                {
                    showScreen(289);
                    return;
                }
                slot++;
            }
            pendingSlot = selectedIndex - slot;
            showScreen(110);
            break;

        case 289:
            // An empty name gets the default text, since an empty stored name would mark the slot
            // as free.
            TextField textField = (TextField)((Form)screen).get(0);
            nameInput = textField.getString().trim();
            if(nameInput.length() == 0)
                nameInput = texts[37];
            try
            {
                byte data[] = serializeGame();
                saveSlot(nameInput, data);
                data = null;
                // After saving, the three newest screens are closed.
                popScreens(3);
                Runtime.getRuntime().gc();
            }
            catch(Exception ex)
            {
                showAlert("RMSError", ex.getMessage(), AlertType.ERROR, Alert.FOREVER);
            }
            break;

        case 241:
            textField = (TextField)((Form)screen).get(1);
            // Item 1 of the score form is the name field; an empty name gets a default, since an
            // empty name marks an entry as unused.
            String name = textField.getString().trim();
            if(name.length() == 0)
                name = texts[33];
            insertScore(name, points);
            showScreen(221);
            break;

        case 110:
            // 110 is a confirmation whose meaning depends on the screen that opened it: overwrite
            // a save slot for 148, clear the high scores for 221.
            switch(peekScreen())
            {
            case 148:
                try
                {
                    byte data[] = serializeGame();
                    writeRecord(pendingSlot, data);
                    saveOptions();
                    data = null;
                    popScreens(3);
                    Runtime.getRuntime().gc();
                }
                catch(Exception ex)
                {
                    showAlert("RMSError", ex.getMessage(), AlertType.ERROR, Alert.FOREVER);
                }
                break;

            case 221:
                clearScores();
                backOrExit();
                break;
            }
            break;
        }
    }

    /**
     * Decides whether a conditional command appears: on 82, 304 shows only when the score reaches
     * the table; on 148, 306 shows only when a slot is used; on 221, 306 and 311 in state 5 or 306
     * and 308 elsewhere, with 306 shown only when scores are stored. Other cases hide the command.
     */
    private boolean canHandleEvent(int screenId, int commandId)
    {
        switch(screenId)
        {
        case 82:
            if(commandId == 304)
                if(points >= lowestScore())
                    return true;
                else
                    return false;
            break;

        case 160:
            return true;

        case 148:
            if(commandId == 306)
                if(countSlots() != 0)
                    return true;
                else
                    return false;
            break;

        case 221:
            boolean hasScores;
            // A score counts as present when its name is set. Cleared entries hold 0 and have no
            // name.
            hasScores = countScores() == 0 ? false : true;
            if(state == 5)
                switch(commandId)
                {
                case 306:
                    return hasScores;

                case 311:
                    return true;

                default:
                    return false;
                }
            switch(commandId)
            {
            case 306:
                return hasScores;

            case 308:
                return true;

            default:
                return false;
            }
        }
        return false;
    }

    /**
     * Builds screens that the script does not lay out: 140 a two-row on/off choice, 148 the save
     * list, 213 the load list or a notice when empty, 221 the score table, 233 the language list.
     * Other offsets return null.
     */
    private Displayable createScreen(int screenId)
    {
        switch(screenId)
        {
        case 140:
        {
            String title = null;
            // Row 0 means on and row 1 off; row 1 is preselected unless the flag for the choice,
            // bit 1 for 16 or bit 2 for 17, is set.
            int selected = 1;
            switch(menuChoice)
            {
            case 16:
                title = texts[32];
                if(getFlag(1))
                    selected = 0;
                break;

            case 17:
                title = texts[51];
                if(getFlag(2))
                    selected = 0;
                break;
            }
            List list = new List(title, List.EXCLUSIVE);
            list.append(texts[21], null);
            list.append(texts[1], null);
            list.setSelectedIndex(selected, true);
            return list;
        }

        case 148:
        {
            List list = new List(texts[22], List.IMPLICIT);
            int count = countSlots();
            // With a free slot the first row offers a new save and moves the saved names down by
            // one, which handleEvent corrects for on 148.
            if(findFreeSlot() >= 0)
                list.append(texts[43], null);
            // Lists slots 0 to count - 1, relying on the used slots starting at 0, since
            // findFreeSlot fills the lowest free slot first.
            for(int i = 0; i < count; i++)
                list.append(slotName(i), null);
            return list;
        }

        case 213:
        {
            int count = countSlots();
            if(count == 0)
            {
                Form form = new Form(texts[41]);
                form.append(texts[3]);
                return form;
            }
            List list = new List(texts[41], List.IMPLICIT);
            for(int i = 0; i < count; i++)
                list.append(slotName(i), null);
            return list;
        }

        case 221:
        {
            int count = countScores();
            Form form = new Form(texts[48]);
            if(count == 0)
            {
                form.append(texts[3]);
                return form;
            }
            // Each used entry becomes a "1.Name" line followed by an indented line with the score.
            for(int i = 0; i < scoreCount; i++)
            {
                String name = scoreName(i);
                int value = scoreValue(i);
                StringBuffer buffer = new StringBuffer();
                if(name != null)
                {
                    buffer.append(i + 1);
                    buffer.append('.');
                    buffer.append(name);
                    buffer.append("\n    ");
                    buffer.append(value);
                    buffer.append('\n');
                }
                form.append(buffer.toString());
            }
            return form;
        }

        case 233:
        {
            List list = new List(texts[34], List.IMPLICIT);
            for(int i = 0; i < langNames.length; i++)
                list.append(langNames[i], null);
            return list;
        }

        default:
            return null;
        }
    }

    /**
     * Supplies the dynamic items of script screens: the score line on 82 and 241, name fields
     * limited to 8 characters on 241 and 289, and the question on 125, which differs when
     * previousState is 4.
     */
    private Object getScreenItem(int screenId, int itemId, boolean unselectedIcon)
    {
        Object object;
        switch(screenId)
        {
        case 82:
            if(itemId == 27){
                object = texts[25] + " " + points;
            }else{
                object = null;
            }
            break;

        case 241:
            switch(itemId)
            {
            case 25:
                object = texts[25] + " " + points;
                break;

            case 26:
                object = new TextField(texts[29], texts[33], 8, TextField.ANY);
                break;

            default:
                if(itemId == 27){
                    object = texts[25] + " " + points;
                }else{
                    object = null;
                }
                break;
            }
            break;

        case 289:
            object = new TextField(texts[10], texts[37], 8, TextField.ANY);
            break;

        case 125:
            if(previousState == 4){
                object = texts[23];
            }else{
                object = texts[56];
            }
            break;

        default:
            object = null;
            break;
        }
        return object;
    }

    /**
     * Decides whether a conditional item appears. On 64, item 12 shows only from a game, and its
     * other items fall into the checks of 160, where item 0 shows only outside a game, item 1 only
     * from a game and item 2 not at all. Anything else appears unless its id is 18.
     */
    private boolean isItemEnabled(int screenId, int itemId)
    {
        switch(screenId)
        {
        case 64:
            switch(itemId)
            {
            case 12:
                if(previousState == 4){
                    return true;
                }else{
                    return false;
                }
            }
            // fall through

        case 160:
            switch(itemId)
            {
            case 0:
                if(previousState == 4){
                    return false;
                }else{
                    return true;
                }
            case 1:
                if(previousState == 4){
                    return true;
                }else{
                    return false;
                }
            case 2:
                return false;
            }
            break;
        }
        switch(itemId)
        {
        case 16:
            return true;

        case 17:
            return true;

        case 18:
            return false;
        }
        return true;
    }

    /**
     * Reads back the on/off list when it is hidden: a selected row 0 means on. Choice 17 updates
     * sound and flag bit 2; choice 16 updates the backlight, flag bit 1 and the light itself.
     */
    private void applySelection(Displayable screen, int screenId)
    {
        List list;
        boolean selected[];
        switch(screenId)
        {
        case 140:
            list = (List)screen;
            selected = new boolean[2];
            list.getSelectedFlags(selected);
            switch(menuChoice)
            {
            case 17:
                soundOn = selected[0];
                setFlag(2, soundOn);
                break;

            case 16:
                backlightOn = selected[0];
                setFlag(1, backlightOn);
                setBacklight(backlightOn);
                break;
            }
            break;
        }
    }

    /**
     * Readies the world for play: starts a new 128x128 session unless a game was loaded, switches
     * to state 4 unless this is the self-playing session, clears the keys and takes the frame time
     * from the world.
     */
    private void startGame()
    {
        repaintBackground = true;
        if(!worldBuilt)
            world.startSession(128, 128,menuMode < 0 ? 0 : menuMode, layers, this, null);
        if(menuMode >= 0)
            setState(4);
        input.keys = 0;
        frameDelay = world.getCeiling();
        paused = false;
    }

    /**
     * Writes the world into a byte array; getSaveSize only sets the buffer's starting capacity.
     */
    private byte[] serializeGame()
        throws Exception
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(world.getSaveSize());
        DataOutputStream dataOutputStream = new DataOutputStream(buffer);
        world.save(dataOutputStream);
        dataOutputStream.close();
        byte data[] = buffer.toByteArray();
        dataOutputStream = null;
        buffer = null;
        Runtime.getRuntime().gc();
        return data;
    }

    /**
     * Ends the current session under the lock before loading into it, then enters play state 4.
     */
    private void loadGame(DataInputStream stream)
        throws Exception
    {
        pauseGame();
        world.load(stream, layers, this);
        setState(4);
    }

    /**
     * Taking the world lock waits for any update or paint in progress before the session ends;
     * paused then makes paintGame draw nothing.
     */
    private void pauseGame()
    {
        synchronized(world)
        {
            world.end();
            paused = true;
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Handles key presses by state: the first picture opens the menu once drawn, the game-over
     * picture moves on after 10 ticks, the self-playing session stops and opens the menu, and play
     * updates the key bits.
     */
    protected void onKeyPressed(int keyCode)
    {
        switch(state){
            default:
                break;
            case 1:
                if(menuReady)
                    setState(7);
                break;

            case 6:
                if(menuReady && frame > 10)
                    setState(5);
                break;
            case 2:
                pauseGame();
                // state is set to 1 first so that setState records 1 as previousState, and BACK
                // from the menu returns to the first picture rather than the self-playing session.
                state = 1;
                setState(7);
                break;

            case 4:
                // Key bits are 1 left, 2 right, 4 up, 8 down and 16 fire. Each direction clears
                // its opposite, digits 1, 3, 7 and 9 set diagonals, 5 adds fire, and the FIRE game
                // action replaces all bits with 16. The world lock keeps an update from seeing a
                // half-made change.
                synchronized(world)
                {
                    // Star or pound opens the menu; the key is still mapped below.
                    if(keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
                        setState(7);
                    int keys = input.keys;
                    switch(keyCode)
                    {
                    case Canvas.KEY_NUM1:
                        keys |= 4;
                        keys &= -9;
                        keys |= 1;
                        keys &= -3;
                        break;

                    case Canvas.KEY_NUM3:
                        keys |= 4;
                        keys &= -9;
                        keys |= 2;
                        keys &= -2;
                        break;

                    case Canvas.KEY_NUM4:
                        keys |= 1;
                        keys &= -3;
                        break;

                    case Canvas.KEY_NUM6:
                        keys |= 2;
                        keys &= -2;
                        break;

                    case Canvas.KEY_NUM7:
                        keys |= 8;
                        keys &= -5;
                        keys |= 1;
                        keys &= -3;
                        break;

                    case Canvas.KEY_NUM9:
                        keys |= 8;
                        keys &= -5;
                        keys |= 2;
                        keys &= -2;
                        break;

                    case Canvas.KEY_NUM2:
                        keys |= 4;
                        keys &= -9;
                        break;

                    case Canvas.KEY_NUM5:
                        keys |= 0x10;
                        break;

                    case Canvas.KEY_NUM8:
                        keys |= 8;
                        keys &= -5;
                        break;

                    default:
                        switch(canvas.getGameAction(keyCode))
                        {
                        case Canvas.UP:
                            keys |= 4;
                            keys &= -9;
                            break;

                        case Canvas.DOWN:
                            keys |= 8;
                            keys &= -5;
                            break;

                        case Canvas.LEFT:
                            keys |= 1;
                            keys &= -3;
                            break;

                        case Canvas.RIGHT:
                            keys |= 2;
                            keys &= -2;
                            break;

                        case Canvas.FIRE:
                            keys = 16;
                            break;
                        }
                        break;
                    }
                    input.keys = keys;
                    break;
                }
        }
    }

    /**
     * Clears the bits that the released key set, in every state; releasing a key with no mapping
     * clears all bits.
     */
    protected void onKeyReleased(int keyCode)
    {
        int keys = input.keys;
        switch(keyCode)
        {
        case Canvas.KEY_NUM1:
            keys &= -5;
            keys &= -2;
            break;

        case Canvas.KEY_NUM3:
            keys &= -5;
            keys &= -3;
            break;

        case Canvas.KEY_NUM4:
            keys &= -2;
            break;

        case Canvas.KEY_NUM6:
            keys &= -3;
            break;

        case Canvas.KEY_NUM7:
            keys &= -9;
            keys &= -2;
            break;

        case Canvas.KEY_NUM9:
            keys &= -9;
            keys &= -3;
            break;

        case Canvas.KEY_NUM2:
            keys &= -5;
            break;

        case Canvas.KEY_NUM5:
            keys &= -17;
            break;

        case Canvas.KEY_NUM8:
            keys &= -9;
            break;

        default:
            switch(canvas.getGameAction(keyCode))
            {
            case Canvas.UP:
                keys &= -5;
                break;

            case Canvas.DOWN:
                keys &= -9;
                break;

            case Canvas.LEFT:
                keys &= -2;
                break;

            case Canvas.RIGHT:
                keys &= -3;
                break;

            case Canvas.FIRE:
                keys &= -17;
                break;

            default:
                keys = 0;
                break;
            }
            break;
        }
        input.keys = keys;
    }

    /**
     * Saves the options if they changed, reporting a failure in an alert, then lets the update
     * loop end and resets the world.
     */
    private void shutdown()
    {
        if(dirty)
            try{
                saveOptions();
            }catch(Exception ex){
                showAlert("RMSError", ex.getMessage(), AlertType.ERROR, Alert.FOREVER);
            }
        running = false;
        if(world != null)
            world.reset();
    }

    /**
     * Accepts pendingSound when its priority beats the current one or the current one has run out,
     * and keeps it for its delay; otherwise drops the request. Example: while melody 4 (priority
     * 1, 32000 ms) plays, melody 2 (priority 2) is accepted at once, and a request for melody 1
     * (priority 0) within the next 1099 ms is dropped.
     */
    void scheduleSound()
    {
        if(pendingSound >= 0 && pendingSound < melodies.length && (melodies[pendingSound].priority > lastSoundPriority || soundUntil <= now))
        {
            lastSoundPriority = melodies[pendingSound].priority;
            soundUntil = now + melodies[pendingSound].delay;
            currentSound = pendingSound;
            return;
        }
        pendingSound = -1;
    }

    /**
     * Entry point for sound requests: types 2 and 5 both ask for melody 2, and other types rerun
     * the check on whatever is pending. Returns 0 in every case.
     */
    public int requestSound(int soundType)
    {
        switch(soundType)
        {
        case 2:
            pendingSound = 2;
            break;

        case 5:
            pendingSound = 2;
            break;
        }
        scheduleSound();
        return 0;
    }

    /**
     * Builds the tiled strips and the sky once the images are loaded, so it must follow
     * loadResources. The sky fills the area above image 10 in bands of stripeHeight px, counted
     * rounding up, with colours running from start toward end by i / n, so the last band stops one
     * step short of the end colour. Example: a 41 px image gives topOffset 30 and 6 bands, and red
     * for band 3 is 68 + 102 * 3 / 6 = 119. setColor ignores the top byte.
     */
    private void initSprites()
    {
        scoreDigits = new TiledImage(getImage(28), 10);
        leftGunStrip = new TiledImage(getImage(25), 3, false);
        midGunStrip = new TiledImage(getImage(24), 3, false);
        rightGunStrip = new TiledImage(getImage(26), 3, false);
        explosionStrip = new TiledImage(getImage(16), 8, false);
        crashStrip = new TiledImage(getImage(17), 8, false);
        topOffset = 71 - getImage(10).getHeight();
        int top = topOffset;
        int stripe = stripeHeight;
        int startColor = 0x449bf1;
        int endColor = 0xaae4ff;
        gradient = new int[(top + stripe - 1) / stripe];
        int r1 = startColor >>> 16 & 0xff;
        int r2 = (endColor >>> 16 & 0xff) - r1;
        int gg1 = startColor >>> 8 & 0xff;
        int gg2 = (endColor >>> 8 & 0xff) - gg1;
        int bb1 = startColor & 0xff;
        int bb2 = (endColor & 0xff) - bb1;
        int n = gradient.length;
        for(int i = 0; i < n; i++){
            gradient[i] = 0xff000000 |
                            ((r1 + (r2 * i / n) & 0xff) << 16) | ((gg1 + (gg2 * i / n) & 0xff) << 8) | (bb1 + (bb2 * i / n) & 0xff);
        }

    }
}
