package com.syledex;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SyledexView extends RelativeLayout
		implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

	BKDCameraManager cameraManager;

	static ImageView frozenFrameView;
	Syledex.BKImage currentImage2;
	Syledex.BKImage capturedImage;
	boolean cameraOpenedFlag = true;
	float currentZoom = 1.0f;

	// Member variables
	private Syledex.BKImage currentImage;// <-- The image loaded from the camera.
	private int imageWidth;
	private int frameIndex;
	int offsetX = 0;
	int offsetY = 0;
	boolean firstFrame = false;

	// ARBarcode
	private List<Syledex.Result> pendingResults = new ArrayList<>();
	private Syledex.BKImage lastResultImage;
	private Syledex.Result[] detectedResults = new Syledex.Result[0];
	private boolean isResultPending = false;
	private SyledexCameraContainer previewContainer;
	private boolean cameraStartPending = false;
	private BKDOverlayManager overlayManager;
	private SyledexState state;
	private boolean cameraStarted = false;
	private boolean decodingPaused = false;
	public SyledexConfig config;
	private final AtomicInteger frameCounter2 = new AtomicInteger(0);
	// Current resultCallback
	SoftReference<SyledexResultCallback> resultCallbackRef;
	private SoftReference<SyledexPreviewFramesCallback> previewFramesCallbackRef;
	/**
	 * The single decode slot used in power-saving mode. It is set through compareAndSet and
	 * released by clearAllResultsForPowerSavingMode.
	 */
	public final AtomicBoolean isDecoding = new AtomicBoolean(false);
	private Handler uiHandler;// <-- Main thread handler
	private BKImageDecodeListener decodeCallback;
	ImageDecodeListener arDecodeCallback;
	private BKDResultListener resultListener;
	private Boolean pendingFlag = false;
	private Syledex.Result[] previousResults = null;
	private Syledex.BKImage lastLocationImage = null;
	private final Handler delayHandler = new Handler(Looper.getMainLooper());
	private Runnable pendingRunnable;
	private byte[] frameBytes;
	private int frameWidth;
	/**
	 * Holds the height of the frame stored for freezing.
	 */
	private int frameDelay;
	private final List<Syledex.Result> trackedBatch = new ArrayList<>();
	private final Set<String> decodedTexts = new HashSet<>();
	private int frozenImageRotation;
	Bitmap debugBitmap;
	Bitmap arBitmap;
	Bitmap bitmap=null;
	Bitmap overlayBitmap = null;
	boolean flashAvailable = false;
	private final AtomicBoolean frameInFlight = new AtomicBoolean(false);
	private final Set<String> reportedTexts = new HashSet<>();
	private boolean scanningStarted = false;
	private boolean cameraSessionActive = false;
	private boolean pendingRestart = false;
	private int frameCount = 0;

	public void captureImage() {
		// Works only after previewFrameReceived stored a frame with double-tap freeze on.
		// Otherwise nothing happens. frameDelay holds the stored frame's height.
		if (frameBytes != null && frameWidth > 0 && frameDelay > 0) {
			Display display = getDisplay();
			int rotation = (display != null) ? display.getRotation() : 0;
			int displayRotationDegrees = rotationToDegrees(rotation);

			// Convert the latest frame bytes to a Syledex.BKImage
			this.currentImage2 = new Syledex.BKImage(frameBytes, frameWidth, frameDelay);

			// Crop + rotate + overlay locations and draw the crop border
			overlayBitmap = BarcodeRenderer.cropAndDrawResult(
					this.currentImage2,
					displayRotationDegrees,
					this.getWidth(),
					this.getHeight(),
					previewContainer.getSurfaceView().getMeasuredWidth(),
					previewContainer.getSurfaceView().getMeasuredHeight(),
					null, // No results to highlight
					config.getLocationLineColor(),
					config.getLocationLineWidth()
			);

			SyledexResultCallback callbackObj = resultCallbackRef.get();
			Syledex.Result[] results = new Syledex.Result[0]; // No results to display

			BarcodeRenderer.notifyResultCallback(
					callbackObj,
					results,
					null, // No Syledex.BKImage to return here
					overlayBitmap // Send the rendered overlay bitmap to callback
			);
		}
	}

	public void pauseScanning() {
		decodingPaused = true;
		decodeLog = new ArrayList<>();
		// Clearing the power-saving window and freeing the decode slot keeps a stale budget or
		// busy flag from blocking the first frames after resuming.
		invalidateStats();
		clearAllResultsForPowerSavingMode();
		// Update ROI overlay
		overlayManager.updateROIOverlay(
				config.getRegionOfInterest(),
				config.getRoiLineColor(),
				config.getRoiLineWidth(),
				config.getRoiOverlayBackgroundColor(),
				0.0f,
				Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"),
				config.getScanningIndicatorColor(),
				config.getScanningIndicatorWidth(),
				config.getScanningIndicatorAnimation(),
				false,
				config.isScanningIndicatorAlwaysVisible()
		);
		pendingFlag=true;
		// Update preview state
		if (isPreviewActive()) {
			state = SyledexState.PREVIEW_ACTIVE;
		}

		// Handle camera state if in transitional state
		if (state == SyledexState.CAMERA_NOT_READY ||
				state == SyledexState.CAMERA_IS_OPENING) {
			cameraStarted = true;
		}
	}

	// Frame stats
	private BarcodeScannerStats scannerStats;

	public long spentMsInLastSecond = 0;
	private boolean frontCameraActive = false;

	private int decodeAttemptCount = 0;

	boolean cameraStarting = false;

	private int frameCounter = 0;

	@Override
	public void previewFrameReceived(byte[] frame, int width, int height, int orientation, Image videoFrame) {
		// Update stats
		if (scannerStats != null) scannerStats.incrementFPS();
		frameCount++;
		long now = System.currentTimeMillis();

		// --- Power saving gating (levels 1-5) ---
		 if (config.getPowerSavingMode() > 0 ) {
			// 0) Prune window and count the budget
			long windowStart = System.currentTimeMillis() - 1000;
			synchronized (decodeHistory) {
				while (!decodeHistory.isEmpty() && decodeHistory.peek().timestampMs < windowStart) {
					DecodeEntry old = decodeHistory.poll();
					spentMsInLastSecond -= old.decodeTimeMs;
				}
			}
			PowerLevelConfig cfg = PowerLevelConfig.forLevel(config.getPowerSavingMode());

			// A budget of -1 means no limit. A skipped frame still closes its Image so the camera
			// buffer goes back to the camera.
			if (cfg.budgetMsPerSec != -1 &&
					spentMsInLastSecond >= cfg.budgetMsPerSec) {
				if (videoFrame != null) videoFrame.close();
				Log.d("BarkoderView44", "Frame skipped - budget exhausted ("
						+ spentMsInLastSecond + "ms/" + cfg.budgetMsPerSec + "ms)");
				return;
			}

			// 2) Single-slot policy
			if (!isDecoding.compareAndSet(false, true)) {
				if (videoFrame != null) videoFrame.close();
				Log.d("BarkoderView44", "Frame skipped - decoder busy");
				return;
			}
			 decodeAttemptCount++;
			 boolean fullResThisAttempt;
			 // With fullEveryNAttempts = 3, attempts 3, 6 and 9 decode at full resolution. The
			 // count only grows for frames that passed the budget and slot checks.
			 if (cfg.fullEveryNAttempts > 1) {

				 // Full-res only on every Nth attempt
				fullResThisAttempt = (decodeAttemptCount % cfg.fullEveryNAttempts == 0);
			 } else {
				 // Always try full-res
				 fullResThisAttempt = true;
			 }
			 // --- 3) Full-resolution decoding is only toggled for frames of at least 1920x1080 ---
			 if (width >= 1920 && height >= 1080) {
			 if (fullResThisAttempt) {
				 Syledex.SetCustomOption(config.getDecoderConfig(),
						 "disable_full_resolution_decode", 0);
			 } else {
				 Syledex.SetCustomOption(config.getDecoderConfig(),
						 "disable_full_resolution_decode", 1);
			 }
			 } else {
				Syledex.SetCustomOption(config.getDecoderConfig(),
						"disable_full_resolution_decode", 0);
			 }
		}
		long start = System.currentTimeMillis();
		// OCR is switched off only in a per-call clone, so config.getDecoderConfig() itself keeps
		// OCR enabled for later frames.
		Syledex.Config callConf = config.getDecoderConfig(); // may be overridden
		boolean ocrWanted = config.getDecoderConfig().OCRText.enabled;
		boolean codesEnabled = isAnyCodeTypeEnabled(config.getDecoderConfig());
		int limit = SyledexConfig.GetThreadsLimit();

		if (ocrWanted && codesEnabled) {
			if (limit == 1) {
				// Strict alternation: if OCR has already taken longer, drop OCR this frame
				if (totalOCRTime > totalBarcodeTime) {
					// Per-call clone with OCR off
					callConf = config.getDecoderConfig().clone();
					callConf.OCRText.enabled = false;
				}
			} else if (limit > 1) {
				// Every Nth frame: run OCR; otherwise run barcodes-only
				int idx = frameCounter2.getAndIncrement();
				if ((idx % limit) != 0) {
					callConf = config.getDecoderConfig().clone();
					callConf.OCRText.enabled = false;
				}
			}
			// limit <= 0: leave OCR as-is
		}
		boolean doubletap = config.arConfig.doubleTapToFreezeEnabled && config.arConfig.arMode != SyledexARMode.OFF;
		// The latest frame is kept for freezing and captureImage. The byte array is kept as given,
		// while an Image is converted to bytes first because it is closed or handed to the decoder
		// below.
		if (doubletap) {
			if (frame != null && frame.length > 0) {
				frameBytes = frame;
				frameWidth = width;
				frameDelay = height;
				frozenImageRotation =orientation;
				currentImage2 = new Syledex.BKImage(frameBytes, frameWidth, frameDelay);
			} else if (videoFrame != null) {
				try {
					byte[] copy = imageToBytes(videoFrame); // try to convert the Image to bytes
					if (copy != null && copy.length > 0) {
						frameBytes = copy;
						frameWidth = width;
						frameDelay = height;
						frozenImageRotation =orientation;
						currentImage2 = new Syledex.BKImage(frameBytes, frameWidth, frameDelay);
					}
				} catch (Exception e) {
					Log.i("error", e.toString());
				}

			}

		}
		// Show camera container if needed
		if (previewContainer.getVisibility() != View.VISIBLE && isPreviewActive()) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					previewContainer.setVisibility(View.VISIBLE);
				}
			});

		}
		// Handle state-specific overlay updates
		if (state == SyledexState.PREVIEW_ACTIVE && config != null) {
			updateRoiOverlay(false);
		}else
		if (state == SyledexState.DECODING_ACTIVE && config != null) {
			updateNoActiveDecodersText();
			updateRoiOverlay(false);
		}
		// Decoder busy check
		if (Syledex.IsDecoderBusy() && videoFrame != null) {
			videoFrame.close();
			return;
		}
		// Decoding
		if (state == SyledexState.DECODING_ACTIVE && config != null) {
			 if (frame != null) {
				// Decode the raw frame bytes
				Syledex.BKImage fullRes = new Syledex.BKImage(frame, width, height);
				decodeCallback.setOrientation(orientation);
				decodeCallback.setDecodeContext( start,  callConf);
				Syledex.DecodeImageAsync(callConf, fullRes, decodeCallback);
				if (scannerStats != null) scannerStats.incrementDPS();
			} else if (videoFrame != null) {
				int decodedResult=-1;

				if (config.arConfig.arMode != SyledexARMode.OFF) {
					if (config.arConfig.imageResultEnabled || config.arConfig.barcodeThumbnailOnResult) {
						arDecodeCallback.setDecodeContext(start,callConf);
						decodedResult = Syledex.DecodeImageAsync(callConf, videoFrame, arDecodeCallback);
					} else {
						resultListener.setFrameData(start,callConf);
						decodedResult=Syledex.DecodeImageAsync(callConf, videoFrame, resultListener);
					}

				}
				else if(config.isImageResultEnabled() || config.getThumbnailOnResulEnabled()){
					arDecodeCallback.setDecodeContext(start, callConf);
					decodedResult = Syledex.DecodeImageAsync(callConf, videoFrame, arDecodeCallback);
					frameCounter++;
				} else {
					resultListener.setFrameData(start, callConf);
					decodedResult = Syledex.DecodeImageAsync(callConf, videoFrame, resultListener);
				}
				if (scannerStats != null) scannerStats.incrementDPS();
				// A return of -1 closes the Image here. Any other return leaves it open for the
				// decode path that accepted it.
				if (decodedResult == -1)
					if (videoFrame != null)  videoFrame.close();

			}


		} else {
			// Frames not used for decoding go to the preview-frames callback, which closes them
			// when nobody takes them.
			dispatchPreviewFrame(frame, width, height, orientation, videoFrame);
		}
	}

	/**
	 * Resets the one-second budget and releases the single decode slot. Without this, the next
	 * frame could be skipped as over budget or busy.
	 */
	public void clearAllResultsForPowerSavingMode() {
		   synchronized (decodeHistory) {
			   decodeHistory.clear();            // drop all past results
			   spentMsInLastSecond = 0;          // reset the counter
		   }
		   // allow decoding again:
		   isDecoding.set(false);
	}
	boolean isAnyCodeTypeEnabled(Syledex.Config cfg) {
		// A null config counts as no code types enabled, so OCR then runs on every frame.
		if (cfg == null) return false;
		return  cfg.Aztec.enabled ||
				cfg.AztecCompact.enabled ||
				cfg.QR.enabled ||
				cfg.QRMicro.enabled ||
				cfg.Code128.enabled ||
				cfg.Code93.enabled ||
				cfg.Code39.enabled ||
				cfg.Code32.enabled ||
				cfg.Telepen.enabled ||
				cfg.Codabar.enabled ||
				cfg.Code11.enabled ||
				cfg.Msi.enabled ||
				cfg.UpcA.enabled ||
				cfg.UpcE.enabled ||
				cfg.UpcE1.enabled ||
				cfg.Ean13.enabled ||
				cfg.Ean8.enabled ||
				cfg.PDF417.enabled ||
				cfg.PDF417Micro.enabled ||
				cfg.Datamatrix.enabled ||
				cfg.Code25.enabled ||
				cfg.Interleaved25.enabled ||
				cfg.ITF14.enabled ||
				cfg.IATA25.enabled ||
				cfg.Matrix25.enabled ||
				cfg.Datalogic25.enabled ||
				cfg.COOP25.enabled ||
				cfg.Dotcode.enabled ||
				cfg.IDDocument.enabled ||
				cfg.Databar14.enabled ||
				cfg.DatabarLimited.enabled ||
				cfg.DatabarExpanded.enabled ||
				cfg.PostalIMB.enabled ||
				cfg.Postnet.enabled ||
				cfg.Planet.enabled ||
				cfg.AustralianPost.enabled ||
				cfg.RoyalMail.enabled ||
				cfg.KIX.enabled ||
				cfg.JapanesePost.enabled ||
				cfg.MaxiCode.enabled;
	}

	/**
	 * Freezes scanning in interactive AR mode when the session is not closed on result:
	 * pauses AR decoding, stops the overlay loop, closes the camera and shows the frozen frame.
	 * Does nothing if scanning is already frozen.
	 */
	public void freezeScanning() {
		if (config.isCloseSessionOnResultEnabled()) {return;}
		if (config.arConfig.arMode != SyledexARMode.InteractiveDisabled && config.arConfig.arMode != SyledexARMode.InteractiveEnabled) {
			return;
		}
		if (cameraStarting) {
			return;
		}
			arDecodeCallback.pause();
			 // Update UI
			 stopOverlayLoop();
			// Reset decode log
			decodeLog = new ArrayList<>();
			decodingPaused = false;
			invalidateStats();
			isResultPending = false;
			// Stop preview and decoding

			if (isPreviewActive() || cameraSessionActive) {
				state = SyledexState.PREVIEW_ACTIVE;
				cameraStartPending = false;
				overlayManager.removeLocationOverlay();
				overlayManager.removeROIOverlay();
				stopPreview();
				cameraManager.closeCamera();
				cameraSessionActive = false;
			}

			// Show captured frame if available
		showFrozenFrame();
			 // cameraStarting makes further freeze calls return early until unfreezeScanning
			 // clears it.
			 cameraStarting = true;
			// Update flags
			flashAvailable = true;

	}
	public void unfreezeScanning() {
		// Does nothing unless the frozen frame view is attached, that is, unless scanning was
		// frozen.
		if (frozenFrameView != null && frozenFrameView.getParent() != null){    // unfreeze only when it was actually frozen
			// The brightening runs once per freeze cycle, gated by firstFrame. A 1.3 factor turns
			// a channel value of 100 into 130, and results above 255 are clamped. Alpha is
			// unchanged.
			if (!firstFrame) {
				if (arBitmap != null) {

					Bitmap target1 = arBitmap;
					Canvas canvas = new Canvas(target1);
					Paint paint = new Paint();
// 1) Build your ColorMatrix (brightness × factor, alpha × 1):

					ColorMatrix cm = new ColorMatrix(new float[]{
							1.3f, 0, 0, 0, 0,
							0, 1.3f, 0, 0, 0,
							0, 0, 1.3f, 0, 0,
							0, 0, 0, 1, 0
					});

// 2) Put it into a ColorFilter:
					paint.setColorFilter(new ColorMatrixColorFilter(cm));

// 3) Draw with that paint—every pixel gets brightened:
					canvas.drawBitmap(target1, 0, 0, paint);
					frozenFrameView.postInvalidate();
					firstFrame = true;
				}
				Bitmap target2 = debugBitmap;
				Canvas canvas = new Canvas(target2);
				Paint paint = new Paint();
// 1) Build your ColorMatrix (brightness × factor, alpha × 1):

				ColorMatrix cm = new ColorMatrix(new float[]{
						1.3f, 0, 0, 0, 0,
						0, 1.3f, 0, 0, 0,
						0, 0, 1.3f, 0, 0,
						0, 0, 0, 1, 0
				});

// 2) Put it into a ColorFilter:
				paint.setColorFilter(new ColorMatrixColorFilter(cm));

// 3) Draw with that paint—every pixel gets brightened:
				canvas.drawBitmap(target2, 0, 0, paint);
				frozenFrameView.postInvalidate();
				firstFrame = true;
			}
			// Zoom is reapplied before scanning restarts so the reopened camera keeps the frozen
			// zoom level.
			cameraManager.getCameraParams();
			if (currentZoom != 1.0f) {
				cameraManager.setInitialZoom(currentZoom);
			}
			arDecodeCallback.resume();
			startScanning(resultCallbackRef.get());
			cameraStarting = false;
			cameraOpenedFlag = false;
			flashAvailable = false;

		}
	}
	private ArrayList<Pair<Date, String>> decodeLog;

	/**
	 * Removes only the first result whose text matches.
	 */
	public void removeResultFromList(String codeToRemove) {
		Iterator<Syledex.Result> iterator = pendingResults.iterator();
		while (iterator.hasNext()) {
			Syledex.Result result = iterator.next();
			if (result.textualData.equals(codeToRemove)) {
				iterator.remove();
				break;
			}
		}
	}


	//region ARBarcode

	private boolean isOverlayLoopRunning = false;
	private Runnable overlayLoopTask;
	private final Handler uiHandler2 = new Handler(Looper.getMainLooper());

	/**
	 * Starts the AR overlay loop that periodically refreshes overlays (barcodes and texts)
	 * at 60 fps for the SMOOTH overlay refresh mode and at 30 fps otherwise.
	 */
	public void startOverlayLoop() {
		// Guards against posting a second copy of the loop task.
		if (isOverlayLoopRunning) return;
		isOverlayLoopRunning = true;
		// Choose refresh rate based on overlay refresh mode
		int refreshRateFps = (config.arConfig.overlayRefresh == SyledexAROverlayRefresh.SMOOTH) ? 60 : 30;
		// Integer division gives 16 ms at 60 fps and 33 ms at 30 fps.
		long intervalMillis = 1000 / refreshRateFps;

		overlayLoopTask = new Runnable() {
			private long lastFrameTime = 0;
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();

					overlayManager.updateLocations(previousResults);
					switch (config.arConfig.getARMode()) {
						case NonInteractive:
							updateArOverlay(previousResults, lastLocationImage);
							break;

						case InteractiveDisabled:
						case InteractiveEnabled:
							filterNewResults(previousResults);
							handleNewResults(previousResults, lastLocationImage);

							// A resultLimit below 1 means no limit.
							if (config.arConfig.resultLimit < 1)
								updateResultsOverlay(previousResults, lastLocationImage);
							else
								updateLimitedResults(previousResults, lastLocationImage);
							break;

						default:
							// Nothing else to update
							break;
					}

				long processEnd = System.currentTimeMillis();

				// Wait until the next frame slot, at least 1 ms
				long targetDelay = Math.max(1, (lastFrameTime + intervalMillis) - System.currentTimeMillis() - 2);

				uiHandler2.postDelayed(this, targetDelay);
				lastFrameTime = currentTime;
			}
		};
		uiHandler2.post(overlayLoopTask); // Start immediately
	}


	/**
	 * A null image resets the stored size and image and leaves the stop timer untouched.
	 */
	void handleDecodeResults(Syledex.Result[] results, Syledex.BKImage decodedImage) {
		offsetX = previewContainer.getSurfaceView().getMeasuredWidth();
		offsetY = previewContainer.getSurfaceView().getMeasuredHeight();

		if (decodedImage !=null) {
			imageWidth=decodedImage.width;
			frameIndex=decodedImage.height;
			currentImage = decodedImage;
			recordResults(results);
			Syledex.BKLocation[] barcodeLocations; // Declare the variable
			if (state == SyledexState.DECODING_ACTIVE) {
				barcodeLocations = BarcodeRenderer.getLocations(results); // Assign the value
				// Returning here skips rescheduling the 500 ms stop timer, so an already scheduled
				// stop still fires.
				if (barcodeLocations == null || barcodeLocations.length == 0) {
					Log.e("TouchEvent", "No barcode locations available.");
					return;
				}
				this.detectedResults = results;
				this.lastResultImage = decodedImage; // store the image
				this.previousResults=results;
				this.lastLocationImage = decodedImage;

				// Add the results to the tracking batch
				for (Syledex.Result r : results) {
					// decodedTexts keeps each text in trackedBatch only once, even across frames.
					if(!decodedTexts.contains(r.textualData)){
						trackedBatch.add(r);
						decodedTexts.add(r.textualData);
					}
				}

				if (config.arConfig.getARMode()== SyledexARMode.OFF ||
						config.isCloseSessionOnResultEnabled()) {
					processDetectedResults(results, decodedImage);
				} else {
					if (!isOverlayLoopRunning) startOverlayLoop();
				}

				// ✅ If close session on result is enabled, stop preview or AR loop as needed
				if (config != null && config.isCloseSessionOnResultEnabled()) {
					state=SyledexState.PREVIEW_ACTIVE;
					playSuccessBeep();
					vibrateOnSuccess();
				}
				// ✅ Pause decoding on successful scan
				decodingPaused = true;
			}

			// Stop the overlay loop if no new results arrive within 500 ms
			delayHandler.removeCallbacks(pendingRunnable);
				pendingRunnable = new Runnable() {
				@Override
				public void run() {
					stopOverlayLoop();
				}
			};
			delayHandler.postDelayed(pendingRunnable, 500);
		} else {
			imageWidth = 0;
			frameIndex = 0;
			currentImage = null;
			Log.w("SyledexView", "Received null decodedImage");
		}

	}

	public void stopOverlayLoop() {
		if (overlayLoopTask != null) {
			uiHandler2.removeCallbacks(overlayLoopTask);
		}
		isOverlayLoopRunning = false;
	}
	//endregion

	public float getCurrentZoomFactor() {
		return currentZoom;
	}

	/**
	 * The descriptor is attached to results[0] only, so results must be non-empty when arImage is
	 * not null.
	 */
	public void addImage(Bitmap arImage, String identifier, Syledex.BKImageDescriptor[] images, Syledex.Result[] results) {
		if (arImage != null) {
			Syledex.BKImageDescriptor imageDescriptor = new Syledex.BKImageDescriptor(arImage, identifier);
			results[0].images = addImageDescriptor(images, imageDescriptor);
		} else {
			Log.e("ImageError", "Attempted to add a null image with name: " + identifier);
		}
	}
	public Syledex.BKImageDescriptor[] addImageDescriptor(Syledex.BKImageDescriptor[] images, Syledex.BKImageDescriptor newImage) {
		// A null array counts as empty. A new array one element longer is returned and the input
		// array is not changed.
		if (images == null) {
			images = new Syledex.BKImageDescriptor[0];
		}

		// Create a new array with one more space
		Syledex.BKImageDescriptor[] updatedImages = new Syledex.BKImageDescriptor[images.length + 1];

		// Copy existing elements to the new array
		System.arraycopy(images, 0, updatedImages, 0, images.length);

		// Add the new image descriptor
		updatedImages[images.length] = newImage;

		return updatedImages; // Return the updated array
	}
	// Hands the frame to the preview-frames callback on the UI thread, or closes it when nobody takes it
	void dispatchPreviewFrame(byte[] frame, int width, int height, int orientation, Image videoFrame) {
		if (previewFramesCallbackRef != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					SyledexPreviewFramesCallback callback = previewFramesCallbackRef.get();
					if (callback != null) {
						callback.previewFrameReceived(frame, width, height, orientation, videoFrame);
					} else if (videoFrame != null) {
						videoFrame.close();
					}
				}
			});
		} else if (videoFrame != null) {
			videoFrame.close();
		}
	}
	private int getDisplayRotationDegrees() {
		Display display = getDisplay();
		int rotationIndex = display != null ? display.getRotation() : 0;
		return rotationToDegrees(rotationIndex);
	}

	private void setPowerSavingLevel(int level) {
		decoderQueue.setLevel(level);
		decoderQueue.reset();
		// Any power-saving level forces one decoder thread, which puts OCR on the
		// strict-alternation rule in previewFrameReceived.
		if (level > 0) {
			SyledexConfig.SetThreadsLimit(1);
		} else {
			SyledexConfig.SetThreadsLimit(SyledexConfig.GetThreadsLimit());
		}
		// A camera that rejects the requested fps is ignored, and the level stays applied.
		try {
			if (cameraManager != null) {
				cameraManager.setRequestedFps(decoderQueue.getLevelConfig().cameraFps);
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Guarded by synchronizing on itself. Pruning subtracts each removed entry's decodeTimeMs from
	 * spentMsInLastSecond.
	 */
	public final Deque<DecodeEntry> decodeHistory = new LinkedList<>();

	public static class DecodeEntry {
		public final long timestampMs;
		public final long decodeTimeMs;

		public DecodeEntry(long timestampMs, long decodeTimeMs) {
			this.timestampMs = timestampMs;
			this.decodeTimeMs = decodeTimeMs;
		}
	}
	/**
	 * Compared in previewFrameReceived to decide whether a single-thread frame skips OCR.
	 */
	public long totalOCRTime = 0;// Countable in ms + ms + ms...
	public long totalBarcodeTime = 0;// Countable in ms + ms + ms...
	private final PowerSaver decoderQueue = new PowerSaver();

	private float zoomThreshold = 0.0f;
}
