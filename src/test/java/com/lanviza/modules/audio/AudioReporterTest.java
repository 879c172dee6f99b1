/*
 * Begins the SDK against a ServerStub and sends one AudioSample before the session exists and two
 * after it does. The test then inspects what the stub stored under audio/<token>. Each accepted
 * send yields a .properties file and a .wav file that share one sequence number. The WAV is read
 * back with javax.sound to check its header and payload against the sample's bytes.
 */
package com.lanviza.modules.audio;

import android.app.Activity;

import com.lanviza.LanviZa;
import com.lanviza.ServerStub;
import com.lanviza.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * LanviZa.sendAudioRecording sends a sample with the running session as a WAV file and its parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioReporterTest {

    private ServerStub server;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        server.stop();
    }

    @Test
    public void sampleReachesServerAsWavWithRisingSeq() throws Exception {
        server = new ServerStub();
        LanviZa.begin(Robolectric.buildActivity(Activity.class).setup().get(), "app-token", server.developerOptions());
        byte[] pcm = new byte[400];
        // i * 7 cut to a byte gives a varied pattern, so a shifted or truncated payload shows in
        // the byte comparison.
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        // These arguments reappear in the parameters asserted below as timestamp 1234, channels 2,
        // source 1, 16 bits per sample and 8000 for both rates.
        AudioSample sample = new AudioSample(1234, pcm, 2, 1, 16, 8000);
        // Without a session the sample is dropped.
        LanviZa.sendAudioRecording(sample);
        TestSupport.waitForSession();
        LanviZa.sendAudioRecording(sample);
        LanviZa.sendAudioRecording(sample);

        final File dir = server.file("audio/" + TestSupport.engine().session().getToken());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String[] files = dir.list();
                // Four files means two sends times a .wav and a .properties each; had the
                // pre-session sample been kept, there would be six.
                return files != null && files.length == 4;
            }
        });
        // The seq counter is static and other tests' samples drew from it, so the first number is read from the server.
        int seq = Integer.MAX_VALUE;
        for (String name : dir.list()) {
            // Each name is parsed up to its first dot. The minimum over all four names is the
            // first accepted send's seq, because both of its files carry that number.
            seq = Math.min(seq, Integer.parseInt(name.substring(0, name.indexOf('.'))));
        }
        // The second send took the next number.
        assertTrue(new File(dir, (seq + 1) + ".wav").exists());
        Properties params = server.properties("audio/" + dir.getName() + "/" + seq + ".properties");
        assertEquals("1234 2 1 16 8000 8000", params.getProperty("timestamp") + " " + params.getProperty("channels") + " "
                + params.getProperty("source") + " " + params.getProperty("bitsPerSample") + " "
                + params.getProperty("sampleRate") + " " + params.getProperty("recordedSampleRate"));

        AudioInputStream wav = AudioSystem.getAudioInputStream(new File(dir, seq + ".wav"));
        AudioFormat format = wav.getFormat();
        assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
        assertEquals(2, format.getChannels());
        assertEquals(16, format.getSampleSizeInBits());
        assertEquals(8000f, format.getSampleRate(), 0);
        // Frame size 4 is 2 channels × 16 bits / 8, so the 400 payload bytes make 100 frames.
        assertEquals(4, format.getFrameSize());
        assertEquals(100, wav.getFrameLength());
        // The buffer is 4 bytes longer than the payload, so a read returning exactly 400 shows
        // nothing follows the samples.
        byte[] samples = new byte[pcm.length + 4];
        assertEquals(pcm.length, wav.read(samples));
        assertArrayEquals(pcm, Arrays.copyOf(samples, pcm.length));
        wav.close();
    }
}
