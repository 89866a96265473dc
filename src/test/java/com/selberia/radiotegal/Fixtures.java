package com.selberia.radiotegal;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * What a phone and the podcast's server would supply: the episode files, served by the
 * PodcastServer stand-in, and the media info a device's decoder reports for them.
 */
final class Fixtures {

    static final String EPISODE_1 = "http://radiotegal.example/podcast/episode1.wav";
    static final String EPISODE_2 = "http://radiotegal.example/podcast/episode2.wav";
    static final String LIVE = "http://radiotegal.example:8000/live";
    static final int DURATION_MILLIS = 90_000;

    private Fixtures() {
    }

    /**
     * A server of two episodes of silence, a live stream and an HTML page, with the proxy
     * pointed at it.
     */
    static PodcastServer startServer() throws IOException {
        File root = Files.createTempDirectory("podcast").toFile();
        new File(root, "podcast").mkdirs();
        new File(root, "live").mkdirs();
        Files.write(new File(root, "podcast/episode1.wav").toPath(), silence(2));
        Files.write(new File(root, "podcast/episode2.wav").toPath(), silence(3));
        Files.write(new File(root, "live/Morning news.wav").toPath(), silence(1));
        Files.write(new File(root, "podcast/moved.html").toPath(), "<html>Sign in</html>".getBytes());
        PodcastServer server = new PodcastServer(root, 0);
        server.useAsProxy();
        return server;
    }

    /**
     * Every source plays for DURATION_MILLIS; the remote episodes carry a date, artist and album.
     */
    static void decodeMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
        String[][] tags = {{EPISODE_1, "20260801T080000.000Z", "Sari Wulan", "Tegal Stories"},
                {EPISODE_2, "20260808T080000.000Z", "Budi Santoso", "Tegal Stories"}};
        for (String[] tag : tags) {
            ShadowMediaMetadataRetriever.addMetadata(tag[0], MediaMetadataRetriever.METADATA_KEY_DATE, tag[1]);
            ShadowMediaMetadataRetriever.addMetadata(tag[0], MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(DURATION_MILLIS));
            ShadowMediaMetadataRetriever.addMetadata(tag[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, tag[2]);
            ShadowMediaMetadataRetriever.addMetadata(tag[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, tag[3]);
        }
    }

    /**
     * seconds of 8 kHz 8-bit mono silence as a WAV file.
     */
    static byte[] silence(int seconds) {
        int length = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(length);
        while (wav.hasRemaining()) {
            wav.put((byte) 128);
        }
        return wav.array();
    }
}
