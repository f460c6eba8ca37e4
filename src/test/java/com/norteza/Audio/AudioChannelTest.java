/*
 * Robolectric tests for the audio path: AudioChannel's USB socket setup and PlayingEngine's play
 * thread. ShadowAudioTrack's data listener receives what the engine writes to the track. After
 * each test, stopProcesses is called on the shared AudioChannel instance.
 */
package com.norteza.Audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The sound: the channel's sockets and the engine that plays what it reads. */
@RunWith(RobolectricTestRunner.class)
public class AudioChannelTest {

    @After
    public void stop() {
        AudioChannel.getInstance().stopProcesses();
    }

    @Test
    public void connectsOverUsbAgainAfterTheSocketIsMadeAgain() throws Exception {
        AudioChannel channel = AudioChannel.getInstance();
        // The USB socket is made a second time after a connection, and a new client on the same
        // port must still be accepted.
        channel.createUsbSocket();
        try (Socket first = new Socket("127.0.0.1", 53424)) {
            assertTrue(channel.connectToPort(53424));
            channel.createUsbSocket();
            try (Socket second = new Socket("127.0.0.1", 53424)) {
                assertTrue(channel.connectToPort(53424));
            }
        }
    }

    @Test
    public void playsTheChunksAsTheyWereRead() throws Exception {
        // reads of 1000 bytes, so five of them make a chunk
        byte[] sound = new byte[46000];
        // Each byte holds the index of its 1000-byte read (byte 2500 is 2), so a dropped or
        // reordered read shows up in the comparison.
        for (int i = 0; i < sound.length; i++)
            sound[i] = (byte) (i / 1000);
        final CountDownLatch allRead = new CountDownLatch(1);
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener holds the first chunk back until the stream is closed, so every read
        // happens while playback is blocked.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                // the queue fills up while the first chunk plays
                allRead.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            played.write(data, 0, data.length);
        });
        // Reads are capped at 1000 bytes, and close() releases the latch, which marks the point
        // where all input was read.
        new PlayingEngine(new ByteArrayInputStream(sound) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1000));
            }

            @Override
            public void close() {
                allRead.countDown();
            }
        }, false).startPlay();
        // 46 reads give 9 full chunks of 5 reads, which is 45000 bytes; the last 1000 bytes do not
        // make a chunk, so only 45000 are compared. The loop waits up to 5 seconds.
        for (int i = 0; i < 50 && played.size() < 45000; i++)
            Thread.sleep(100);
        assertArrayEquals(Arrays.copyOf(sound, 45000), played.toByteArray());
    }

    @Test
    public void playThreadWaitsForMoreAfterTheTrackFails() throws Exception {
        // the track dies in its first write; the writes after it return an error code
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> track.release());
        // The listener releases the track on its first write, and the engine is fed 80000 zero
        // bytes. After half a second, each thread named audio_play_thread is expected to be
        // WAITING.
        new PlayingEngine(new ByteArrayInputStream(new byte[80000]), false).startPlay();
        Thread.sleep(500);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if ("audio_play_thread".equals(thread.getName()))
                assertEquals(Thread.State.WAITING, thread.getState());
    }
}
