/*
 * Runs the real startup MIDlet in MicroEmulator and gives tests the tools to drive it. start sends
 * System.out through a tee, launches the emulator and waits for the title, and stop restores the
 * output and destroys a MIDlet that is still alive. key, choose and command go into the MIDlet's
 * own handlers, while await polls for a condition with a timeout. get, set and call reach fields
 * and methods that are not public by searching the class and its superclasses.
 */
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real startup MIDlet in MicroEmulator, headless and with its record store in memory,
 * and drives it as a player would: keys through onKeyPressed, commands through commandAction.
 */
public abstract class MidletTestCase {
    /**
     * The running MIDlet. awaitTitle sets it again after each start or restart.
     */
    protected startup midlet;
    /**
     * Everything printed since the last start or restart. The real stream is kept in out so stop
     * can put it back.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream out = System.out;

    protected void start() throws Exception {
        // The tee keeps output visible on the console while tests search it through printed.
        System.setOut(new PrintStream(new TeeStream(printed, out), true));
        // Starts the emulator headless and loads the startup class through the system class
        // loader, so tests can cast it and read its fields.
        Headless.main(new String[] {"--appclassloader", "system", "startup"});
        awaitTitle();
    }

    /** Starts the MIDlet again in the same emulator, so on the same record store. */
    protected void restart() throws Exception {
        // Clears the captured output, so checks after a restart see only what the new run printed.
        printed.reset();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitTitle();
    }

    private void awaitTitle() {
        midlet = (startup) MIDletBridge.getCurrentMIDlet();
        // Waits for the title, for the menu to be ready and for the intro tune to stop playing, so
        // a key pressed next is not lost to the intro.
        await("the title and its tune's turn", () -> midlet.state == 1 && midlet.menuReady && !(Boolean) get(midlet, "introPlaying"));
    }

    @After
    public void stop() throws Exception {
        System.setOut(out);
        // A test may have ended the MIDlet itself through Exit, so it is destroyed only while the
        // destroyed field is still false.
        if (midlet != null && !(Boolean) get(midlet, "destroyed")) {
            midlet.destroyApp(true);
        }
    }

    protected String printed() {
        return printed.toString();
    }

    protected static void await(String what, BooleanSupplier condition) {
        // A condition that stays false for two minutes fails the test and names what was awaited.
        // Checks are made every 5 milliseconds.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected HelicopterSession world() {
        return (HelicopterSession) get(midlet, "world");
    }

    protected String[] texts() {
        return (String[]) get(midlet, "texts");
    }

    /** Presses and releases a key. */
    protected void key(int keyCode) {
        // Presses and releases at once, so no key stays held after the call.
        midlet.onKeyPressed(keyCode);
        midlet.onKeyReleased(keyCode);
    }

    /** Chooses the row with this text on the current List, as its select key does. */
    protected void choose(String row) {
        List list = (List) midlet.screen;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                // Selects the row first, so the MIDlet sees it as the list's selected row when it
                // handles SELECT_COMMAND.
                list.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no row " + row + " on " + list.getTitle());
    }

    /** Gives the current screen's own command with this label. */
    protected void command(String label) {
        Displayable screen = midlet.screen;
        // The screen's commands are read through a method that is not public, so only that
        // screen's own commands can be given.
        for (Object c : (Vector<?>) call(screen, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                midlet.commandAction((Command) c, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle());
    }

    /** Opens the menu from the title and starts a game at this difficulty. */
    protected void newGame(String difficulty) {
        await("the title's picture", () -> midlet.menuReady);
        key(53);
        choose("New game");
        choose(difficulty);
        // Returns only once play has begun and the world is in state 2.
        await("play", () -> midlet.state == 4 && world().getState() == 2);
    }

    protected static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Searches from the object's own class up to Object, so fields a superclass declares are
        // found as well.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method that is not public, by name. */
    protected static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Methods are matched by name and argument count only, so with overloads of the
                // same arity the first one found is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Rethrows the method's own exception as the cause, so a test can read its
                        // message through getCause.
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a;
        private final java.io.OutputStream b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        /**
         * Synchronized so both streams get each byte in the same order when several threads print.
         */
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }
}
