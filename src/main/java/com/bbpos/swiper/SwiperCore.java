/*
 * Drives an audio-jack card reader by keeping one state field and moving it through waiting,
 * recording and decoding as commands run. Each public command first reports onWaitingForDevice,
 * checks the sticky headset-plug broadcast for a headset with microphone, and then either reports
 * no device or calls sendCommand. sendCommand picks a charge-up duration, builds an
 * AudioSwipeReader and runs it inline (firmware version, format ID) or on a new thread. The reader
 * reports progress as handler messages, which SwiperHandler turns into state changes and listener
 * calls, and a registered receiver releases the reader and resets the state on unplug or
 * noisy-audio events.
 */
package com.bbpos.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.bbpos.swiper.SignalGenerator.SwiperCommand;
import com.bbpos.swiper.SwiperController.DecodeResult;
import com.bbpos.swiper.SwiperController.SwiperControllerState;
import com.bbpos.swiper.SwiperController.SwiperStateChangedListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

class SwiperCore {

	private Context context;
	/**
	 * Created on the constructing thread, so reader messages and the listener calls they trigger
	 * run on that thread's looper.
	 */
	private SwiperHandler handler = new SwiperHandler(this);
	/**
	 * Null after deleteSwiper until the next sendCommand registers a new one.
	 */
	private HeadsetReceiver headsetReceiver;
	/**
	 * Worker running the reader for asynchronous commands; releaseRecorder joins it.
	 */
	private Thread thread;
	/**
	 * Not cleared on release, so the handler can still read the last session's results after the
	 * state returns to idle.
	 */
	private AudioSwipeReader recorder;
	private boolean detectDeviceChange;
	private SwiperStateChangedListener listener;
	/**
	 * Last plug status seen by the receiver; a plug broadcast with the same status is ignored.
	 */
	private boolean devicePresent;
	private double ksnChargeUpTime;
	private double chargeUpTime;
	private double swipeTimeout;
	private boolean fskRequired;
	private SwiperControllerState state;
	/**
	 * Defaults are 0.6 s for both charge-up times, 120 s swipe timeout and FSK on; the receiver is
	 * registered at once so plug events are tracked from construction.
	 */
	public SwiperCore(Context context, SwiperStateChangedListener listener) {
		state = SwiperControllerState.STATE_IDLE;
		this.context = context;
		this.listener = listener;
		this.detectDeviceChange = false;
		ksnChargeUpTime = 0.6;
		chargeUpTime = 0.6;
		swipeTimeout = 120.0;
		fskRequired = true;
		registerHeadsetReceiver();
	}
	
	final double getKsnChargeUpTime() {
		return ksnChargeUpTime;
	}
	final void setKsnChargeUpTime(double sec) {
		ksnChargeUpTime = sec;
	}
	final double getChargeUpTime() {
		return chargeUpTime;
	}
	final void setChargeUpTime(double sec) {
		chargeUpTime = sec;
	}
	final double getSwipeTimeout() { 
		return swipeTimeout;
	}
	final void setSwipeTimeout(double sec) {
		swipeTimeout = sec;
	}
	final boolean isFskRequired() {
		return fskRequired;
	}
	final void setFskRequired(boolean required) {
		fskRequired = required;
	}
	/**
	 * Returns silently when not idle; the answer arrives later through onSwiperHere from the
	 * handler.
	 */
	final void checkSwiperHere() {
		if (state != SwiperControllerState.STATE_IDLE) {
			return;
		}
		
		// Sets WAITING_FOR_DEVICE before the presence check; sendCommand only starts a reader in
		// that state, so this order is required.
		notifyWaitingForDevice();
		if (!isDevicePresent()) {
			notifyNoDeviceDetected();
		} else {
			sendCommand(SwiperCommand.IS_SWIPER_HERE, "");
		}
		
	}
	
	/**
	 * Sends no command; it only leaves the state at WAITING_FOR_DEVICE, which getSwiperKsn and
	 * startSwiper both accept.
	 */
	final void chargeUpSwiper() {
		if (state != SwiperControllerState.STATE_IDLE) {
			return;
		}
		
		notifyWaitingForDevice();
		if (!isDevicePresent()) {
			notifyNoDeviceDetected();
		} else {
			state = SwiperControllerState.STATE_WAITING_FOR_DEVICE;
		}
	}
	
	final void getSwiperKsn() {
		if (!(state == SwiperControllerState.STATE_IDLE || state == SwiperControllerState.STATE_WAITING_FOR_DEVICE)) {
			return;
		}
		
		notifyWaitingForDevice();
		
		if (!isDevicePresent()) {
			notifyNoDeviceDetected();
		} else {
			// GET_KSN is not ENABLE_SWIPE, so sendCommand charges up for ksnChargeUpTime.
			sendCommand(SwiperCommand.GET_KSN, "");
		}
	}
	
	final void startSwiper() {
		if (!(state == SwiperControllerState.STATE_IDLE || state == SwiperControllerState.STATE_WAITING_FOR_DEVICE)) {
			return;
		}
		
		notifyWaitingForDevice();
		
		if (!isDevicePresent()) {
			notifyNoDeviceDetected();
		} else {
			// ENABLE_SWIPE charges up for chargeUpTime and runs the reader on a thread; the card
			// data comes back through onDecodeCompleted.
			sendCommand(SwiperCommand.ENABLE_SWIPE, "");
		}
	}
	
	/**
	 * Stops the reader, waits for its thread and forces the state to idle, with no listener
	 * callback.
	 */
	final void stopSwiper() {
		releaseRecorder();
	}
	
	final SwiperControllerState getSwiperState() {
		return state;
	}
	
	/**
	 * Registering a null receiver returns the last sticky ACTION_HEADSET_PLUG intent without
	 * registering anything; with no such broadcast yet the result is false.
	 */
	final boolean isDevicePresent() {
		Intent i = null;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		i = context.registerReceiver(null, filter); 
		
		if (i == null) {
			return false;
		} else  {
			int state = i.getExtras().getInt("state");
			int microphone = i.getExtras().getInt("microphone");
			// Present only for a plugged headset with microphone: state 1 and microphone 0 counts
			// as absent.
			if (state == 1 && microphone == 1) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	final boolean isDetectDeviceChange() {
		return detectDeviceChange;
	}
	final void setDetectDeviceChange(boolean detect) {
		// Re-reads presence only when detection switches on, so the first plug event afterwards is
		// compared with the current status rather than an old one.
		if (detectDeviceChange != detect && detect == true) {
			devicePresent = isDevicePresent();
		}
		detectDeviceChange = detect;
	}
	
	final void deleteSwiper() {
		if (headsetReceiver != null) {
			try {
				// Android throws IllegalArgumentException for a receiver that is not registered;
				// it is ignored so deletion can proceed.
				context.unregisterReceiver(headsetReceiver);
			}
			catch (IllegalArgumentException e) {
				
			}
			headsetReceiver = null;
		}
		// Releasing after unregistering means no plug broadcast can start another release while
		// this one joins the thread.
		releaseRecorder();
		
		System.gc();
	}
	
	private void registerHeadsetReceiver() {
		// Idempotent while a receiver is held, so sendCommand can call it every time.
		if (headsetReceiver == null) {
			headsetReceiver = new HeadsetReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			context.registerReceiver(headsetReceiver, filter);
		}
	}
	
	class HeadsetReceiver extends BroadcastReceiver {
		private SwiperCore swiperCore;
		public HeadsetReceiver() {
			this.swiperCore = SwiperCore.this;
		}
	
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) ) {
				// Audio output is about to leave the headset, so the running session is stopped.
				swiperCore.releaseRecorder();
			}
			
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) ) {
				// 0 for unplugged, 1 for plugged
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				// On every unplug broadcast the listener is told (if detection is on) and the
				// reader is released, even when devicePresent was already false.
				if (state == 0) {
					if (swiperCore.detectDeviceChange == true) {
						swiperCore.listener.onDeviceUnplugged();
					}
					
					swiperCore.releaseRecorder();
				}
				
				boolean result = state == 1 && microphone == 1;
				// Example: two plug broadcasts with microphone 1 in a row; the second matches
				// devicePresent and returns here, so onDevicePlugged fires once.
				if (result == swiperCore.devicePresent) {
					return;
				}
				
				if (result == true) {
					if (swiperCore.detectDeviceChange == true) {
						swiperCore.listener.onDevicePlugged();
					}
				}
				swiperCore.devicePresent = result;

				
			}
		}
	}
	
	/**
	 * Synchronous: the reader runs on the calling thread and this blocks until its session ends.
	 * Returns empty when not idle or with no headset; the state goes back to idle only when the
	 * handler processes the reader's firmware message.
	 */
	final String getSwiperFirmwareVersion() {
		String firmwareVersion = "";
		if (state == SwiperControllerState.STATE_IDLE) {
			if (!isDevicePresent()) {
				return "";
			} else {
				// Sets WAITING_FOR_DEVICE directly, skipping onWaitingForDevice, because
				// sendCommand only acts in that state.
				state = SwiperControllerState.STATE_WAITING_FOR_DEVICE;
				firmwareVersion = sendCommand(SwiperCommand.GET_FIRMWARE_VERSION, "");
			}
		}
		
		return firmwareVersion;
	}
	
	/**
	 * Format 1 returns "$01$" plus the encrypted hex unchanged and ignores track 1. Otherwise,
	 * e.g. formatID "4", track1 "ABC", data "0A0B": "$04ABC$" followed by the Base64Coder text of
	 * bytes 0x0A 0x0B. A non-numeric formatID throws NumberFormatException.
	 */
	static String packEncTrackData (String formatID, String encryptedTrackData, String clearPartialTrack1) {
		int format = Integer.parseInt(formatID);
		if (format == 1) {
			return "$01$" + encryptedTrackData;
		} else {
			String formatIDStr = String.format("%02d", Integer.parseInt(formatID));
			return "$" + formatIDStr + clearPartialTrack1 + "$" + new String(Base64Coder.encode(hexStringToBytes(encryptedTrackData)));
		}
	}
	/**
	 * Each pair of hex digits becomes one byte, high digit first: "0A" gives 0*16+10 = 10. An
	 * odd-length string throws StringIndexOutOfBoundsException on the last pair.
	 */
	private static byte[] hexStringToBytes(String str) {
		int length = str.length();
		byte[] val = new byte[length / 2];
		for (int i = 0; i < length; i += 2) {
			val[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
		}
		return val;
	}
	/**
	 * Does nothing and returns an empty string unless the state is WAITING_FOR_DEVICE; registering
	 * again restores the receiver after deleteSwiper.
	 */
	private String sendCommand(SwiperCommand command, String param) {
		registerHeadsetReceiver();
		
        double duration = 0;
        if (state == SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
        	boolean notEnablingSwipe = command != SwiperCommand.ENABLE_SWIPE;
        	if (notEnablingSwipe) {
        		duration = ksnChargeUpTime;
        	} else {
        		duration = chargeUpTime;
        	}
        	
    		recorder = new AudioSwipeReader(context, handler, 
    				command, fskRequired, duration, swipeTimeout, param);
    		
    		if (recorder == null) {
    			notifyError("Failed to start recorder.");
    			return "";
    		}
        	 
    		// The new state tells callers what the reader is doing: waiting for info, detecting
    		// the device, or recording.
    		if (command == SwiperCommand.GET_FIRMWARE_VERSION || command == SwiperCommand.SET_FORMAT_ID) {
    			state = SwiperControllerState.STATE_WAITING_INFO_FROM_DEVICE;
    		}
    		else if (command == SwiperCommand.IS_SWIPER_HERE) {
    			state = SwiperControllerState.STATE_DETECTING_FOR_DEVICE;
    		} else {
    			state = SwiperControllerState.STATE_RECORDING;
    		}
    		
    		// Firmware version and format ID run inline and return their result; every other
    		// command runs on a thread and returns an empty string.
    		if (command == SwiperCommand.GET_FIRMWARE_VERSION) {
    			recorder.runSession();
    			
    			return recorder.getFirmwareVersion();
    		}
    		
    		if (command == SwiperCommand.SET_FORMAT_ID) {
    			recorder.runSession();
    			
    			return recorder.getFormatIdAck();
    		}
    		
			thread = new Thread(recorder);
			thread.start();
        }
		
        return "";
		
	}
	
	private void releaseRecorder() {
		if (recorder != null) {
			recorder.stop();
		}
		
		// Joining after stop ensures the reader thread has finished before the state is forced
		// idle; this blocks the caller, and an interrupt during the join is ignored while the
		// reset still happens.
		try {
			if (thread != null && thread.isAlive()) {
				thread.join();
			}
		} catch (InterruptedException e1) {
		
		}
		
		state = SwiperControllerState.STATE_IDLE;	//device has been released

	}
	
	
	private void notifyWaitingForDevice() {
		// State is set before the callback so the listener sees WAITING_FOR_DEVICE.
		state = SwiperControllerState.STATE_WAITING_FOR_DEVICE;

		listener.onWaitingForDevice();
	}
	
	private void notifyNoDeviceDetected() {
		// Idle is set before the callback so the listener may start a new command from inside it.
		state = SwiperControllerState.STATE_IDLE;
		listener.onNoDeviceDetected();
	}
	
	private void notifyError(String errorMessage) {
		state = SwiperControllerState.STATE_IDLE;
		listener.onError(errorMessage);
	}
	
	/**
	 * Static with a weak reference so queued messages do not keep the core alive.
	 */
	static final class SwiperHandler extends Handler {
		WeakReference<SwiperCore> swiperCoreRef;
		SwiperHandler(SwiperCore swiperCore) {
			swiperCoreRef = new WeakReference<SwiperCore>(swiperCore);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			SwiperCore swiperCore = swiperCoreRef.get();
			if (msg.what == 2) {
				// Messages that arrive before any reader was created, or after the core was
				// collected, are dropped.
				if (swiperCore == null || swiperCore.recorder == null) {
					return;
				}
				
				// arg1 is a ReaderState ordinal, so this mapping depends on the reader's enum
				// order.
				AudioSwipeReader.ReaderState state = AudioSwipeReader.ReaderState.values()[msg.arg1];
				switch (state) {
				case IDLE:
				case RECORDING_INFO:
				case RECORDING_KSN:
				case DECODING_INFO:
				case DECODING_KSN:
					// Intermediate KSN and info stages produce no callback.
					break;
				case RECORDING_CARD:
					swiperCore.listener.onWaitingForCardSwipe();
					break;
				case CARD_SWIPE_DETECTED:
					swiperCore.listener.onCardSwipeDetected();
					break;
				case DECODING_CARD:
					swiperCore.state = SwiperControllerState.STATE_DECODING;
					swiperCore.listener.onDecodingStart();
                    break;
				case DECODE_KSN_SUCCESS:
					swiperCore.state = SwiperControllerState.STATE_IDLE;
					swiperCore.listener.onGetKsnCompleted(swiperCore.recorder.getKsn());
					break;
				case DECODE_FIRMWARE_VERSION_SUCCESS:
					swiperCore.state = SwiperControllerState.STATE_IDLE;
					break;
				case DECODE_CARD_SUCCESS:
					// The reader values are read before the state change and the callback. The
					// reader keeps the encrypted block in cardNumber and the clear track-1 field in
					// track1.
					String cardNumber = swiperCore.recorder.getCardNumber();
					String ksn = swiperCore.recorder.getKsn();
					String track1 = swiperCore.recorder.getTrack1();
					String formatID = swiperCore.recorder.getCardFormatId();
					String expiryDate = swiperCore.recorder.getExpirationDate();
					String cardHolderName = swiperCore.recorder.getCardholderName();
					String maskedPAN = swiperCore.recorder.getMaskedNumber();
					swiperCore.state = SwiperControllerState.STATE_IDLE;
					swiperCore.listener.onDecodeCompleted(formatID, ksn, cardNumber, track1, maskedPAN, expiryDate, cardHolderName);
					break;
				case DECODE_KSN_FAIL:
				case DECODE_CARD_FAIL:
					// The decode result and error text are taken from the reader before the state
					// is reset.
					DecodeResult result = swiperCore.recorder.getDecodeResult();
					
					// append the decode error to log.txt in the app's external files directory
					String errorMessage = swiperCore.recorder.getDecodeError();
					// Appends the error as one line to log.txt under /Android/data/<package>/files
					// on external storage; any failure, such as a missing directory, is swallowed
					// so the callback below still runs.
					String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() 
							+ "/Android/data/" + swiperCore.context.getPackageName() + "/files";
					String fileName = directoryPath + "/log.txt";
					File file = new File(fileName);
					try {
						if (!file.exists()) {
							file.delete();
							file.createNewFile();
						}
						
						BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
						bw.append(errorMessage);
						bw.newLine();
						bw.close();
					} catch (Exception e) {
						
					}
					
					
					
					swiperCore.state = SwiperControllerState.STATE_IDLE;
					swiperCore.listener.onDecodeError(result);
					break;
				case SET_FID_FAILED:
				case NO_FIRMWARE_VERSION_DETECTED:
				case DECODE_FIRMWARE_VERSION_FAIL:
				// These end silently at idle; firmware and format ID results are read straight
				// from the reader by the synchronous caller.
				case DECODE_SET_FID_ACK_SUCCESS:
				case DECODE_SET_FID_ACK_FAIL:
					swiperCore.state = SwiperControllerState.STATE_IDLE;
					break;
				case NO_KSN_DETECTED:
					// A missing KSN is reported through onError rather than onDecodeError.
					swiperCore.notifyError("Failed to get KSN");	// state will be set to IDLE after notifyError
					break;
				case NO_DEVICES_DETECTED:
					swiperCore.notifyNoDeviceDetected();
					break;
				case NO_SWIPER_DETECTED:
					swiperCore.state = SwiperControllerState.STATE_IDLE;
					swiperCore.listener.onSwiperHere(false);
					break;
				case SWIPER_OUTPUT_DETECTED:
					swiperCore.state = SwiperControllerState.STATE_IDLE;
					swiperCore.listener.onSwiperHere(true);
					break;
				case INTERRUPTED:
					swiperCore.state = SwiperControllerState.STATE_IDLE;
					swiperCore.listener.onInterrupted();
					break;
				case TIMEOUT:
					swiperCore.state = SwiperControllerState.STATE_IDLE;
					swiperCore.listener.onTimeout();
					break;
				case FAIL_TO_START:
				case ERROR:
					// For these stages msg.obj carries the error text.
					swiperCore.notifyError((String)msg.obj);
					break;
				}
			}
			
			// Messages other than code 2 get only the default Handler processing.
			super.handleMessage(msg);
		}
	}
	
	
	/**
	 * Average of the squares of the first len samples; len 0 returns 0. Example: [1, -2, 3] with
	 * len 3 gives (1+4+9)/3 = 4.67.
	 */
	public static double meanPower(double[] samples, int len) {
		if (len == 0) {
			return 0;
		}
		
		double sum = 0;
		for (int i = 0; i < len; i++) {
			sum += samples[i] * samples[i];
		}
		return sum / len;
	}
	

	// Fourth-order IIR band-pass filter; the mode selects one of three coefficient sets
    static void applyBandPassFilter (int mode, short[] xv, short[] prevXv, double[] yv, double[] prevYv, int len) {
	    // prevXv and prevYv hold the tails of the previous block's input and output; for i below 4
	    // the taps read from their ends, so each needs at least 4 entries. Example: at i = 1, x4
	    // is prevXv[prevXvLen-3] and y2 is prevYv[prevYvLen-1].
	    int prevXvLen = prevXv.length;
	    int prevYvLen = prevYv.length;
	    
	    for (int i=0; i<len; i++) {
	        double x0 = xv[i];
	        double x2 = (i-2) < 0 ? prevXv[prevXvLen + i-2] : xv[i-2];
	        double x4 = (i-4) < 0 ? prevXv[prevXvLen + i-4] : xv[i-4];
	        
	        double y1 = (i-1) < 0 ? prevYv[prevYvLen + i-1] : yv[i-1];
	        double y2 = (i-2) < 0 ? prevYv[prevYvLen + i-2] : yv[i-2];
	        double y3 = (i-3) < 0 ? prevYv[prevYvLen + i-3] : yv[i-3];
	        double y4 = (i-4) < 0 ? prevYv[prevYvLen + i-4] : yv[i-4];

	        // Any other mode leaves yv[i] unchanged.
	        if (mode == 1) {
	            // Input taps follow b, -2b, b on x[n], x[n-2], x[n-4]; the four past outputs are
	            // subtracted as the recursive part.
	            yv[i] = (x0 * 5.0241422994298996e-05
	                + x2 * -0.00010048284598859799
	                + x4 * 5.0241422994298996e-05
	                - (y1 * -3.93962555290082
	                + y2 * 5.86011139166984
	                + y3 * -3.90013380425286
	                + y4 * 0.98005250820634));
	        } else if (mode == 2) {
	            yv[i] = (x0 * 5.0241422994303699e-05
	                + x2 * -0.000100482845988607
	                + x4 * 5.0241422994303699e-05
	                - (y1 * -3.81946184925032
	                + y2 * 5.62701536633424
	                + y3 * -3.7811746503032
	                + y4 * 0.980052508206337));
	        } else if (mode == 4) {
	            yv[i] = (x0 * 5.0241422994308997e-05
	                + x2 * -0.00010048284598861901
	                + x4 * 5.0241422994308997e-05
	                - (y1 * -3.350933306709035
	                + y2 * 4.78711056936146
	                + y3 * -3.317342749914319
	                + y4 * 0.980052508206339));
	        }
	        
	    }
	}
}
