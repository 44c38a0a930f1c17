package com.bbpos.swiper;

import android.content.Context;

/**
 * SwiperController is the top level class in the Swiper Framework. It is a wrapper class of SwiperCore.
 * 
 * SwiperController can be in only one state at a time, as defined by SwiperControllerState. 
 *
 */


public class SwiperController {
	
	/**
	 * Swiper Controller States
	 * 
	 *
	 */
	public enum SwiperControllerState {
		/**
		 * The swiper controller is in idle state
		 */
		STATE_IDLE, 
		/**
		 * The swiper controller is waiting for Audio C2 device
		 */
		STATE_DETECTING_FOR_DEVICE,
		/**
		 * The swiper controller is waiting for the data from Audio C2 device
		 */
		STATE_WAITING_INFO_FROM_DEVICE,
		/**
		 * The swiper controller is waiting for the Audio C2 device connection
		 */
		STATE_WAITING_FOR_DEVICE, 
		/**
		 * The swiper controller is recording the signal from Audio C2 device
		 */
		STATE_RECORDING, 
		/**
		 * The swiper controller is decoding the signal which recorded from Audio C2 device
		 */
		STATE_DECODING
	};

	/**
	 * All state and device work is delegated to this core. The checks in this class only add
	 * exceptions where the core would otherwise return silently.
	 */
	private SwiperCore swiperCore;
	
	/**
	 * Defines callback methods implemented by the main activity.
	 * When an event occurs in a SwiperController object, the corresponding callback method will be called.
	 *
	 */
	public interface SwiperStateChangedListener {
		void onWaitingForDevice();							// Called when waiting for the device
		void onDevicePlugged(); 							// Called when headset plugged
		void onDeviceUnplugged(); 							// Called when headset unplugged
		void onInterrupted(); 								// Called when the operation is interrupted
		void onTimeout();									// Called when the operation is timeout
		void onError(String errorMessage);					// Called when the SDK does not function properly	
		void onNoDeviceDetected(); 							// Called when no device is detected
		void onCardSwipeDetected();							// Called when swipe is detected
		/**
		 * Called when the reader starts recording for a card swipe.
		 */
		void onWaitingForCardSwipe();	
		void onDecodingStart();								// Called when decoding of the swipe started
		/**
		 * The core sets the state back to STATE_IDLE before this and the other final callbacks
		 * run, so a new operation can be started from inside the callback.
		 */
		void onDecodeCompleted(String formatID, String ksn, String encTracks, String clearTrack1, String maskedPAN, String expiryDate, String cardHolderName);	// Called when the decoding completes successfully.
		void onDecodeError(DecodeResult decodeResult);		// Called when there is decoding error
		void onGetKsnCompleted(String ksn);					// Called when KSN is retrieved
		void onSwiperHere(boolean result);					// Called with the result of isSwiperHere
	}
	
	
	/**
	 * Possible decode result.
	 *
	 */
	public enum DecodeResult {
		DECODE_SUCCESS,				// Swipe decoded without error
		DECODE_SWIPE_FAIL,			// Swipe failed
		DECODE_TAP_FAIL,			// Tap failed
		DECODE_CRC_ERROR,			// CRC error
		DECODE_COMM_ERROR,			// Communication error
		DECODE_CARD_NOT_SUPPORTED,	// Card not supported
		DECODE_UNKNOWN_ERROR;		// Unknown error
	};
	
	
	
	/**
	 * The constructor of SwiperController used to construct SwiperController object. 
	 * 
	 * @param context 	The context of this application.
     * 
     * @param listener  SwiperStateChangedListener with the <code>onDecodeCompleted, onDecodeError, onWaitingForDevice, onDecodeError, onInterrupted, onTimeout, 
     * 					onDevicePlugged, onDeviceUnplugged, onCardSwipeDetected, onDecodingStart</code> callback methods to receive the returned data from the Swiper.
	 */
	
	public SwiperController(Context context, SwiperStateChangedListener listener) {
		// initialize state
		swiperCore = new SwiperCore(context, listener);
	}

	
	/**
	 * Seconds used as the charge-up duration for every command except enabling a swipe: KSN,
	 * firmware version and the swiper-here check.
	 */
	public double getKsnChargeUpTime() {
		return swiperCore.getKsnChargeUpTime();
	}

	/**
	 * Set the ksn/firmware charge up time. Default value is 0.6 seconds. 
	 * 
	 * @param sec time in seconds
	 * 
	 * @throws IllegalArgumentException If sec is less than 0
	 */
	public void setKsnChargeUpTime(double sec) {
		// Zero is accepted and only negative values are rejected. setChargeUpTime uses the same
		// check.
		if (sec < 0) {
			throw new IllegalArgumentException("Invalid change up time");
		}
		swiperCore.setKsnChargeUpTime(sec);
	}

	
	/**
	 * Seconds used as the charge-up duration only when a swipe is enabled.
	 */
	public double getChargeUpTime() {
		return swiperCore.getChargeUpTime();
	}

	/**
	 * Set the charge up time. Default value is 0.6 second. 
	 * 
	 * @param sec time in seconds
	 * 
	 * @throws IllegalArgumentException If sec is less than 0
	 */
	public void setChargeUpTime(double sec) {
		if (sec < 0) {
			throw new IllegalArgumentException("Invalid change up time");
		}
		swiperCore.setChargeUpTime(sec);
	}

	
	/**
	 * @return The timeout value for getting swipe
	 */
	public double getSwipeTimeout() {
		return swiperCore.getSwipeTimeout();
	}

	/**
	 * Set the timeout value for getting swipe. Default value is 120 seconds.
	 * 
	 * @param sec time in seconds
	 * 
	 * @throws IllegalArgumentException If sec is less than -1 or equal to 0
	 */
	public void setSwipeTimeout(double sec) {
		// Accepted values are any positive number, or a value from -1 up to but not including 0.
		// For example, -1 and -0.5 pass, while 0 and -2 throw.
		if (sec < -1.0 || sec == 0) {
			throw new IllegalArgumentException("Invalid timeout value");
		}
		swiperCore.setSwipeTimeout(sec);
	}

	
	/**
	 * @return Whether fsk detect configuration is needed when doing swipe
	 */
	public boolean isFskRequired() {
		return swiperCore.isFskRequired();
	}

	/**
	 * Set whether fsk detect configuration is needed when doing swipe. Default value is true.
	 * 
	 * @param required Whether the fsk is required
	 */
	public void setFskRequired(boolean required) {
		swiperCore.setFskRequired(required);
	}

	
	/**
	 * Get the KSN from the swiper.
	 * 
	 * @throws IllegalStateException If the SwiperState is not <code>SwiperControllerState.STATE_IDEL</code>, <code>SwiperControllerState.STATE_WAITING_FOR_DEVICE</code>

	 */
	public void getSwiperKsn() {
		// STATE_WAITING_FOR_DEVICE is allowed so this call can follow chargeUpSwiper, which leaves
		// the controller in that state.
		if (!(swiperCore.getSwiperState() == SwiperControllerState.STATE_IDLE || swiperCore.getSwiperState() == SwiperControllerState.STATE_WAITING_FOR_DEVICE)) {
			throw new IllegalStateException();
		}
		swiperCore.getSwiperKsn();
	}

	
	/**
	 * Charge up the swiper. 
	 * 
	 * @throws IllegalStateException If the SwiperState is not <code>SwiperControllerState.STATE_IDLE</code>.
	 */
	public void chargeUpSwiper() {
		// On success the controller stays in STATE_WAITING_FOR_DEVICE without sending a command,
		// ready for getSwiperKsn or startSwiper. With no headset microphone present it returns to
		// idle and onNoDeviceDetected fires.
		if (swiperCore.getSwiperState() != SwiperControllerState.STATE_IDLE) {
			throw new IllegalStateException();
		}
		swiperCore.chargeUpSwiper();
	}

	
	/**
	 * Start doing swipe.
	 * 
	 * @throws IllegalStateException If the SwiperState is not <code>SwiperControllerState.STATE_IDEL</code>, <code>SwiperControllerState.STATE_WAITING_FOR_DEVICE</code>
	 */
	public void startSwiper() {
		// The outcome arrives only through callbacks, starting with onWaitingForDevice.
		if (!(swiperCore.getSwiperState() == SwiperControllerState.STATE_IDLE || swiperCore.getSwiperState() == SwiperControllerState.STATE_WAITING_FOR_DEVICE)) {
			throw new IllegalStateException();
		}
		swiperCore.startSwiper();
	}

	
	/**
	 * Stop the swiper. 
	 * 
	 * @throws IllegalStateException If the SwiperState is <code>SwiperControllerState.STATE_IDEL</code> 
	 */
	public void stopSwiper() {
		// Any state except idle is accepted, including decoding. The core stops the reader, waits
		// for its thread to end and resets to idle, so this call can block.
		if (swiperCore.getSwiperState() == SwiperControllerState.STATE_IDLE) {
			throw new IllegalStateException();
		}
		swiperCore.stopSwiper();
	}

	
	/**
	 * Delete the swiper.
	 */
	public void deleteSwiper() {
		// This is the only place the headset receiver is unregistered. A later command registers
		// it again.
		swiperCore.deleteSwiper();
	}
	
	
	/**
	 * @return The state of the swiper controller.
	 */
	public SwiperControllerState getSwiperState() {
		return swiperCore.getSwiperState();
	}
	
	
	/**
	 * @return Whether there is an mobile device connected or not. 
	 */
	public boolean isDevicePresent() {
		 return swiperCore.isDevicePresent();	// mic and headset are both connected
	}
	
	
	/**
	 * @return If true, the SDK will call teh <code>onDevicePlugged</code> and <code>onDeviceUnplugged</code> methods.
	 */
	public boolean detectDeviceChange() {
		return swiperCore.isDetectDeviceChange();
	}
	
	
	/**
	 * Set whether the methods, <code>onDevicePlugged</code> and <code>onDeviceUnplugged</code> will be called and
	 * notify the activity.
	 * 
	 * @param detectDeviceChange if true, the SDK will call the <code>onDevicePlugged</code> and <code>onDeviceUnplugged</code> methods.
	 */
	public void setDetectDeviceChange(boolean detectDeviceChange) {
		// When detection is switched on, the core first reads the current plug state, so the next
		// broadcast is compared against it.
		swiperCore.setDetectDeviceChange(detectDeviceChange);
	}
	
	
	/**
	* @return The version of the Swiper API.
	*/
	public static String getSwiperAPIVersion () {
		return "3.7.2";
	}

	
	/**
	 * @return The version of the Swiper firmware version. If the SwiperState is not <code>SwiperControllerState.STATE_IDEL</code>, an <code>IllegalStateException</code> will be reported;
	 *		   if the device is not plugged in, it will return an empty string.
	 * 
	 * @throws IllegalStateException if the SwiperState is not <code>SwiperControllerState.STATE_IDEL</code>.
	 */
	public String getSwiperFirmwareVersion () {
		// Unlike the other commands, this returns its result directly. The reader session runs on
		// the calling thread, so this call blocks until the session ends.
		if (swiperCore.getSwiperState() != SwiperControllerState.STATE_IDLE) {
			throw new IllegalStateException("SwiperController is not in IDLE state");
		}
		return swiperCore.getSwiperFirmwareVersion();
	}
	
	
	/**
	 * Check whether the Swiper is connected. The result is reported through <code>onSwiperHere</code>.
	 * If the SwiperState is not <code>SwiperControllerState.STATE_IDEL</code>, an <code>IllegalStateException</code> will be reported.
	 * 
	 * @throws IllegalStateException If the SwiperState is not <code>SwiperControllerState.STATE_IDEL</code>
	 */
	public void isSwiperHere () {
		// The result arrives later through onSwiperHere, or through onNoDeviceDetected if no
		// headset with a microphone is plugged in.
		if (swiperCore.getSwiperState() != SwiperControllerState.STATE_IDLE) {
			throw new IllegalStateException("SwiperController is not in IDLE state");
		}
		swiperCore.checkSwiperHere();
	}
	
	
	/**
	 * @param formatID				The formatID received from the swiper.
	 * @param encryptedTrackData	The encrypted ISO2/ISO3 track data received from the swiper.
	 * @param clearPartialTrack1	The partial clear ISO1 track data received from the swiper. (leave it empty is ISO1 data is absent)
	 * @return						The packaged encTrack data.
	 */
	public static String packEncTrackData (String formatID, String encryptedTrackData, String clearPartialTrack1) {
		// formatID must parse as a decimal integer, otherwise a NumberFormatException is thrown.
		return SwiperCore.packEncTrackData(formatID, encryptedTrackData, clearPartialTrack1);
	}
	
	
}
