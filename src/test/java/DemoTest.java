/*
 * Drives one Processing sketch of class demo through its audio, camera, fractal fade and key
 * handling. The sketch is started once, the test waits for it to draw frames, and then it keeps
 * its audio manager. A Hook registered as an extra draw method runs one queued task per frame.
 * onSketch uses it to hand a Callable to the animation thread and block for the result, and frame,
 * pausedAt and eyeAt build on onSketch. All tests share the same sketch and song, so each one
 * first moves the paused song with pausedAt before asserting.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;

// One sketch, started as main starts it, for all tests; drawing calls run on its animation thread.
public class DemoTest {

    static demo sketch;
    static demo.AudioManager audio;
    static final Hook hook = new Hook();
    /**
     * Captured during setup, because later tests pause the song and would change what isPlaying
     * reports.
     */
    static boolean playingAfterSetup;

    // Registered as a draw method: runs one queued task after each of the sketch's own draw().
    public static class Hook {
        /**
         * The queue is thread-safe because the JUnit thread adds tasks while the animation thread
         * polls them.
         */
        final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

        public void draw() {
            // poll returns null on an empty queue, so draw never blocks the frame, and at most one
            // task runs per frame.
            Runnable task = tasks.poll();
            if (task != null) task.run();
        }
    }

    @BeforeClass
    public static void startSketch() throws Exception {
        // On any other architecture the assumption fails, so the class is skipped rather than
        // failed.
        assumeTrue("JOGL 2.1.5-01 has no natives for " + System.getProperty("os.arch"),
                "amd64".equals(System.getProperty("os.arch")));
        sketch = new demo();
        PApplet.runSketch(new String[] {"demo"}, sketch);
        // This polls every 100 ms up to 600 times, about a minute, until three frames exist.
        for (int i = 0; i < 600 && sketch.frameCount < 3; i++) Thread.sleep(100);
        assertTrue("no frames drawn", sketch.frameCount >= 3);
        audio = sketch.audioManager;
        playingAfterSetup = audio.isPlaying();
        // The hook is registered only after the first frames, so tasks never run before the sketch
        // is drawing.
        sketch.registerMethod("draw", hook);
    }

    static <T> T onSketch(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        hook.tasks.add(task);
        // The call waits at most 30 seconds and then throws a TimeoutException. An exception
        // inside call comes back as an ExecutionException.
        return task.get(30, TimeUnit.SECONDS);
    }

    // Waits until a whole frame has been drawn after this call.
    static void frame() throws Exception {
        // The first task may run at the end of a frame that was already under way. Only after the
        // second has run has a full frame been drawn since the call.
        onSketch(() -> null);
        onSketch(() -> null);
    }

    // Moves the paused song to the given second with the sketch's own skip.
    static void pausedAt(float seconds) throws Exception {
        audio.pause();
        // skip moves by a relative number of milliseconds, so the offset is target minus position.
        // For example, at 12000 ms with a target of 5 s this is skip(-7000).
        audio.skip(Math.round(seconds * 1000) - audio.audioplayer.position());
        frame();
    }

    static PVector eyeAt(float time) throws Exception {
        return onSketch(() -> {
            sketch.setCameraPosition(time);
            // cameraInv maps eye space to world space, so transforming the origin gives the eye
            // position in the world.
            return ((PGraphicsOpenGL) sketch.g).cameraInv.mult(new PVector(), null);
        });
    }

    @Test
    public void startPlaysTheSongAndDrawsFrames() throws Exception {
        assertTrue(playingAfterSetup);
        pausedAt(5f);
        audio.play();
        int frames = sketch.frameCount;
        for (int i = 0; i < 100 && audio.currentTimeSeconds() < 5.5f; i++) Thread.sleep(100);
        assertTrue(audio.isPlaying());
        assertTrue(audio.currentTimeSeconds() >= 5.5f);
        assertTrue(sketch.frameCount > frames);
    }

    @Test
    public void wormLatchesAtFortySecondsAndCameraFollowsPhases() throws Exception {
        pausedAt(39f);
        // Resetting startTime shows whether a frame before 40 s sets it.
        sketch.worm.startTime = 0f;
        frame();
        assertEquals(0f, sketch.worm.startTime, 0f);
        pausedAt(41f);
        assertEquals(41f, sketch.worm.startTime, 0.01f);
        // Going back to 40.5 s leaves 41, so the value is latched once and not re-taken.
        pausedAt(40.5f);
        assertEquals(41f, sketch.worm.startTime, 0.01f);

        assertEquals(-3000f, eyeAt(0f).z, 1f);
        assertEquals(-2000f, eyeAt(PApplet.PI / 0.6f).x, 1f);
        PVector greets = eyeAt(sketch.TIME_GREETS_START);
        assertEquals(450f * PApplet.cos(22.5f), greets.x, 1f);
        assertEquals(2500f, greets.z, 1f);
        assertEquals(2500f, eyeAt(42f).z, 1f);
        PVector rotations = eyeAt(45f);
        assertEquals(0f, rotations.x, 1f);
        assertEquals(0f, rotations.y, 1f);
        assertEquals(2500f, rotations.z, 1f);
    }

    @Test
    public void kickSetsFadeToFullAndQuietFramesDecay() throws Exception {
        pausedAt(10f);
        float[] fades = onSketch(() -> {
            float[] seen = new float[3];
            for (int i = 0; i < 3; i++) {
                audio.update();
                sketch.fractal.draw(5, 5, 5, 450);
                seen[i] = sketch.fractal.fade;
                // The fades 1, then 0.9, then 0.81 mean the first frame sets the fade to full and
                // each later frame multiplies it by 0.9.
                if (i == 0) audio.skip(250);
            }
            return seen;
        });
        assertEquals(1f, fades[0], 0f);
        assertEquals(0.9f, fades[1], 1e-5f);
        assertEquals(0.81f, fades[2], 1e-5f);
    }

    @Test
    public void keysSkipAndPause() throws Exception {
        pausedAt(20f);
        sketch.key = PApplet.CODED;
        sketch.keyCode = PApplet.RIGHT;
        sketch.keyPressed();
        assertEquals(22f, audio.currentTimeSeconds(), 0.05f);
        sketch.keyCode = PApplet.LEFT;
        sketch.keyPressed();
        assertEquals(20f, audio.currentTimeSeconds(), 0.05f);
        sketch.keyCode = PApplet.UP;
        sketch.keyPressed();
        sketch.key = 'x';
        sketch.keyPressed();
        assertEquals(20f, audio.currentTimeSeconds(), 0.05f);
        assertFalse(audio.isPlaying());
        sketch.key = ' ';
        sketch.keyPressed();
        assertTrue(audio.isPlaying());
        sketch.keyPressed();
        assertFalse(audio.isPlaying());
    }

    @Test
    public void showStopsAfterItsEnd() throws Exception {
        pausedAt(103f);
        audio.play();
        // This waits up to 200 × 50 ms, about 10 s, for playback to stop on its own.
        for (int i = 0; i < 200 && audio.isPlaying(); i++) Thread.sleep(50);
        assertFalse(audio.isPlaying());
        float end = audio.currentTimeSeconds();
        assertTrue(end > sketch.DEMO_END_TIME && end < 105f);
        frame();
        // After a drawn frame the time must not move, so the stop holds and playback is not
        // restarted.
        assertEquals(end, audio.currentTimeSeconds(), 0f);
    }

    @Test
    public void sampleWindowIsCentredAndClampedAndRangesAverage() throws Exception {
        pausedAt(10f);
        // The window starts 1024 samples before the play position. With a rate of 44100 at 10000
        // ms, that is 441000 − 1024 = 439976.
        assertEquals(audio.audioplayer.position() * audio.rate / 1000 - 1024, audio.player_samplepos(), 1);
        pausedAt(0f);
        assertEquals(0, audio.player_samplepos());
        pausedAt(105.9f);
        // Near the end the start is clamped so a 2048-sample window still fits in sampledata.
        assertEquals(audio.sampledata.length - 2048, audio.player_samplepos());

        // update and every read run in one task, so no draw can change the FFT in between.
        float[] bands = onSketch(() -> {
            audio.update();
            return new float[] {audio.analyzeRange(2, 4), audio.analyzeRange(1, 1),
                audio.fft.getBand(1), audio.fft.getBand(2), audio.fft.getBand(3), audio.fft.getBand(4)};
        });
        assertEquals(bands[2], bands[1], 1e-4f);
        // analyzeRange(2, 4) must equal the mean of bands 2, 3 and 4, both ends included.
        assertEquals((bands[3] + bands[4] + bands[5]) / 3f, bands[0], 1e-3f);
    }
}
