import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The MIDlet in MicroEmulator's headless mode, in this JVM (system class loader, so the game's
 * statics are the ones the tests see), driven as a player drives it: keys through the emulator
 * while the game thread paints a frame every 66 ms. Key events and paints both run on the
 * emulator's event thread, so no key falls between a frame's input and its clearing of the bits.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static void start() {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "Euro2008S40", "--propertiesjad", "target/euro2008s40.jad"});
    }

    /** Starts the MIDlet unless it runs, and waits for the main menu. */
    static void mainMenu() {
        if (GameCanvas.midlet == null) start();
        await("main menu", 15000, () -> screen() == 1 && (state() == 2 || state() == 3));
    }

    static GameCanvas canvas() { return (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent(); }

    static void key(int key, boolean down) {
        if (MIDletBridge.getMIDletContext(GameCanvas.midlet) == null) return; // the MIDlet has ended
        DisplayAccess keypad = MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess();
        if (down) keypad.keyPressed(key);
        else keypad.keyReleased(key);
    }

    /** Holds a key for two frames, and in a menu until a frame has taken it, then lets it go. */
    static void press(int key) {
        key(key, true);
        if (MIDletBridge.getMIDletContext(GameCanvas.midlet) != null) between(() -> {}); // key delivered
        sleep(140);
        if (state() == 2 || state() == 3) await("a frame", 3000, () -> GameCanvas.flags == 0);
        key(key, false);
        sleep(80);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) press(key);
    }

    /** Moves the selection down {@code index} items from the top and fires. */
    static void choose(int index) {
        press(DOWN, index);
        press(FIRE);
    }

    static int screen() { return num(TournamentCanvas.class, "screenId"); }

    static int state() { return num(GameCanvas.class, "menuState"); }

    static int phase() { return num(GameCanvas.class, "matchPhase"); }

    /** Skips the walk-on with fire and waits for the kick-off. */
    static void kickOff() {
        await("match", 20000, () -> state() == 5);
        while (phase() == 2) press(FIRE);
        await("kick-off", 10000, () -> phase() == 4096);
    }

    /** Plays on with a 20 ms match minute, confirming the interval, up to the full-time statistics. */
    static void toFullTime() {
        GameCanvas.timeScale = 20;
        long end = System.currentTimeMillis() + 60000;
        while (!(state() == 2 && screen() == 21)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no full time");
            if (state() == 3 && screen() == 21 || phase() == 2 || phase() == 16) press(FIRE);
            else sleep(100);
        }
    }

    /** Left soft key, Quit, Yes. */
    static void quitMatch() {
        press(SOFT1);
        await("in-match menu", 10000, () -> state() == 3 && screen() == 22);
        choose(5);
        choose(0);
        mainMenu();
    }

    /** After a test: leaves any match or screen for the main menu, so one failure stays one. */
    static void recover() {
        for (int i = 0; i < 12 && MIDletBridge.getMIDletContext(GameCanvas.midlet) != null
                && !(screen() == 1 && (state() == 2 || state() == 3)); i++) {
            if (state() == 5 || state() == 9) quitMatch();
            else if (state() == 2 || state() == 3) press(screen() == 21 || screen() == 26 ? FIRE : SOFT2);
            else sleep(500);
        }
    }

    static void await(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", screen " + screen() + ")");
            sleep(20);
        }
    }

    /** Runs {@code r} on the event thread between two frames, so the game's state holds still. */
    static void between(Runnable r) {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Display.getDisplay(GameCanvas.midlet).callSerially(() -> {
            try {
                r.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof AssertionError) throw (AssertionError) e.getCause();
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static byte[] record() {
        try {
            RecordStore rs = RecordStore.openRecordStore("EURO2008", false);
            byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError("no record EURO2008", e);
        }
    }

    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Class<?> c, String name) { return ((Number) get(c, name)).intValue(); }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private static method of the game. */
    static Object call(Class<?> c, String name, Object... args) {
        try {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
