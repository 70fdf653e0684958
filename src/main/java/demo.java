/*
 * Plays an audio file and drives a timed 3D visual demo from the playback position, so seeking or
 * pausing the audio moves or freezes the whole show. Every frame, draw asks AudioManager to run an
 * FFT and beat detection on a window of preloaded samples around the current position. It then
 * hands the elapsed seconds to drawDemo, which picks the camera path, the text overlays, the
 * pulsing cube grid and, later, the worm by comparing time against the phase constants.
 * AudioManager must exist before BallGrid, because the grid reads band energies from it while it
 * draws.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.MultiChannelBuffer;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PShape;

import toxi.geom.Vec3D;

public class demo extends PApplet {

    // preferences
    int CANVAS_WIDTH = 1920;
    int CANVAS_HEIGHT = 1080;
    int SONG_SKIP_MILLISECONDS = 2000;
    String SONG_FILE = "Freaky_-_For_a_Better_Days.wav";
    
    
    /**
     * FFT_BUFFER_SIZE is the player's buffer length; FFT_WINDOW_SIZE is how many samples analyze
     * copies and feeds to both FFT and BeatDetect each frame.
     */
    int FFT_BUFFER_SIZE = 1024;
    int FFT_WINDOW_SIZE = 2048;

    /**
     * With GRID_SIZE 5, the loops in BallGrid.draw run from -5 to 4, giving 10 cubes per axis and
     * 1000 cubes in all, spaced GRID_DISTANCE apart.
     */
    int GRID_SIZE = 5;
    int GRID_DISTANCE = 450;
    
    /**
     * Phase boundaries are seconds of playback, compared with AudioManager.currentTimeSeconds.
     */
    float TIME_GREETS_START = 22.5f;
    float TIME_GREETS_STOP = 40f;
    
    float TIME_INFO_STOP = 10.0f;
    
    float cameraPosMark1 = 0f;
    float cameraTimeMark1 = 0f;
    
    float WORM_BEGIN_TIME = 40f;
    float WORM_BEGIN_ROTATIONS_TIME = 45f;
    
    float DEMO_END_TIME = 103.2f;
    
    BallGrid fractal;
    Worm worm;
    AudioManager audioManager;

    /**
     * AudioManager is built before BallGrid, which keeps a reference to it, and playback starts
     * last, after all shapes are created.
     */
    public void setup() {
        println("setup start");
        size(displayWidth, displayHeight,  P3D);
        rectMode(CENTER);
        frameRate(30);
        smooth();
        
        audioManager = new AudioManager(this, SONG_FILE, FFT_BUFFER_SIZE, FFT_WINDOW_SIZE);
        fractal = new BallGrid(this,audioManager);        
        worm = new Worm(this, 0,0,0);
        audioManager.play();
        println("setup end");
    }
    
    public void draw() {
            // Analysis runs before drawDemo, so the FFT bands read by BallGrid.draw come from this
            // frame's playback position.
            audioManager.update();
            resetMatrix();
            background(255);
            drawDemo(audioManager.currentTimeSeconds());
    }
    
    
    public void keyPressed() {
            if(key == CODED){
                    if (keyCode == LEFT) {
                            // Skipping moves the player position, and every visual timing is
                            // derived from that position, so the demo jumps by the same 2 seconds.
                            audioManager.skip(-SONG_SKIP_MILLISECONDS);
                    } 
                    else if (keyCode == RIGHT) {
                            audioManager.skip(SONG_SKIP_MILLISECONDS);
                    }
            } else if (key == ' '){
                    if(audioManager.isPlaying()){
                            audioManager.pause();
                    }else{
                            audioManager.play();    
                    }
            }
    }

    /**
     * The camera always looks at the origin with +y as up, and only the eye moves, in four time
     * phases; past DEMO_END_TIME the eye stays at the origin. Example: at time 10, cos(3) ≈ -0.99,
     * so eye.z ≈ -2000 + 990 = -1010, then it is swung about Y by sin(3)·π/2 ≈ 0.22 rad.
     */
    public void setCameraPosition(float time){        
        Vec3D eye = new Vec3D(0, 0, 0);
        Vec3D target = new Vec3D(0, 0, 0);
        Vec3D up = new Vec3D(0, 1, 0);
        
        if(time < TIME_GREETS_START){
            eye.z = (-2000 + cos(time*0.30f) * -1000f);
            eye.rotateY(sin(time*0.30f) * PI/2);
        }else if (time < TIME_GREETS_STOP){
            eye.z = 2500f;
            // In the greetings phase the eye circles at radius GRID_DISTANCE in x and y, one loop
            // every 2π seconds.
            eye.x = GRID_DISTANCE*cos(time);
            eye.y = GRID_DISTANCE*sin(time);
            eye.rotateY(sin(time-TIME_GREETS_START) * 0.50f);
        }else if (time < WORM_BEGIN_ROTATIONS_TIME){
            eye.z = 2500f;
        }else if (time < DEMO_END_TIME){
            // t restarts at zero when rotations begin, so the eye's x and y offsets start from
            // zero.
            float t = time - WORM_BEGIN_ROTATIONS_TIME;
            eye.z = 2500f;
            eye.x = GRID_DISTANCE*sin(t);
            eye.y = GRID_DISTANCE*-sin(t);
            eye.rotateX(sin(t*0.3f) * PI/2f);
            eye.rotateY(-sin(t*0.2f) * PI/2f);
            eye.rotateZ(sin(t*0.1f) * PI/2f);
        }
        
        beginCamera(); 
        camera(eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z);
        endCamera();
    
    }
    
    
   public void drawBackground(){
        background(0);
   }

    public void drawDemo(float time) {
        println("TIME: ", time);
        setCameraPosition(time);
        drawBackground();
        
        // Once paused, the position stops advancing, so time stays past the end and the last frame
        // keeps being redrawn.
        if(time > DEMO_END_TIME){
            audioManager.pause();
        }
        
        // intro text
        if(time < TIME_INFO_STOP){
            pushMatrix();
            // Half a turn about Y, plus a swing of up to 0.7 rad either way.
            rotateY(PI+sin(time)*0.7f);
            
            fill(255);
            textSize(40);
            textAlign(CENTER);
            text("Graffathon 2014", 0, -60, 0);
            text("CubeGrid", 0, 0, 0);
            text("By ZORVEK", 0, 60, 0);
            popMatrix();
        }
        
        // Strict comparisons leave the text hidden at exactly 22.5 s and at exactly 40 s.
        if(time > TIME_GREETS_START && time < TIME_GREETS_STOP){
            fill(255);
            textSize(60);
            textAlign(CENTER);
            text("GREETINGS TO EVERYONE!", 200*sin(time*0.5f), cos(time*0.90f)*300, 0);
        }
        
        fractal.draw(GRID_SIZE,GRID_SIZE,GRID_SIZE,GRID_DISTANCE);

        if(time >= WORM_BEGIN_TIME){
            pushMatrix();
            // Center worm
            translate(GRID_DISTANCE/2,GRID_DISTANCE/2,0);
            // Only the first call after the worm phase begins sets the start time; later calls see
            // startTime ≥ 1 and leave it alone.
            worm.setStartTime(time);
            worm.draw(time);
            popMatrix();
        }
    }

    class AudioManager {

        PApplet applet;
        Minim minim;
        AudioPlayer audioplayer;
        MultiChannelBuffer buffers;
        float[] sampledata;
        FFT fft;
        int bufsize;
        int windowsize;
        int rate;
        BeatDetect bdetect;

        /**
         * The file is loaded twice: once as a streaming player for sound and position, and once
         * into a MultiChannelBuffer, whose channel 0 becomes sampledata for analysis.
         */
        AudioManager(PApplet applet, String fileName, int bufsize, int windowsize) {
            // INIT audio plays
            this.applet = applet;
            this.bufsize = bufsize;
            this.windowsize = windowsize;
            minim = new Minim(this.applet);
            audioplayer = minim.loadFile(fileName, this.bufsize);

            // get sampledata for processing
            buffers = new MultiChannelBuffer(2, 2);
            // The player's sample rate is shared by FFT and BeatDetect so band frequencies match
            // the audio; at 44100 Hz with a 2048 window each band is about 21.5 Hz wide.
            rate = (int)audioplayer.sampleRate();
            minim.loadFileIntoBuffer(fileName, buffers);
            sampledata = buffers.getChannel(0);

            fft = new FFT(this.windowsize, rate);
            fft.window(FFT.HAMMING);

            bdetect = new BeatDetect(windowsize, rate);
            bdetect.detectMode(BeatDetect.FREQ_ENERGY);
        }

        public float currentTimeSeconds() {
            return audioplayer.position()/1000.0f;
        }

        public void play() {
            audioplayer.play();
        }
        
        public void pause() {
            audioplayer.pause();
        }
        
        public boolean isPlaying() {
            return audioplayer.isPlaying();
        }

        public void update() {
            analyze();
        }
        
        /**
         * Averages FFT bands from startBand to endBand inclusive; for 92 to 98 it sums seven bands
         * and divides by 7, and for BallGrid's 1 to 1 it returns band 1 alone.
         */
        public float analyzeRange(int startBand, int endBand){
            float f = 0;
            for(int i = startBand; i <= endBand; i++){
              f += fft.getBand(i);
            }
            return f / ((endBand - startBand) + 1.0f);
        }
        
        public BeatDetect beatDetector() {
            return bdetect;
        }
        
        /**
         * Both analysers get the same window, taken from the preloaded samples rather than the
         * live output buffer.
         */
        public void analyze() {
            int player_samplepos = player_samplepos();
            float[] samples = Arrays.copyOfRange(sampledata, player_samplepos, player_samplepos+windowsize);

            fft.forward(samples);
            bdetect.detect(samples);
        }
        
        // sample index of a window centred on the playback position, clamped to the buffer
        public int player_samplepos() {
            // Example at 44100 Hz: position 10000 ms gives sample 441000, minus 1024 gives 439976.
            // Near the start the value clamps to 0, and near the end it clamps so the window ends
            // at the last sample.
            return min(max((int)(audioplayer.position()/1000.0f*audioplayer.sampleRate())-windowsize/2, 0), sampledata.length-windowsize);
        }
        
        public void skip(int milliseconds) {
            audioplayer.skip(milliseconds);
        }

    }


    /*
     * BallGrid
     * Shows a fractal 3d blocks of cubes that change according to time and rythm
     */
    class BallGrid {

        PApplet applet;
        PShape shape;
        PShape trigger_shape;
        AudioManager audioManager;
        int FFT_RANGE_BEGIN = 1;
        int FFT_RANGE_END = 1;
        int FFT_TRIGGER = 20;
        int FFT_ROTATE_RANGE_BEGIN = 92;
        int FFT_ROTATE_RANGE_END = 98;
        float fade = 0f;
        /**
         * Builds a 35-unit cube and a radius-25 sphere with the same fill and stroke.
         */
        BallGrid(PApplet applet, AudioManager audioManager) {
            this.applet = applet;
            this.audioManager = audioManager;
            this.shape = createShape(BOX, 35);
            this.shape.setFill(color(200, 0, 255));
            this.shape.setStroke(color(255,255,255));
            this.shape.setStrokeWeight(1);

            this.trigger_shape = createShape(SPHERE, 25);
            this.trigger_shape.setFill(color(200, 0, 255));
            this.trigger_shape.setStroke(color(255,255,255));
            this.trigger_shape.setStrokeWeight(1);
        }

        /**
         * fade is set to 1 when band 1's energy exceeds FFT_TRIGGER and otherwise decays by 10%
         * per frame; at 30 fps, ten quiet frames leave 0.9^10 ≈ 0.35. The scale is applied to s,
         * made from this.shape through createShape, rather than to this.shape itself.
         */
        public void draw(int countX, int countY, int countZ, float spacing) {
            float a = audioManager.analyzeRange(FFT_RANGE_BEGIN,FFT_RANGE_END);
            if(a > FFT_TRIGGER){
                println("BEAT", a, "NOW");
                this.fade = 1.0f;
            }else{
                this.fade *= 0.90f;
                println("BEAT", a);
            }
            pushMatrix();
            // Offsetting by half a spacing (225) makes the grid symmetric: with count 5 and
            // spacing 450, centres run from -2025 to 2025.
            translate(GRID_DISTANCE/2,GRID_DISTANCE/2,GRID_DISTANCE/2);
            PShape s = createShape(this.shape);
            s.scale(this.fade);
            for (int i = -countZ; i < countZ; i++) {
                for (int j = -countY; j < countY; j++) {
                    for (int k = -countX; k < countX; k++) {
                        pushMatrix();
                        translate(k*spacing, j*spacing, i*spacing);
                        this.triggerShape(s);
                        popMatrix();
                    }
                }
            }
            popMatrix();
        }
        
        /**
         * The rotations act on the caller's current matrix, so each cube turns about its own
         * centre; this relies on draw wrapping every call in pushMatrix and popMatrix.
         */
        public void triggerShape(PShape s){
                rotateX(audioManager.currentTimeSeconds()*1.50f);
                rotateZ(sin(audioManager.currentTimeSeconds()));
                shape(s);
        }
    }
    
    class Worm{
        PApplet applet;
        Vec3D pos;
        PShape shape;
        float startTime = 0.0f;
            
        Worm(PApplet applet, float x, float y , float z){
                this.applet = applet;
                this.pos = new Vec3D(x,y,z);
                this.shape = createShape(SPHERE, 5);
                this.shape.setFill(color(255, 255, 255));
                this.shape.setStroke(color(0,255,255));
                this.shape.setStrokeWeight(1);
        }
        
        /**
         * startTime starts at 0, so any value below 1 means it has not been set yet.
         */
        public void setStartTime(float time){
                if(this.startTime < 1.0f)
                        this.startTime = time;
        }
        
        public void drawInternal(){
                shape(this.shape);
        }
        
        /**
         * Each step's translate and rotations build on the previous step's, so the spheres form a
         * chained trail. One sphere is added per 0.1 s since startTime, so 5 s after the start
         * about 50 spheres follow the first.
         */
        public void draw(float time){
                
                pushMatrix();
                
                translate(this.pos.x,this.pos.y,this.pos.z);
                this.drawInternal();
                for (float i = this.startTime, s = 0.1f; i < time; i += s) {
                        translate(20.0f, 50.0f, 80.0f*sin(i));
                        rotateX(i*5.0f);
                        rotateY(i*4.0f);
                        rotateZ(sin(i)*1.0f);
                        this.drawInternal();
                }
                popMatrix();
        }
    }

    /**
     * Launches the sketch by class name in full screen with a grey surround, appending any
     * command-line arguments after the defaults.
     */
    static public void main(String[] args) {
        String[] appletArgs = {
            "--full-screen", 
            "--bgcolor=#666666", 
            "--hide-stop", "demo"
        };
        if (args != null) {
            PApplet.main(concat(appletArgs, args));
        }
        else {
            PApplet.main(appletArgs);
        }
    }
}
