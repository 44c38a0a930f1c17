/*
 * Drives one audio-jack session with a card swiper. It sends a command as an 8-bit stereo tone on
 * the music stream, records 16-bit mono microphone input at 44100 Hz, and turns the reply into
 * card, KSN, firmware or format-ID results. runSession runs on its own thread in a fixed order:
 * raise the volume, open the recorder, build the output signal, wait for a quiet input, start
 * output, calibrate a power threshold, then capture and decode. Input is read in 882-sample
 * frames, 50 per second, so every duration is counted in frames. Each outcome reaches the caller
 * as a handler message sent by finish, which also releases the audio objects and restores the
 * volume; the decoded values are then read through the getters.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.bbpos.swiper.SwiperController.DecodeResult;

/**
 * One instance serves one session: the constructor captures settings and the volume to restore,
 * run is the thread entry, and stop may be called from another thread.
 */
final class AudioSwipeReader implements Runnable {
    /**
     * Created in runSession and released and set to null by finish.
     */
    private AudioRecord recorder;
    /**
     * Created by the first startTonePlayer call and reused for later tone changes; stopPlayback
     * clears it after its thread has joined.
     */
    private TonePlayer player;
    /**
     * Output buffers built in runSession for the current command; only the ones that command needs
     * are non-null.
     */
    private byte[] querySignal;
    private byte[] swipeSignal;
    private byte[] stopSignal;
    private byte[] formatIdSignal;
    /**
     * Cleared by stop and finish; every read loop checks it after each frame read, so a stop takes
     * effect once the current read returns.
     */
    private volatile boolean running;
    /**
     * Last state sent through notifyState, or INTERRUPTED after stop; the waiting and calibration
     * steps leave ERROR or INTERRUPTED here for runSession to report.
     */
    private volatile ReaderState state;
    private Context context;
    private AudioManager audioManager;
    private SignalGenerator.SwiperCommand command;
    /**
     * Mean-power level above which a captured frame counts as swiper signal; starts at
     * defaultThreshold and is replaced by calibrateThreshold.
     */
    private double dynamicThreshold;
    /**
     * True for two device models; selects filter mode 4 and a calibration floor of 5000 instead of
     * mode 2 and defaultThreshold.
     */
    private boolean legacyDevice;
    /**
     * Capture timeout for swipes in frames; zero or less disables it, so a swipe session then ends
     * only on signal, read error or stop.
     */
    private int recordFrames;
    /**
     * Calibration length in frames; it is also converted back to seconds to build the query and
     * format-ID signals.
     */
    private int preambleFrames;
    /**
     * When true, a swipe session ends without the STOP_FSK tone and without the 200 ms wait for
     * it.
     */
    private boolean noStopTone;
    /**
     * Mean-power level used both to detect a quiet input before output starts and as the
     * calibration floor, fixed per device model in the static block.
     */
    private static final double defaultThreshold;
    /**
     * Music-stream volume set for the session, derived by SignalGenerator.scaleVolume from the
     * stream maximum.
     */
    private int maxVolume;
    /**
     * Volume read at construction and put back by finish.
     */
    private int originalVolume;
    private int formatId;
    /**
     * Decode outputs start as empty strings and are filled by decodeCapturedData; the getters
     * return whatever the last decode left.
     */
    private String cardFormatId;
    private String cardNumber;
    private String ksn;
    private String track1;
    private String track2;
    private String expirationDate;
    private String cardholderName;
    private String maskedNumber;
    /**
     * Error text of the last decode, passed as the finish message on swipe, tap and
     * card-not-supported failures.
     */
    private String decodeError;
    private String firmwareVersion;
    private String formatIdAck;
    /**
     * Detailed outcome of the last decode; captureAndDecode checks it for swipe, tap and
     * card-not-supported failures.
     */
    private DecodeResult decodeResult;
    /**
     * Receives every state message; see notifyState for its layout.
     */
    private Handler handler;
    /**
     * Shared with TonePlayer, whose loop writes to it and sets it to null after releasing it;
     * playAudio and stopPlayback also replace or release it.
     */
    private AudioTrack track;
    /**
     * Thread running player; started at most once per session and joined by stopPlayback.
     */
    private Thread playerThread;
    /**
     * Minimum streaming buffer for 44100 Hz 8-bit stereo output; sizes the streaming track and
     * each TonePlayer write.
     */
    private static int bufferSize;
    /**
     * 882 samples at 44100 Hz is 20 ms, which is why durations are multiplied by 50 to get frame
     * counts.
     */
    private static final short FRAME_SIZE = 882;
    
    static {
        // One device model gets a higher default; the model comparison ignores case.
        defaultThreshold = (Build.MODEL.equalsIgnoreCase("GT-N7005") ? 600000d : 300000d);
        // Computed once per process, before any instance is built.
        bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
    }
    
    
    /**
     * Sent to the handler as its ordinal in both message arguments, so reordering these constants
     * changes the numbers the receiver sees. captureAndDecode sends the RECORDING states,
     * DECODING_CARD and CARD_SWIPE_DETECTED as progress notices without ending the session.
     */
    static enum ReaderState {
        IDLE,
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        TIMEOUT,
        NO_DEVICES_DETECTED,
        NO_FIRMWARE_VERSION_DETECTED,
        NO_KSN_DETECTED,
        NO_SWIPER_DETECTED,
        SET_FID_FAILED,
        RECORDING_INFO,
        RECORDING_KSN,
        RECORDING_CARD,
        CARD_SWIPE_DETECTED,
        SWIPER_OUTPUT_DETECTED,
        DECODING_INFO,
        DECODING_KSN,
        DECODING_CARD,
        DECODE_SET_FID_ACK_SUCCESS,
        DECODE_FIRMWARE_VERSION_SUCCESS,
        DECODE_KSN_SUCCESS,
        DECODE_CARD_SUCCESS,
        DECODE_SET_FID_ACK_FAIL,
        DECODE_FIRMWARE_VERSION_FAIL,
        DECODE_KSN_FAIL,
        DECODE_CARD_FAIL
    }
    
    
    /**
     * Streams the swipe or stop tone on the reader's track from its own thread, one whole signal
     * per pass; a command change from update cuts the current pass short and restarts with the new
     * signal and repeat count.
     */
    final class TonePlayer implements Runnable {
        /**
         * Set by update so the write loop can break out mid-signal; the outer loop clears it when
         * it switches signals.
         */
        private volatile boolean commandChanged;
        private SignalGenerator.ToneType command;
        /**
         * Passes to play; -1 means repeat until stop.
         */
        private int repeatCount;
        private volatile boolean running;
        /**
         * The enclosing reader, whose track and signal buffers this thread uses.
         */
        private AudioSwipeReader reader;
        
        public TonePlayer(SignalGenerator.ToneType argCommand, int argRepeatCount) {
            this.reader = AudioSwipeReader.this;
            // Set here, not in run(), so a stop() before the thread starts is kept.
            this.running = true;
            this.commandChanged = false;
            this.command = argCommand;
            this.repeatCount = argRepeatCount;
        }
        
        /**
         * Takes effect after the current chunk write returns; run then stops, flushes and releases
         * the track.
         */
        public final void stop() {
            this.running = false;
        }
        
        /**
         * Called from the reader thread while run is looping; the change is seen at the next chunk
         * boundary.
         */
        public final void update(SignalGenerator.ToneType newCommand, int newRepeatCount) {
            this.commandChanged = true;
            this.command = newCommand;
            this.repeatCount = newRepeatCount;
        }
        
        @Override
        public final void run() {
            // The urgent-audio priority keeps the writes, and so the output tone, continuous.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // The track here is the streaming one created in runSession for ENABLE_SWIPE, so
            // chunks play as they are written.
            this.reader.track.play();
            SignalGenerator.ToneType currentCmd = null;
            byte[] samples = null;
            int numSamples = 0;
            // Example: repeatCount 2 gives two full passes; -1 never counts down, so only stop or
            // a new command ends the loop.
            int currentRepeat = this.repeatCount;
            
            while (this.running && (currentRepeat == -1 || currentRepeat > 0)) {
                // Check if command changed
                if (currentCmd != this.command) {
                    // Only SWIPE and STOP_FSK map to a buffer; the repeat count resets only here,
                    // when the command differs from the one playing.
                    if (this.command == SignalGenerator.ToneType.SWIPE) {
                        samples = this.reader.swipeSignal;
                    } else if (this.command == SignalGenerator.ToneType.STOP_FSK) {
                        samples = this.reader.stopSignal;
                    }
                    currentCmd = this.command;
                    numSamples = samples.length;
                    currentRepeat = this.repeatCount;
                    this.commandChanged = false;
                }
                
                // Play samples in chunks
                for (int i = 0; i < numSamples; i += bufferSize) {
                    // Example: a 5000-byte signal with a 2000-byte buffer is written as 2000, 2000
                    // and 1000 bytes.
                    int chunkSize = (i + bufferSize < numSamples) ? bufferSize : (numSamples - i);
                    this.reader.track.write(samples, i, chunkSize);
                    
                    if (this.commandChanged) {
                        // Flushing drops queued samples of the old signal so the new one starts
                        // sooner.
                        this.reader.track.flush();
                        break;
                    }
                    
                    if (!this.running) {
                        break;
                    }
                }
                
                // A pass cut short by stop or update also counts; a new command resets the count
                // at the top of the loop.
                if (currentRepeat != -1) {
                    currentRepeat--;
                }
            }
            
            // Cleanup
            this.reader.track.stop();
            this.reader.track.flush();
            this.reader.track.release();
            // Nulling the shared field marks the tone as ended; stopPlayback and the 200 ms wait
            // in captureAndDecode both check it.
            this.reader.track = null;
        }
    }
    
    /**
     * Reads settings only; no audio objects exist until runSession. Durations in seconds become
     * frames at 50 per second, e.g. preambleDuration 0.5 gives 25 frames and recordDuration 10
     * gives 500.
     */
    public AudioSwipeReader(Context argContext, Handler handler, SignalGenerator.SwiperCommand command, boolean noStopTone, double preambleDuration, double recordDuration, String formatId) {
        super();
        this.cardFormatId = "";
        this.cardNumber = "";
        this.ksn = "";
        this.track1 = "";
        this.track2 = "";
        this.expirationDate = "";
        this.cardholderName = "";
        this.maskedNumber = "";
        this.firmwareVersion = "";
        this.formatIdAck = "";
        this.dynamicThreshold = defaultThreshold;
        this.legacyDevice = false;
        this.context = argContext;
        this.handler = handler;
        this.command = command;
        this.noStopTone = noStopTone;
        this.preambleFrames = (int) (preambleDuration * 50d); // FRAMES_PER_SECOND = 50
        this.recordFrames = (int) (recordDuration * 50d);
        // A non-numeric formatId makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        this.formatId = (formatId != "") ? Integer.parseInt(formatId) : 0;
        this.running = true;
        this.state = ReaderState.IDLE;
        
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.maxVolume = SignalGenerator.scaleVolume(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Saved before runSession changes the volume, so finish can restore it.
        this.originalVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        String model = Build.MODEL;
        // These two models set legacyDevice, which changes the filter mode and the calibration
        // floor.
        if (model.equalsIgnoreCase("milestone") || model.equalsIgnoreCase("droid2")) {
            this.legacyDevice = true;
        }
    }
    
    /**
     * Called from another thread; the read loops see running cleared after their current read and
     * finish with INTERRUPTED. A later notifyState can replace the state set here.
     */
    final void stop() {
        this.running = false;
        this.state = ReaderState.INTERRUPTED;
    }
    
    @Override
    public final void run() {
        runSession();
    }
    
    /**
     * Each failing step calls finish and returns, so no later step runs after a failure and the
     * caller gets the failure state.
     */
    public final void runSession() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        // Set playback volume to the swiper level
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.maxVolume) {
            // Volume is raised before recording and output start; finish puts back originalVolume.
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.maxVolume, AudioManager.FLAG_VIBRATE);
        }
        
        // Initialize audio recorder
        if (this.recorder != null) {
            this.recorder.stop();
            this.recorder.release();
        }
        
        // 44100 Hz mono 16-bit input with a 44100-byte buffer, which holds 22050 samples or half a
        // second.
        this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, 
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 44100);
        
        boolean recorderInitialized = true;
        if (this.recorder != null) {
            // An AudioRecord can be constructed yet unusable, so its state is checked; it is
            // released and nulled so finish skips it.
            if (this.recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                this.recorder.release();
                this.recorder = null;
                recorderInitialized = false;
            }
        } else {
            recorderInitialized = false;
        }
        
        if (!recorderInitialized) {
            this.finish(ReaderState.FAIL_TO_START, "Failed to create audio recorder");
            return;
        }
        
        // Build the output signal for the command
        if (this.command == SignalGenerator.SwiperCommand.SET_FORMAT_ID) {
            // The preamble is passed in seconds again, e.g. 25 frames becomes 0.5.
            this.formatIdSignal = SignalGenerator.formatIdSignal(this.formatId, this.preambleFrames / 50.0);
        } else if (this.command == SignalGenerator.SwiperCommand.GET_KSN || 
                   this.command == SignalGenerator.SwiperCommand.IS_SWIPER_HERE || 
                   this.command == SignalGenerator.SwiperCommand.GET_FIRMWARE_VERSION) {
            // All three query commands send the same signal.
            this.querySignal = SignalGenerator.querySignal(this.preambleFrames / 50.0, 0.64);
        } else {
            // Both tone buffers are built here for ENABLE_SWIPE; commands other than the five
            // handled are rejected further down.
            this.swipeSignal = SignalGenerator.swipeSignal();
            this.stopSignal = SignalGenerator.stopSignal();
        }
        
        // Start recording
        boolean recordingStarted = true;
        if (this.recorder == null) {
            recordingStarted = false;
        } else if (this.recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recordingStarted = false;
        } else {
            this.recorder.startRecording();
        }
        
        if (!recordingStarted) {
            this.finish(ReaderState.FAIL_TO_START, "Failed to start audio recorder");
            return;
        }
        
        // Wait until the input level settles
        boolean signalDetected = this.waitForSignal();
        
        // waitForSignal also returns false on read error or stop, and all of these are reported as
        // FAIL_TO_START.
        if (!signalDetected) {
            this.finish(ReaderState.FAIL_TO_START, "Failed to start");
            return;
        }
        
        // Calibrate for the threshold
        int calibrationFrames = this.preambleFrames;
        
        // Output starts before calibration, so the calibrated noise level is measured while the
        // command's tone is already playing.
        if (this.command == SignalGenerator.SwiperCommand.GET_KSN || 
            this.command == SignalGenerator.SwiperCommand.IS_SWIPER_HERE || 
            this.command == SignalGenerator.SwiperCommand.GET_FIRMWARE_VERSION) {
            
            boolean audioStarted = this.playAudio(this.querySignal);
            if (!audioStarted) {
                this.finish(ReaderState.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            
            // Queries calibrate for 32 frames more than the preamble, e.g. 25 + 32 = 57 frames,
            // about 1.14 s.
            calibrationFrames = this.preambleFrames + 32;
        } else if (this.command == SignalGenerator.SwiperCommand.SET_FORMAT_ID) {
            boolean audioStarted = this.playAudio(this.formatIdSignal);
            if (!audioStarted) {
                this.finish(ReaderState.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            
            calibrationFrames = this.preambleFrames;
        } else if (this.command == SignalGenerator.SwiperCommand.ENABLE_SWIPE) {
            // A previous track is released before the streaming track for the looping swipe tone
            // is created.
            if (this.track != null) {
                this.track.stop();
                this.track.release();
            }
            
            // The streaming buffer has the minimum size, and TonePlayer writes chunks of that same
            // size.
            this.track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STREAM);
            this.track.setStereoVolume(1.0f, 1.0f);
            
            boolean trackInitialized = true;
            if (this.track == null) {
                trackInitialized = false;
            } else {
                if (this.track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                    this.track.release();
                    this.track = null;
                    trackInitialized = false;
                }
            }
            
            if (!trackInitialized) {
                this.finish(ReaderState.FAIL_TO_START, "Failed to create audio player");
                return;
            }
            
            // -1 makes the swipe tone loop until stopPlayback or a switch to STOP_FSK.
            boolean playerStarted = this.startTonePlayer(SignalGenerator.ToneType.SWIPE, -1);
            if (!playerStarted) {
                this.finish(ReaderState.FAIL_TO_START, "Failed to start audio track");
                return;
            }
            
            calibrationFrames = this.preambleFrames;
        } else {
            this.finish(ReaderState.FAIL_TO_START, "Unknown command");
            return;
        }
        
        // On failure calibrateThreshold leaves ERROR or INTERRUPTED in state, which is reported
        // unchanged.
        boolean calibrated = this.calibrateThreshold(calibrationFrames);
        if (!calibrated) {
            if (this.state == ReaderState.INTERRUPTED) {
                this.finish(this.state, "Interrupted");
            } else {
                this.finish(this.state, "Record failed");
            }
            return;
        }
        
        // Reached only when recorder, output and threshold are ready; captureAndDecode reports its
        // own outcome through finish.
        captureAndDecode();
    }
    
    /**
     * Play audio samples through AudioTrack in static mode.
     */
    private boolean playAudio(byte[] samples) {
        // Null means the signal for this command was not built.
        if (samples == null) {
            return false;
        }
        
        if (this.track != null) {
            this.track.stop();
            this.track.flush();
            this.track.release();
        }
        
        // In static mode the whole signal is loaded at once, so the buffer size is the signal
        // length in bytes and each play call plays it once.
        this.track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_8BIT, samples.length, AudioTrack.MODE_STATIC);
        this.track.write(samples, 0, samples.length);
        this.track.flush();
        this.track.setStereoVolume(1.0f, 1.0f);
        
        if (this.track == null) {
            return false;
        }
        
        if (this.track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            this.track.release();
            this.track = null;
            return false;
        }
        
        // A track that does not enter the playing state yields false, which runSession reports as
        // FAIL_TO_START.
        this.track.play();
        return this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }
    
    /**
     * Read frames from the audio jack until the filtered mean power
     * falls to defaultThreshold or below.
     */
    private boolean waitForSignal() {
        // Buffers and filter carry-over are local, so each phase starts its filter afresh.
        short[] rawBuf = new short[FRAME_SIZE];
        short[] buffer = new short[FRAME_SIZE];
        short[] previousSignal = new short[4];
        double[] signalPowers = new double[FRAME_SIZE];
        double[] startPowers = new double[4];
        
        // Filtering one all-zero frame seeds previousSignal and startPowers before real input
        // arrives.
        System.arraycopy(rawBuf, 0, buffer, 0, rawBuf.length);
        SwiperCore.applyBandPassFilter(1, buffer, previousSignal, signalPowers, startPowers, FRAME_SIZE);
        // The last four filtered samples and powers carry into the next call, so the filter sees a
        // continuous stream across frames.
        System.arraycopy(buffer, buffer.length - 4, previousSignal, 0, 4);
        System.arraycopy(signalPowers, signalPowers.length - 4, startPowers, 0, 4);
        
        // Continue while the input is louder than defaultThreshold
        while (true) {
            // A zero or negative count is an AudioRecord error code or no data; either ends the
            // wait with ERROR.
            int samplesRead = this.recorder.read(rawBuf, 0, FRAME_SIZE);
            System.arraycopy(rawBuf, 0, buffer, 0, rawBuf.length);
            if (samplesRead <= 0) {
                this.state = ReaderState.ERROR;
                return false;
            }
            
            if (!this.running) {
                this.state = ReaderState.INTERRUPTED;
                return false;
            }
            
            SwiperCore.applyBandPassFilter(1, buffer, previousSignal, signalPowers, startPowers, samplesRead);
            System.arraycopy(buffer, buffer.length - 4, previousSignal, 0, 4);
            System.arraycopy(signalPowers, signalPowers.length - 4, startPowers, 0, 4);
            
            double meanPower = SwiperCore.meanPower(signalPowers, samplesRead);
            // Example: with a default of 300000, a frame with mean 450000 keeps waiting and one
            // with 280000 ends it. The loop has no frame limit; only a quiet frame, a read error
            // or stop ends it.
            if (meanPower <= defaultThreshold) {
                break;
            }
        }
        
        return true;
    }
    
    /**
     * Calibrate the dynamic threshold by averaging noise power over calibration frames.
     */
    private boolean calibrateThreshold(int calibrationFrames) {
        // Zero frames skips calibration and keeps dynamicThreshold at its constructor value,
        // defaultThreshold, even on legacy devices.
        if (calibrationFrames == 0) {
            return true;
        }
        
        short[] rawBuf = new short[FRAME_SIZE];
        short[] buffer = new short[FRAME_SIZE];
        short[] previousSignal = new short[4];
        double[] signalPowers = new double[FRAME_SIZE];
        double[] startPowers = new double[4];
        
        System.arraycopy(rawBuf, 0, buffer, 0, rawBuf.length);
        if (this.legacyDevice) {
            SwiperCore.applyBandPassFilter(4, buffer, previousSignal, signalPowers, startPowers, FRAME_SIZE);
        } else {
            SwiperCore.applyBandPassFilter(2, buffer, previousSignal, signalPowers, startPowers, FRAME_SIZE);
        }
        System.arraycopy(buffer, buffer.length - 4, previousSignal, 0, 4);
        System.arraycopy(signalPowers, signalPowers.length - 4, startPowers, 0, 4);
        
        // Filter all frames, sum the power of frames at or below the default threshold
        double signalSum = 0.0;
        int signalFrameCount = 0;
        // Frames louder than this floor are left out, so a burst during calibration does not raise
        // the threshold.
        double defaultThresh = this.legacyDevice ? 5000.0 : defaultThreshold;
        // Set before the loop so a run with no quiet frames leaves the floor as the threshold.
        this.dynamicThreshold = defaultThresh;
        
        for (int i = 0; i < calibrationFrames; i++) {
            int samplesRead = this.recorder.read(rawBuf, 0, FRAME_SIZE);
            System.arraycopy(rawBuf, 0, buffer, 0, rawBuf.length);
            
            if (samplesRead <= 0) {
                this.state = ReaderState.ERROR;
                return false;
            }
            
            if (!this.running) {
                this.state = ReaderState.INTERRUPTED;
                return false;
            }
            
            if (this.legacyDevice) {
                SwiperCore.applyBandPassFilter(4, buffer, previousSignal, signalPowers, startPowers, samplesRead);
            } else {
                SwiperCore.applyBandPassFilter(2, buffer, previousSignal, signalPowers, startPowers, samplesRead);
            }
            
            System.arraycopy(buffer, buffer.length - 4, previousSignal, 0, 4);
            System.arraycopy(signalPowers, signalPowers.length - 4, startPowers, 0, 4);
            
            double meanPower = SwiperCore.meanPower(signalPowers, samplesRead);
            if (meanPower <= defaultThresh) {
                signalSum += meanPower;
                signalFrameCount++;
            }
        }
        
        // threshold = max(signalSum / signalFrameCount * 50.0, defaultThresh)
        if (signalFrameCount > 0) {
            // Example on a legacy device: quiet means of 100 and 200 plus a loud frame of 9000
            // average to 150, times 50 is 7500, above the 5000 floor, so the threshold becomes
            // 7500.
            this.dynamicThreshold = Math.max((signalSum / signalFrameCount) * 50.0, defaultThresh);
        }
        return true;
    }
    
    /**
     * Two-phase capture and decode.
     * Phase 1 (not decoding): wait for a frame above the threshold, keeping up to 2 pre-roll frames
     * Phase 2 (decoding): capture data frames, then stop playback and decode
     */
    private void captureAndDecode() {
        short[] rawBuf = new short[FRAME_SIZE];
        short[] buffer = new short[FRAME_SIZE];
        short[] previousSignal = new short[4];
        double[] signalPowers = new double[FRAME_SIZE];
        double[] startPowers = new double[4];
        
        System.arraycopy(rawBuf, 0, buffer, 0, rawBuf.length);
        if (this.legacyDevice) {
            SwiperCore.applyBandPassFilter(4, buffer, previousSignal, signalPowers, startPowers, FRAME_SIZE);
        } else {
            SwiperCore.applyBandPassFilter(2, buffer, previousSignal, signalPowers, startPowers, FRAME_SIZE);
        }
        System.arraycopy(buffer, buffer.length - 4, previousSignal, 0, 4);
        System.arraycopy(signalPowers, signalPowers.length - 4, startPowers, 0, 4);
        
        // Pre-roll: only keep 2 frames of pre-roll
        short[][] preRoll = new short[2][FRAME_SIZE];
        // Index where the next idle frame is stored; it never exceeds 2.
        int preRollCount = 0;
        
        // Number of data frames to capture after the signal starts
        int maxDataFrames = 30;
        // Timeout in frames while waiting for the signal
        int recordFrameCount = this.recordFrames;
        // Playback head position at which a query is given up
        int headTarget = -1;
        if (this.command == SignalGenerator.SwiperCommand.SET_FORMAT_ID) {
            maxDataFrames = 5;
            // Output is 8-bit stereo at 44100 Hz, 88200 bytes per second, so the signal length
            // becomes frames at 50 per second plus a 5-frame margin; e.g. 176400 bytes gives 100 +
            // 5 = 105 frames.
            recordFrameCount = (int) ((this.formatIdSignal.length / 88200.0) * 50.0) + 5;
        } else if (this.command == SignalGenerator.SwiperCommand.GET_KSN ||
                   this.command == SignalGenerator.SwiperCommand.IS_SWIPER_HERE ||
                   this.command == SignalGenerator.SwiperCommand.GET_FIRMWARE_VERSION) {
            maxDataFrames = 8;
            recordFrameCount = (int) ((this.querySignal.length / 88200.0) * 50.0) + 8;
            // The playback head counts stereo frames of two bytes, so half the byte length is the
            // head position at the end of the query signal.
            headTarget = this.querySignal.length / 2;
        }
        
        int startFrameCount = 0;
        int capturedFrameCount = 0;
        // Room for two pre-roll frames, the detection frame and maxDataFrames more; e.g. 8 data
        // frames need 11 rows.
        short[][] dataFrames = new short[maxDataFrames + 2 + 1][FRAME_SIZE];
        int dataFrameCount = 0;
        
        // State tracking
        boolean isDecoding = false;
        
        // Set state at capture start
        if (this.command == SignalGenerator.SwiperCommand.SET_FORMAT_ID ||
            this.command == SignalGenerator.SwiperCommand.GET_FIRMWARE_VERSION) {
            // Progress notices go through notifyState only, so the session keeps running;
            // IS_SWIPER_HERE sends no recording notice.
            this.notifyState(ReaderState.RECORDING_INFO, "");
        } else if (this.command == SignalGenerator.SwiperCommand.GET_KSN) {
            this.notifyState(ReaderState.RECORDING_KSN, "");
        } else if (this.command == SignalGenerator.SwiperCommand.ENABLE_SWIPE) {
            this.notifyState(ReaderState.RECORDING_CARD, "");
        }
        
        // Main capture loop
        while (this.running) {
            int samplesRead = this.recorder.read(rawBuf, 0, FRAME_SIZE);
            // A failed read ends the session with ERROR in either phase.
            if (samplesRead <= 0) {
                for (int i = 0; i < preRoll.length; i++) { preRoll[i] = null; }
                this.finish(ReaderState.ERROR, "Record failed.");
                return;
            }
            System.arraycopy(rawBuf, 0, buffer, 0, rawBuf.length);
            // Counts every frame read, including those after the signal starts, but timeouts are
            // checked only before it starts.
            startFrameCount++;
            
            if (!isDecoding) {
                // A query gives up once its signal has fully played with no reply detected; every
                // command also gives up after recordFrameCount frames when that count is positive.
                boolean timedOut = false;
                
                // KSN/QUERY/STATUS: check playback head
                if ((this.command == SignalGenerator.SwiperCommand.GET_KSN ||
                     this.command == SignalGenerator.SwiperCommand.IS_SWIPER_HERE ||
                     this.command == SignalGenerator.SwiperCommand.GET_FIRMWARE_VERSION)
                        && this.track.getPlaybackHeadPosition() >= headTarget) {
                    timedOut = true;
                }
                
                // Universal timeout
                if (recordFrameCount > 0 && startFrameCount >= recordFrameCount) {
                    timedOut = true;
                }
                
                if (timedOut) {
                    // Each command maps its timeout to its own state; swipes report TIMEOUT.
                    if (this.command == SignalGenerator.SwiperCommand.SET_FORMAT_ID) {
                        this.finish(ReaderState.SET_FID_FAILED, "");
                    } else if (this.command == SignalGenerator.SwiperCommand.GET_FIRMWARE_VERSION) {
                        this.finish(ReaderState.NO_FIRMWARE_VERSION_DETECTED, "");
                    } else if (this.command == SignalGenerator.SwiperCommand.IS_SWIPER_HERE) {
                        this.finish(ReaderState.NO_SWIPER_DETECTED, "");
                    } else if (this.command == SignalGenerator.SwiperCommand.GET_KSN) {
                        this.finish(ReaderState.NO_KSN_DETECTED, "");
                    } else {
                        this.finish(ReaderState.TIMEOUT, "Timeout.");
                    }
                    return;
                }
            }
            
            // Filtering runs after the timeout check, so a frame that times out the session is
            // never filtered.
            if (this.legacyDevice) {
                SwiperCore.applyBandPassFilter(4, buffer, previousSignal, signalPowers, startPowers, samplesRead);
            } else {
                SwiperCore.applyBandPassFilter(2, buffer, previousSignal, signalPowers, startPowers, samplesRead);
            }
            System.arraycopy(buffer, buffer.length - 4, previousSignal, 0, 4);
            System.arraycopy(signalPowers, signalPowers.length - 4, startPowers, 0, 4);
            
            double meanPower = SwiperCore.meanPower(signalPowers, samplesRead);
            
            // Signal present when mean power exceeds the calibrated threshold
            boolean hasSignal = meanPower > this.dynamicThreshold;
            
            if (!isDecoding) {
                if (hasSignal) {
                    // Signal detected: switch to the decode phase
                    isDecoding = true;
                    // capturedFrameCount starts at 1 for the detection frame, so
                    // capturedFrameCount - 1 counts the data frames after it.
                    capturedFrameCount++;
                    
                    // Copy pre-roll frames to data buffer
                    for (int p = 0; p < preRoll.length; p++) {
                        if (preRoll[p] != null) {
                            // Pre-roll frames go first so the decoder also gets audio from before
                            // the threshold was crossed.
                            System.arraycopy(preRoll[p], 0, dataFrames[dataFrameCount++], 0, samplesRead);
                            preRollCount--;
                        }
                    }
                    
                    // Copy current (signal) frame
                    System.arraycopy(buffer, 0, dataFrames[dataFrameCount++], 0, samplesRead);
                } else {
                    // Idle: update pre-roll (keep last 2 frames)
                    if (preRoll.length > 0) {
                        // Shift oldest if at capacity
                        if (preRollCount == preRoll.length) {
                            // With two slots this moves slot 1 to slot 0, frees slot 1 and sets
                            // the count to 1, so the new frame lands in slot 1 and the two newest
                            // frames are kept.
                            for (int k = 0; k <= 0; k++) {
                                preRoll[k] = preRoll[k + 1];
                            }
                            preRoll[preRoll.length - 1] = null;
                            preRollCount = 1;
                        }
                        // Buffer current frame as pre-roll
                        short[] copy = new short[samplesRead];
                        // A fresh copy is needed because buffer is reused by the next read.
                        System.arraycopy(buffer, 0, copy, 0, samplesRead);
                        preRoll[preRollCount] = copy;
                        preRollCount++;
                    }
                }
            } else {
                // Decoding phase: copy data frame
                System.arraycopy(buffer, 0, dataFrames[dataFrameCount++], 0, samplesRead);
                // Example for a query with maxDataFrames 8: the detection frame makes the count 1,
                // and the eighth frame after it makes 9, which meets the stop condition below.
                capturedFrameCount++;
                
                // Stop condition: enough data frames captured
                if (capturedFrameCount - 1 == maxDataFrames) {
                    // Play the stop tone for swipes, otherwise stop playback
                    if (this.command == SignalGenerator.SwiperCommand.ENABLE_SWIPE) {
                        // The stop tone starts before decoding so it plays during the decode;
                        // startTonePlayer retargets the running TonePlayer instead of starting a
                        // new thread.
                        if (!this.noStopTone) {
                            this.startTonePlayer(SignalGenerator.ToneType.STOP_FSK, 2);
                        }
                    } else {
                        // Other commands stop output before decoding; stopPlayback waits for any
                        // player thread and releases the track.
                        this.stopPlayback();
                    }
                    
                    // Update decode state
                    if (this.state == ReaderState.RECORDING_CARD) {
                        // If CARD_SWIPE_DETECTED was sent at the sixth frame, state no longer
                        // equals RECORDING_CARD and this notice is skipped.
                        this.notifyState(ReaderState.DECODING_CARD, "");
                    }
                    
                    // Decode captured data
                    ReaderState result = this.decodeCapturedData(dataFrames, dataFrameCount);
                    
                    // stop() can run on another thread while decoding, and it wins over the decode
                    // result. running is checked, as a state sent after stop() replaces its state.
                    if (!this.running) {
                        this.finish(ReaderState.INTERRUPTED, "Interrupted.");
                        return;
                    }
                    
                    // IS_SWIPER_HERE special handling
                    if (this.command == SignalGenerator.SwiperCommand.IS_SWIPER_HERE) {
                        // A successful KSN decode is what counts as a swiper being present; the
                        // KSN itself stays in ksn.
                        if (result == ReaderState.DECODE_KSN_SUCCESS) {
                            this.finish(ReaderState.SWIPER_OUTPUT_DETECTED, "");
                        } else {
                            this.finish(ReaderState.NO_SWIPER_DETECTED, "");
                        }
                        return;
                    }
                    
                    // ENABLE_SWIPE error handling
                    if (this.command == SignalGenerator.SwiperCommand.ENABLE_SWIPE) {
                        // These failures finish with decodeError as the message; every other
                        // outcome falls through.
                        if (this.decodeResult == DecodeResult.DECODE_SWIPE_FAIL || 
                            this.decodeResult == DecodeResult.DECODE_TAP_FAIL || 
                            this.decodeResult == DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
                            this.finish(result, this.decodeError);
                            return;
                        }
                    }
                    
                    // Wait 200ms before finishing while the stop tone is playing
                    if (this.command == SignalGenerator.SwiperCommand.ENABLE_SWIPE && !this.noStopTone && 
                        this.track != null && this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        try {
                            // The track is non-null only until TonePlayer finishes its two
                            // stop-tone passes, so this wait gives the tone time to play before
                            // finish stops it.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                    
                    // Finish with appropriate state
                    if (result == ReaderState.DECODE_FIRMWARE_VERSION_SUCCESS) {
                        this.finish(result, "");
                    } else if (result == ReaderState.DECODE_SET_FID_ACK_SUCCESS) {
                        this.finish(result, "");
                    } else if (result == ReaderState.DECODE_KSN_SUCCESS) {
                        this.finish(result, "");
                    } else if (result == ReaderState.DECODE_CARD_SUCCESS) {
                        this.finish(result, "");
                    } else {
                        this.finish(result, "");
                    }
                    return;
                }
                
                // ENABLE_SWIPE at the sixth captured frame:
                // if no signal, decode what we have
                if (this.command == SignalGenerator.SwiperCommand.ENABLE_SWIPE && 
                    (capturedFrameCount - 1) == 5) {
                    // At the sixth captured frame a swipe still above threshold is announced as
                    // detected; a quiet frame instead triggers an early decode of the frames so
                    // far.
                    if (hasSignal) {
                        this.notifyState(ReaderState.CARD_SWIPE_DETECTED, "");
                    }
                    if (!hasSignal) {
                        ReaderState result = this.decodeCapturedData(dataFrames, dataFrameCount);
                        if (!this.running) {
                            this.finish(ReaderState.INTERRUPTED, "Interrupted.");
                            return;
                        }
                        // Only definite card failures end the session here; any other early result
                        // keeps capturing until maxDataFrames.
                        if (this.decodeResult == DecodeResult.DECODE_SWIPE_FAIL || 
                            this.decodeResult == DecodeResult.DECODE_TAP_FAIL || 
                            this.decodeResult == DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
                            this.finish(result, this.decodeError);
                            return;
                        }
                    }
                }
            }
        }
        
        // running = false (exited the loop because of stop())
        if (!this.running) {
            // Reached only after stop cleared running, since every other exit returns from inside
            // the loop.
            for (int i = 0; i < preRoll.length; i++) {
                preRoll[i] = null;
            }
            this.finish(ReaderState.INTERRUPTED, "Interrupted.");
            return;
        }
    }
    
    /**
     * Joins the captured frames, extracts one response with ResponseParser and fills the output
     * fields for the current command. decodeResult and decodeError are reset on every call, so
     * they describe the latest decode.
     */
    private ReaderState decodeCapturedData(short[][] dataFrames, int dataFrameCount) {
        // Concatenate all captured frames into one buffer
        int totalLen = dataFrameCount * FRAME_SIZE;
        short[] allData = new short[totalLen];
        int offset = 0;
        // Every row is FRAME_SIZE long, so this copies exactly dataFrameCount rows; e.g. 3 frames
        // give 2646 samples and the remaining rows are skipped.
        for (short[] frame : dataFrames) {
            if (offset < totalLen) {
                System.arraycopy(frame, 0, allData, offset, frame.length);
                offset += frame.length;
            }
        }
        
        char[] response = ResponseParser.extractFrame(allData);
        
        this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
        this.decodeError = "";
        // A missing or one-character response is a failure whose detail comes from ResponseParser.
        if (response == null || response.length <= 1) {
            this.decodeResult = ResponseParser.toDecodeResult(response);
            this.decodeError = ResponseParser.payloadHex(response);
            // A card error seen during a non-swipe command is reported as DECODE_COMM_ERROR.
            if (this.command != SignalGenerator.SwiperCommand.ENABLE_SWIPE && 
                (ResponseParser.isTapError(response) || 
                 ResponseParser.isCardNotSupported(response) || 
                 ResponseParser.isSwipeError(response))) {
                this.decodeResult = DecodeResult.DECODE_COMM_ERROR;
            }
            if (this.command == SignalGenerator.SwiperCommand.GET_FIRMWARE_VERSION) {
                return ReaderState.DECODE_FIRMWARE_VERSION_FAIL;
            }
            if (this.command == SignalGenerator.SwiperCommand.SET_FORMAT_ID) {
                return ReaderState.DECODE_SET_FID_ACK_FAIL;
            }
            if (this.command == SignalGenerator.SwiperCommand.GET_KSN || 
                this.command == SignalGenerator.SwiperCommand.IS_SWIPER_HERE) {
                return ReaderState.DECODE_KSN_FAIL;
            }
            if (this.command == SignalGenerator.SwiperCommand.ENABLE_SWIPE) {
                return ReaderState.DECODE_CARD_FAIL;
            }
        }
        
        // Error frame detection within valid-length response
        if (this.command == SignalGenerator.SwiperCommand.ENABLE_SWIPE) {
            // For swipes, tap and card-not-supported errors are checked on a longer response too,
            // and their detailed result and payload are kept.
            if (ResponseParser.isTapError(response) || 
                ResponseParser.isCardNotSupported(response)) {
                this.decodeResult = ResponseParser.toDecodeResult(response);
                this.decodeError = ResponseParser.payloadHex(response);
                return ReaderState.DECODE_CARD_FAIL;
            }
        }
        
        // Decode based on command
        this.decodeResult = DecodeResult.DECODE_SUCCESS;
        
        if (this.command == SignalGenerator.SwiperCommand.GET_FIRMWARE_VERSION) {
            String[] parts = ResponseParser.getVersionParts(response);
            if (parts.length == 0) {
                this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                return ReaderState.DECODE_FIRMWARE_VERSION_FAIL;
            }
            // Joins the first three parts with dots, e.g. parts 1, 2 and 3 give "1.2.3".
            this.firmwareVersion = new StringBuilder(String.valueOf(parts[0])).append(".").append(parts[1]).append(".").append(parts[2]).toString();
            return ReaderState.DECODE_FIRMWARE_VERSION_SUCCESS;
        }
        
        if (this.command == SignalGenerator.SwiperCommand.SET_FORMAT_ID) {
            String fid = ResponseParser.getFid(response);
            if (fid == "") {
                this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                return ReaderState.DECODE_SET_FID_ACK_FAIL;
            }
            this.formatIdAck = fid;
            return ReaderState.DECODE_SET_FID_ACK_SUCCESS;
        }
        
        if (this.command == SignalGenerator.SwiperCommand.GET_KSN || 
            this.command == SignalGenerator.SwiperCommand.IS_SWIPER_HERE) {
            this.ksn = ResponseParser.getKsn(response);
            if (this.ksn == "") {
                this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                return ReaderState.DECODE_KSN_FAIL;
            }
            return ReaderState.DECODE_KSN_SUCCESS;
        }
        
        // Card swipe or KSN response
        if (ResponseParser.isKsnFormat(response)) {
            this.ksn = ResponseParser.getKsn(response);
            if (this.ksn == "") {
                this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                return ReaderState.DECODE_KSN_FAIL;
            }
            return ReaderState.DECODE_KSN_SUCCESS;
        }
        
        // Parse card data — check all fields are non-null. No format carries track 2, so track2
        // stays empty.
        this.cardNumber = ResponseParser.getEncryptedData(response);
        this.ksn = ResponseParser.getKsn(response);
        this.cardFormatId = ResponseParser.formatFormatId(response);
        this.track1 = ResponseParser.getTrackData(response);
        this.expirationDate = ResponseParser.getExpiryDate(response);
        this.cardholderName = ResponseParser.getTrack1(response);
        this.maskedNumber = ResponseParser.getMaskedPan(response);
        
        // Any null field turns the whole card into a failure with a fixed message.
        if (this.cardNumber != null && this.ksn != null && this.track1 != null && 
            this.track2 != null && this.expirationDate != null && 
            this.cardholderName != null && this.maskedNumber != null) {
            return ReaderState.DECODE_CARD_SUCCESS;
        }
        this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
        this.decodeError = "Output data not completed!";
        return ReaderState.DECODE_CARD_FAIL;
    }
    
    /**
     * Ends the session: clears running, stops output and recording, restores the volume, then
     * sends the final state. Output is stopped first because stopPlayback joins the player thread
     * before any track is released.
     */
    private void finish(ReaderState state, String message) {
        this.running = false;
        this.stopPlayback();
        
        if (this.recorder != null) {
            // stop is skipped on a recorder that never initialized; release is called in both
            // cases.
            if (this.recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
                this.recorder.stop();
            }
            this.recorder.release();
            this.recorder = null;
        }
        
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.originalVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, AudioManager.FLAG_VIBRATE);
        }
        
        this.notifyState(state, message);
    }
    
    private void notifyState(ReaderState state, String message) {
        this.state = state;
        // what is 2 for every state message; arg1 and arg2 both carry the state ordinal and obj
        // carries the message text.
        Message msg = this.handler.obtainMessage(2, this.state.ordinal(), this.state.ordinal(), message);
        this.handler.sendMessage(msg);
    }
    
    /**
     * Returns false without a usable track; otherwise creates the player on first use or retargets
     * the existing one, and starts its thread only once.
     */
    private boolean startTonePlayer(SignalGenerator.ToneType command, int repeatCount) {
        if (this.track == null) {
            return false;
        } else if (this.track.getState() != AudioTrack.STATE_INITIALIZED) {
            return false;
        } else {
            if (this.player == null) {
                this.player = new TonePlayer(command, repeatCount);
            } else {
                this.player.update(command, repeatCount);
            }
            
            if (this.playerThread == null) {
                this.playerThread = new Thread(this.player);
                this.playerThread.start();
            }
            
            return true;
        }
    }
    
    /**
     * Stops the tone thread and waits for it before touching the track, so the track is not
     * released under a running write loop. When a TonePlayer ran, its exit already nulls the
     * track; otherwise the check below releases the static track from playAudio.
     */
    private void stopPlayback() {
        if (this.player != null) {
            this.player.stop();
        }
        
        if (this.playerThread != null) {
            try {
                // An InterruptedException is ignored and the references are cleared anyway.
                this.playerThread.join();
            } catch (InterruptedException e) {
            }
            
            this.player = null;
            this.playerThread = null;
        }
        
        if (this.track != null) {
            if (this.track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                this.track.stop();
            }
            this.track.release();
            this.track = null;
        }
    }
    
    /**
     * These getters return fields set by decodeCapturedData; read them after the handler receives
     * a success state.
     */
    final String getCardFormatId() {
        return this.cardFormatId;
    }
    
    final String getCardNumber() {
        return this.cardNumber;
    }
    
    final String getKsn() {
        return this.ksn;
    }
    
    final String getTrack1() {
        return this.track1;
    }
    
    final String getTrack2() {
        return this.track2;
    }
    
    final String getExpirationDate() {
        return this.expirationDate;
    }
    
    final String getCardholderName() {
        return this.cardholderName;
    }
    
    final String getMaskedNumber() {
        return this.maskedNumber;
    }
    
    /**
     * Null until the first decode runs, since the field has no initial value.
     */
    final DecodeResult getDecodeResult() {
        return this.decodeResult;
    }
    
    final String getDecodeError() {
        return this.decodeError;
    }
    
    final String getFirmwareVersion() {
        return this.firmwareVersion;
    }
    
    final String getFormatIdAck() {
        return this.formatIdAck;
    }
}
