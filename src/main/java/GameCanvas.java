import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and thread: loads the data and sound packs through SoundManager, starts the
 * level's track, then repaints until shutdown.
 */
final class GameCanvas extends Canvas implements Runnable {

    static final String DATA_PACK = "/data.pak";
    static final String SOUND_PACK = "/sound.pak";

    /**
     * 1 turns sound on; with 0, requestPlay leaves command at 0 and nothing starts.
     */
    static int soundEnabled = 1;
    // One row per level; [0] picks the level's track, slot 6 plus that value.
    static int levelTable[][] = {
        { 0 }
    };
    /**
     * [1] picks the row of levelTable, so with one row it must stay 0.
     */
    static int stateIndex[] = new int[2];

    /**
     * Volatile, because shutdown runs on another thread than the loop that reads this.
     */
    private static volatile boolean running = true;
    private static Image image;
    private static String strings[];
    private static int frame;

    public final void run() {
        try {
            SoundManager.openResource(DATA_PACK);
            SoundManager.loadStringTable(0, 0);
            // getString gives null past the last string.
            Vector loaded = new Vector();
            String line;
            while((line = SoundManager.getString(loaded.size())) != null) {
                loaded.addElement(line);
            }
            strings = new String[loaded.size()];
            loaded.copyInto(strings);
            Image loadedImage = SoundManager.loadImage(1);
            SoundManager.initCosineTable(2);
            // Set last, because paint draws nothing until the image is there.
            image = loadedImage;

            SoundManager.openResource(SOUND_PACK);
            SoundManager.initPlayers();
            // Nine players, one per track, 0 to 8.
            for(int i = 0; i < 9; i++) {
                SoundManager.createPlayer(i);
            }
            SoundManager.closeResource();
        } catch(IOException _ex) {
            // If either pack fails, the loop never starts. paint then stays black if the image was
            // not set.
            return;
        }
        // Level 0 gives track 6.
        SoundManager.requestPlay(6 + levelTable[stateIndex[1]][0]);

        while(running) {
            frame++;
            repaint();
            try {
                // About 16 frames a second.
                Thread.sleep(62L);
            } catch(InterruptedException _ex) { }
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The host may paint before run() has loaded anything.
        if(image == null) {
            return;
        }
        // The table's values are scaled by 4096; the image swings 16 pixels either way.
        int x = (getWidth() - image.getWidth()) / 2 + (SoundManager.cosineLookup(frame << 5) >> 8);
        g.drawImage(image, x, 8, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        int lineHeight = g.getFont().getHeight();
        // strings is set before image, so it is never null once image is.
        for(int i = 0; i < strings.length; i++) {
            g.drawString(strings[i], 4, 16 + image.getHeight() + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void shutdown() {
        running = false;
        // The worker may get no further pass once the MIDlet is destroyed, so players stop here.
        SoundManager.stopAllPlayers();
        try {
            SoundManager.closeResource();
        } catch(IOException _ex) { }
    }
}
