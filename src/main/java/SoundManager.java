/*
 * Reads packed resource files and drives MIDI playback. openResource parses a header of
 * little-endian entry offsets. After that, seekToEntry and readEntry fetch single entries,
 * skipping forward or reopening the stream to move back. Images, a cosine table and a per-language
 * string table are built from entries of the open file. All reads share one static stream and its
 * streamPosition counter, so openResource must run before any entry read. Sound requests from
 * other threads are packed into the synchronized command field and carried out by a background
 * thread that initPlayers starts.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager implements Runnable {

    /**
     * Only index 2, audio/midi, is used in this code, by createPlayer.
     */
    private static final String soundMimeTypes[] = {
        "unknown", 
        "audio/x-wav", 
        "audio/midi", 
        "audio/mpeg", 
        "ott", 
        "audio/amr", 
        "application/x-smaf", 
        "audio/basic", 
        "audio/x-vorbis", 
        "audio/3gpp", 
        "audio/amr-wb", 
        "audio/amr-wb+", 
        "audio/x-gsm", 
        "audio/x-gsmefr", 
        "audio/qcelp", 
        "audio/spmidi", 
        "audio/x-realaudio", 
        "audio/x-aiff", 
        "audio/x-ms-wma"
    };

    private static byte buffer[];
    private static InputStream resourceStream;
    private static String resourceName;
    private static int entryCount;
    /**
     * Entry starts relative to the end of the header, with one extra slot holding the end of the
     * last entry.
     */
    private static int entryOffsets[];
    /**
     * Header size, 4 bytes for the count plus 4 per offset; for 3 entries it is 16.
     */
    private static int dataOffset;
    private static int entrySizes[];
    /**
     * Absolute count of bytes consumed from the stream; -1 after closeResource.
     */
    private static int streamPosition;
    private static Random random;
    private static short cosineTable[];
    private static int stringCount;
    private static byte stringData[][];
    private static Player players[];
    /**
     * Packed request: the high byte is the request type (1 play, 2 stop, 3 stop all), the low byte
     * is the track.
     */
    private static int command;
    private static long lastTickTime;
    
    static boolean openResource(String name) throws IOException {
        // This is a reference comparison, so only the very same String object counts as already
        // open.
        if(name == resourceName) {
            return true;
        }

        if(resourceStream != null) {
            resourceStream.close();
        }

        resourceName = name;
        resourceStream = name.getClass().getResourceAsStream(name);
        streamPosition = 0;
        entryCount = readLittleEndianInt();
        dataOffset = 4;

        if(entryOffsets != null) {
            entryOffsets = null;
        }

        entryOffsets = new int[entryCount + 1];

        if(entrySizes != null) {
            entrySizes = null;
        }

        entrySizes = new int[entryCount];
        entryOffsets[0] = 0;
        for(int i = 0; i < entryCount; i++) {
            entryOffsets[i + 1] = readLittleEndianInt();
            dataOffset += 4;
            // One byte less than the gap because seekToEntry consumes each entry's leading byte;
            // offsets 0 and 10 give a size of 9.
            entrySizes[i] = (entryOffsets[i + 1] - entryOffsets[i]) - 1;
        }
        return true;
    }

    static void seekToEntry(int entryIndex) throws IOException {
        // The absolute target is the header size plus the relative offset. After openResource,
        // streamPosition already equals dataOffset, so entry 0 needs no skip.
        int skipBytes = entryOffsets[entryIndex] + dataOffset;
        if(streamPosition == skipBytes) {
            readRawByte();
            return;
        }
        // The stream cannot move backward, so it is reopened and skipped from byte 0.
        if(streamPosition > skipBytes) {
            resourceStream.close();
            resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            streamPosition = 0;
        } else {
            skipBytes -= streamPosition;
        }
        skipBytes(skipBytes);
        readRawByte();
    }

    static void skipBytes(int n) throws IOException {
        if(buffer == null) {
            buffer = new byte[256];
        }
        // Reads into a 256-byte scratch buffer, at most 256 bytes per call. streamPosition
        // advances by the requested count, not by what read returns.
        while(n > 256) {
            resourceStream.read(buffer, 0, 256);
            streamPosition += 256;
            n -= 256;
        }
        if(n > 0) {
            resourceStream.read(buffer, 0, n);
            streamPosition += n;
        }
    }

    static void closeResource() throws IOException {
        if(resourceName != null) {
            if(resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
            // Clearing resourceName makes the next openResource reopen, even for the same name.
            streamPosition = -1;
            resourceName = null;
        }
    }

    static int readRawByte() throws IOException {
        int b = resourceStream.read();
        // End of stream (-1) is returned without moving the position.
        if(b >= 0) {
            streamPosition++;
        }
        return b;
    }

    static int readIntoBuffer(byte image[], int offset) throws IOException {
        int bytesRead = resourceStream.read(image, offset, 6);
        streamPosition += bytesRead;
        return bytesRead;
    }

    static byte[] readEntry(int entryIndex) {
        try {
            // An out-of-range index returns null. Read failures are rethrown unchecked, so callers
            // need no throws clause.
            if(entryIndex < 0 || entryIndex >= entryCount) {
                return null;
            }
            seekToEntry(entryIndex);
            byte data[] = new byte[entrySizes[entryIndex]];
            int bytesRead = resourceStream.read(data);
            streamPosition += bytesRead;
            return data;
        } catch(Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    static int readUnsignedByte()
        throws IOException {
        return readRawByte() & 0xff;
    }

    static int readUnsignedShort()
        throws IOException {
        // Little-endian: the left operand is read first, so bytes 0x34, 0x12 give 0x1234.
        return (readRawByte() & 0xff) | (readRawByte() & 0xff) << 8;
    }

    static int readLittleEndianInt()
        throws IOException {
        return (readRawByte() & 0xff) | (readRawByte() & 0xff) << 8 | (readRawByte() & 0xff) << 16 | 
            (readRawByte() & 0xff) << 24;
    }

    static Image loadImage(int entryIndex) {
        byte image[] = readEntry(entryIndex);
        return Image.createImage(image, 0, image.length);
    }

    static void initCosineTable(int entryIndex)
        throws IOException {
        // Always reads entry 2, whatever entryIndex is passed.
        seekToEntry(2);

        if(cosineTable != null) {
            cosineTable = null;
        }

        // Only indices 0 to 511 are filled; the rest stay zero, including index 512, which
        // cosineLookup can read.
        cosineTable = new short[2048];
        for(int i = 0; i < 512; i++) {
            cosineTable[i] = (short)((readRawByte() & 0xff) | (readRawByte() & 0xff) << 8);
        }
        // The generator is created here, so randomRange needs this call first.
        random = new Random(System.currentTimeMillis());
    }

    static int scaleBy16(int a) {
        // Multiplies by 16, so 3 gives 48.
        return a << 4;
    }

    static int randomRange(int minVal, int maxVal) {
        if(maxVal != minVal) {
            int val = random.nextInt();
            if(val < 0) {
                val = -val;
            }
            // The result lies in [minVal, maxVal): for 5 and 8, a draw of 10 gives 5 + 10 % 3 = 6.
            return minVal + val % (maxVal - minVal);
        } else {
            return maxVal;
        }
    }

    static int cosineLookup(int a) {
        // Mirroring negatives uses the even symmetry of cosine. The mask then wraps the angle to a
        // 2048-unit turn with 512-unit quarters.
        if(a < 0) {
            a = -a;
        }

        a &= 2047;
        if(a <= 512) {
            return cosineTable[a];
        }

        if(a < 1024) {
            // Second quarter mirrors the first and is negated, so 768 reads -cosineTable[256].
            return -cosineTable[1024 - a];
        }

        if(a <= 1536) {
            // Third quarter is the negated first, so 1280 reads -cosineTable[256].
            return -cosineTable[a - 1024];
        } else {
            // Fourth quarter mirrors back, so 1792 reads cosineTable[256].
            return cosineTable[2048 - a];
        }
    }

    static void loadStringTable(int ignored, int language)
        throws IOException {
        resetStringTable();
        seekToEntry(0);

        stringCount = readUnsignedShort();

        int offsets[] = new int[stringCount + 1];

        // Skips the offset tables of earlier languages at 2 bytes per string; 100 strings and
        // language 2 skip 400 bytes.
        skipBytes(stringCount * language << 1);

        for(int i = 0; i < stringCount; i++) {
            offsets[i] = readUnsignedShort();
        }

        skipBytes((1 - language - 1) * stringCount << 1);
        stringData = new byte[stringCount][];

        // pos tracks bytes consumed since the string data began. Each string is one length byte
        // plus its bytes, so pos becomes offset + 1 + length, and the next skip covers only the
        // gap. Offset 0 with length 5 gives pos 6, so a string at offset 6 needs no skip.
        int pos = 0;
        for(int i = 0; i < stringCount; i++) {
            skipBytes(offsets[i] - pos);
            int len = readRawByte() & 0xff;
            stringData[i] = new byte[len];
            int bytesRead = resourceStream.read(stringData[i]);
            streamPosition += bytesRead;
            pos = len + (offsets[i] + 1);
        }
    }

    static void resetStringTable() {
        stringCount = 0;
        stringData = null;
    }

    static String getString(int stringIndex) {
        try {
            // A reset table or a bad index throws, and any exception yields null.
            return new String(stringData[stringIndex], "UTF-8");
        } catch(Exception _ex) {
            return null;
        }
    }

    public final void run() {
        while(true) {
            lastTickTime = System.currentTimeMillis();
            int request;
            // The command is taken and cleared in one step, so each request runs once unless
            // posted again, and one posted meanwhile waits for the next pass.
            synchronized(SoundManager.class) {
                request = command;
                command = 0;
            }
            // high byte holds the request type, low byte the track index
            int requestType = (request >> 8) & 0xff;
            int trackId = request & 0xff;
            switch(requestType) {
                case 1:
                    if(trackId < 0 || GameCanvas.soundEnabled == 0 || players[trackId] == null || isPlaying(trackId)) {
                        break;
                    }
                    try {
                        stopAllPlayers();
                        players[trackId].start();
                    } catch(Exception _ex) { }
                    break;
                case 2:
                    stopPlayer(trackId);
                    break;
                case 3:
                    stopAllPlayers();
                    break;
            }
            // Busy-waits with yields so each pass takes at least 62 ms, about 16 passes a second.
            while(System.currentTimeMillis() - lastTickTime < 62L) {
                Thread.yield();
            }
        }
    }

    static void initPlayers() {
        if(players != null) {
            players = null;
        }

        // Nine player slots. Each call starts another command thread.
        players = new Player[9];
        (new Thread(new SoundManager())).start();
    }

    static void createPlayer(int playerIndex) {
        if(playerIndex < 0 || players[playerIndex] != null) {
            return;
        }
        try {
            // The player slot index doubles as the entry index in the currently open resource.
            // Realizing and prefetching now shortens the delay when play starts.
            players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(readEntry(playerIndex)), soundMimeTypes[2]);
            players[playerIndex].realize();
            players[playerIndex].prefetch();
        } catch(Exception _ex) { }
    }

    static synchronized void requestPlay(int trackId) {
        // While the player at 6 plus the current level's first table value is playing, only tracks
        // 1 and 2 get through.
        if(isPlaying(6 + GameCanvas.levelTable[GameCanvas.stateIndex[1]][0]) && trackId != 1 && trackId != 2) {
            return;
        }
        // Play is type 1, so track 3 encodes as 259. A request not yet taken by the thread is
        // overwritten.
        command = 256 + trackId;
    }

    static synchronized void requestStop(int trackId) {
        // Stop is type 2, so track 4 encodes as 516.
        command = 512 + trackId;
    }

    private static void stopPlayer(int trackId) {
        try {
            if(trackId < 0 || trackId >= 9 || players[trackId] == null) {
                return;
            }
            players[trackId].stop();
            // Deallocating frees the prefetched resources, so the next start must acquire them
            // again.
            players[trackId].deallocate();
        } catch(Exception _ex) { }
    }

    static boolean isPlaying(int trackId) {
        if(trackId == -1 || players == null || players[trackId] == null) {
            return false;
        }
        // Only the STARTED state counts as playing; a realized or prefetched player does not.
        if(players[trackId].getState() == Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    static synchronized void requestReset() {
        // Type 3 with track 0 stops every slot.
        command = 768;
    }

    static void stopAllPlayers() {
        for(int i = 0; i < 9; i++) {
            stopPlayer(i);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable passes through unchanged. The
        // return type lets callers write throw rethrowUnchecked(t).
        throw (T) thrown;
    }
}
