/*
 * Drives the game MIDlet inside a headless MicroEmulator and checks start-up, sound requests, pack
 * reading, the cosine table and shutdown through the game's static members. The helpers resolve
 * classes through the MIDlet's class loader, find methods by name and argument count, and read
 * fields by reflection. The tests share one MIDlet and its sound state in name order: the first
 * stores the MIDlet, the second relies on track 6 still playing, and the last destroys it, so it
 * must stay last.
 */
import static org.junit.Assert.*;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, headless, in this process. The host loads the game's classes
 * in its own class loader, so their static members are reached by reflection. One MIDlet a JVM:
 * the tests run in name order and quit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftFAF5Test {

    /**
     * Set by the first test; every helper below needs it, so none works before that test has run.
     */
    static MIDlet midlet;

    static Class<?> game(String name) throws Throwable {
        // Passing true runs the class's static initializer if it has not run yet.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object call(String cls, String name, Object... args) throws Throwable {
        for(Method m : game(cls).getDeclaredMethods()) {
            // The first declared method with this name and argument count is taken; argument types
            // are not compared.
            if(m.getName().equals(name) && m.getParameterCount() == args.length) {
                // A method handle, because reflection's generated accessors would be loaded by the
                // host's class loader, which cannot reach them.
                m.setAccessible(true);
                // No receiver is passed, so only static methods can be called; invokeWithArguments
                // unboxes Integer arguments to int and boxes primitive results, hence the casts in
                // callers.
                return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Field field(String cls, String name) throws Throwable {
        Field f = game(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Throwable {
        // A null receiver reads a static field; primitive values come back boxed.
        return field(cls, name).get(null);
    }

    static boolean playing(int track) throws Throwable {
        return (Boolean)call("SoundManager", "isPlaying", track);
    }

    static int state(int track) throws Throwable {
        return ((Player[])get("SoundManager", "players"))[track].getState();
    }

    static void waitPlaying(int track, boolean expected) throws Throwable {
        // Playback is requested, not started at once, so this polls every 5 ms for up to 2000
        // tries, then asserts once more so a timeout fails with the track in the message.
        for(int i = 0; i < 2000 && playing(track) != expected; i++) {
            Thread.sleep(5);
        }
        assertEquals("track " + track + " playing", expected, playing(track));
    }

    @Test
    public void a_startShowsCanvasLoadsDataAndPlaysLevelTrack() throws Throwable {
        Headless.main(new String[] {"GloftFAF5"});
        midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("GloftFAF5", midlet.getClass().getName());
        // The level track is 6 plus levelTable[stateIndex[1]][0]; level 0 holds 0, so 6 + 0 = 6.
        waitPlaying(6, true);

        Object canvas = get("GloftFAF5", "gameCanvas");
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals("Level 1", call("SoundManager", "getString", 0));
        assertNotNull(get("GameCanvas", "image"));
        // Entry 0 is the cosine of angle 0, scaled by 4096.
        assertEquals(4096, call("SoundManager", "cosineLookup", 0));

        // Resume after a pause keeps the same canvas.
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        host.startApp();
        assertSame(canvas, get("GloftFAF5", "gameCanvas"));
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void b_levelTrackLetsOnlyTracksOneAndTwoThrough() throws Throwable {
        assertTrue(playing(6));
        call("SoundManager", "requestPlay", 3);
        // With track 6 playing, a request for track 3 leaves command at 0, so nothing was queued,
        // while track 1 below is accepted.
        assertEquals(0, get("SoundManager", "command"));
        call("SoundManager", "requestPlay", 1);
        waitPlaying(1, true);
        // Only one track plays at a time.
        assertFalse(playing(6));
    }

    @Test
    public void c_packEntriesReadForwardsAndBackwards() throws Throwable {
        call("SoundManager", "openResource", get("GameCanvas", "DATA_PACK"));
        byte table[] = (byte[])call("SoundManager", "readEntry", 2);
        assertEquals(1024, table.length);
        // The first two bytes read little-endian give 4096, the table's value at angle 0.
        assertEquals(4096, (table[0] & 0xff) | (table[1] & 0xff) << 8);
        byte strings[] = (byte[])call("SoundManager", "readEntry", 0);
        // The leading byte 3 matches the three strings, index 3 giving null below.
        assertEquals(3, strings[0]);
        byte image[] = (byte[])call("SoundManager", "readEntry", 1);
        assertEquals("PNG", new String(image, 1, 3, "US-ASCII"));
        // A PNG starts with a byte then "PNG" and ends with the IEND type followed by its 4-byte
        // CRC.
        assertEquals("IEND", new String(image, image.length - 8, 4, "US-ASCII"));

        // Indexes -1 and 3 both give null, so entries run from 0 to 2.
        assertNull(call("SoundManager", "readEntry", -1));
        assertNull(call("SoundManager", "readEntry", 3));

        assertEquals("Caf\u00e9 ready", call("SoundManager", "getString", 2));
        assertNull(call("SoundManager", "getString", 3));
        call("SoundManager", "closeResource");
    }

    @Test
    public void d_cosineTableAndRandomRange() throws Throwable {
        // A full turn is 2048: 512 is a quarter (0), 1024 a half (-4096), and 2100 wraps like 52,
        // matching -52 at 4044.
        int expected[][] = {
            {512, 0}, {768, -2896}, {1024, -4096}, {1280, -2896}, {1536, 0}, {1792, 2896},
            {2048, 4096}, {2100, 4044}, {-52, 4044}
        };
        for(int[] e : expected) {
            assertEquals("angle " + e[0], e[1], call("SoundManager", "cosineLookup", e[0]));
        }

        for(int i = 0; i < 1000; i++) {
            int r = (Integer)call("SoundManager", "randomRange", -3, 4);
            assertTrue(r >= -3 && r < 4);
        }
        // Results fall in the half-open range [low, high); equal bounds return that bound.
        assertEquals(5, call("SoundManager", "randomRange", 5, 5));
    }

    @Test
    public void e_soundPlaysStopsResetsAndObeysSetting() throws Throwable {
        call("SoundManager", "requestPlay", 3);
        waitPlaying(3, true);
        call("SoundManager", "requestStop", 3);
        waitPlaying(3, false);
        // Stopped and deallocated (REALIZED), not ended by itself (CLOSED).
        assertEquals(Player.REALIZED, state(3));

        call("SoundManager", "requestPlay", 4);
        waitPlaying(4, true);
        call("SoundManager", "requestReset");
        waitPlaying(4, false);
        assertEquals(Player.REALIZED, state(4));

        // With sound off, a play request is dropped: command stays 0 even after 300 ms.
        field("GameCanvas", "soundEnabled").set(null, 0);
        call("SoundManager", "requestPlay", 5);
        Thread.sleep(300);
        assertEquals(0, get("SoundManager", "command"));
        assertFalse(playing(5));
        field("GameCanvas", "soundEnabled").set(null, 1);
        call("SoundManager", "requestPlay", 5);
        waitPlaying(5, true);
    }

    @Test
    public void f_quitStopsPlayersEndsLoopAndNotifiesHost() throws Throwable {
        call("SoundManager", "requestPlay", 7);
        waitPlaying(7, true);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);

        for(int i = 0; i < 9; i++) {
            assertFalse("track " + i, playing(i));
        }
        // The paint loop sleeps 62 ms per frame, so an unchanged count after 300 ms means the loop
        // has ended.
        int frame = (Integer)get("GameCanvas", "frame");
        Thread.sleep(300);
        assertEquals(frame, get("GameCanvas", "frame"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
