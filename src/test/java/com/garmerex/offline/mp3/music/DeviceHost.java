package com.garmerex.offline.mp3.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmerex.offline.mp3.music.playlist2.PlaylistManager;
import com.garmerex.offline.mp3.music.service.MusicServiceLocal;
import com.garmerex.offline.mp3.music.storage.AppStore;
import com.garmerex.offline.mp3.music.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part that a device does for the app under Robolectric: the media store with the
 * songs of a folder (Artist/Album/Title.wav), MediaPlayer's knowledge of each file's duration, the
 * storage permission and the running player service.
 */
public final class DeviceHost {
    /** Songs written when no folder is given: artist, album, title, seconds. */
    private static final String[][] SAMPLES = {
            {"Ann Arbor", "Blue Lake", "Morning Tide", "3"},
            {"Ann Arbor", "Blue Lake", "Night Swim", "4"},
            {"Ann Arbor", "Red Hill", "Climb", "2"},
            {"Ben Cole", "Green Field", "Open Sky", "5"},
    };

    /**
     * Set by every install call to the service it built, so a test reads the one from its own
     * install.
     */
    public static MusicServiceLocal service;

    private DeviceHost() {
    }

    /** Fills the device from the folder that -Dsongs names, else from sample songs written to a new folder. */
    public static List<File> install() throws IOException {
        String given = System.getProperty("songs");
        // An empty -Dsongs counts as not given.
        File folder = given != null && !given.isEmpty() ? new File(given) : writeSamples();
        return install(folder);
    }

    public static List<File> install(File folder) throws IOException {
        // Cleared first, so a playlist or stored value left by an earlier test in the same JVM is
        // not seen by this one.
        newProcess();
        // Background work runs as soon as it is started, so each run sees the same order of events.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // The provider must be registered before songs are inserted through the resolver below.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        List<File> files = new ArrayList<>();
        Map<String, Integer> albumIds = new LinkedHashMap<>();
        // listFiles gives null when the path is not a readable folder, and each level treats that
        // as empty. Its order is not fixed, so the returned files follow the file system.
        File[] artists = folder.listFiles(File::isDirectory);
        for (File artist : artists == null ? new File[0] : artists) {
            File[] albums = artist.listFiles(File::isDirectory);
            for (File album : albums == null ? new File[0] : albums) {
                File[] songs = album.listFiles((dir, name) -> name.endsWith(".wav"));
                for (File song : songs == null ? new File[0] : songs) {
                    // Album ids start at 1 in first-seen order and are keyed by album name alone,
                    // so two artists' albums of one name share an id. An album with no .wav gets
                    // no id. Example: Blue Lake 1, Red Hill 2, Green Field 3.
                    Integer albumId = albumIds.computeIfAbsent(album.getName(), key -> albumIds.size() + 1);
                    addSong(app, song, artist.getName(), album.getName(), albumId);
                    files.add(song);
                }
            }
        }
        // Granted before any test builds an activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(MusicServiceLocal.class).create().get();
        // A bind to MusicServiceLocal hands out the binder of the service created above, so every
        // bind reaches that one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicServiceLocal.class),
                service.onBind(null));
        // A device reports a lost connection only when the service dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return files;
    }

    /** A new start of the app's process: its process-wide values begin empty, as on a device. */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        // Keys 0 through 4 are removed. Any key beyond them survives.
        for (int key = 0; key < 5; key++) {
            AppStore.getInstance().remove(key);
        }
    }

    private static void addSong(Application app, File song, String artist, String album, int albumId)
            throws IOException {
        // Drops the four characters of ".wav", which the filter above guarantees are there.
        String title = song.getName().substring(0, song.getName().length() - 4);
        int duration = wavDurationMillis(song);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.DATA, song.getAbsolutePath());
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The shadow player gets the same duration the store row holds, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** The length of a PCM WAV file: its data bytes over its byte rate. */
    static int wavDurationMillis(File wav) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            // Only the canonical 44-byte header is read: the fmt chunk must be 16 bytes, with the
            // data chunk right after it. A shorter file throws EOFException.
            byte[] header = new byte[44];
            file.readFully(header);
            // Byte rate sits at offset 28 and data size at offset 40. A byte rate of 0 throws
            // ArithmeticException below.
            int byteRate = littleEndian(header, 28);
            int dataSize = littleEndian(header, 40);
            // Long math keeps dataSize * 1000 from overflowing once the data passes about 2 MB.
            // Example: 48000 bytes at 16000 bytes/s gives 3000 ms.
            return (int) (dataSize * 1000L / byteRate);
        }
    }

    private static int littleEndian(byte[] bytes, int at) {
        // Masking with 0xff stops a negative byte from sign-extending over the higher bytes.
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16
                | (bytes[at + 3] & 0xff) << 24;
    }

    private static File writeSamples() throws IOException {
        File folder = Files.createTempDirectory("songs").toFile();
        for (String[] sample : SAMPLES) {
            File album = new File(new File(folder, sample[0]), sample[1]);
            album.mkdirs();
            writeWav(new File(album, sample[2] + ".wav"), Integer.parseInt(sample[3]));
        }
        return folder;
    }

    /** A mono 8 kHz 16-bit tone of the given length. */
    static void writeWav(File file, int seconds) throws IOException {
        int rate = 8000;
        // Two bytes per mono 16-bit sample, so 3 s is 48000 bytes.
        int dataSize = rate * seconds * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so each number is byte-reversed into WAV's
            // little-endian order. The RIFF size counts everything after its own 8 bytes: 36
            // header bytes plus the data.
            out.writeInt(Integer.reverseBytes(36 + dataSize));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 (PCM), then 1 channel.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            // Byte rate and block align for one 16-bit channel: 2 bytes per sample.
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataSize));
            for (int i = 0; i < rate * seconds; i++) {
                // A 440 Hz sine at amplitude 8000, well inside a short's range.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
    }

    /** Lets three seconds of the app's time pass, as on a device. */
    public static void settle() {
        settle(3000);
    }

    /** Lets the given time pass on the main looper, with background work finishing between steps. */
    public static void settle(int millis) {
        // Example: 300 ms runs three 100 ms steps.
        for (int passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep lets work on other threads finish before the next step.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps stepping.
                Thread.currentThread().interrupt();
            }
        }
        // Runs whatever the last step left queued at the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type under the view, itself included; null when there is none. */
    public static <T> T find(View view, Class<T> type) {
        // Depth-first with the parent before its children, so a match higher in the tree wins over
        // one below it.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews under the view, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
