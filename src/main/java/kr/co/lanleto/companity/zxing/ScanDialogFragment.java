/*
 * Shows a camera preview in a dialog and decodes barcodes with ZXing. onCreate turns the arguments
 * into decode hints, and surfaceCreated opens the camera with this fragment as its frame callback.
 * Each preview frame is then decoded until one succeeds. A decoded barcode, a failed camera start
 * and a cancel all go through finish. The finished flag makes finish run once, so the camera is
 * released and the listener told a single time.
 */
package kr.co.lanleto.companity.zxing;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kr.co.lanleto.companity.zxing.dialog.ZxingScanner;

/**
 * Camera preview dialog that decodes barcodes with ZXing. Arguments: "SCAN_FORMATS" (comma
 * separated BarcodeFormat names, all formats when null), "CHARACTER_SET" and "zxingLibConfig".
 * The listener gets RESULT_OK with "SCAN_RESULT" and "SCAN_RESULT_FORMAT", or RESULT_CANCELED.
 */
public class ScanDialogFragment extends DialogFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Gets the requestCode given to setListener, with RESULT_OK and a bundle, or RESULT_CANCELED
	 * and null data.
	 */
	public interface ScanListener {
		void onScanResult(int requestCode, int resultCode, Bundle data);
	}

	private ScanListener listener;
	private int requestCode;
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	/**
	 * Set by the first finish call; from then on, frames and later cancels are ignored.
	 */
	private boolean finished;

	/**
	 * Call this before the dialog shows; with no listener, finish drops the result.
	 */
	public void setListener(ScanListener listener, int requestCode) {
		this.listener = listener;
		this.requestCode = requestCode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		Bundle args = getArguments();
		// For example, "QR_CODE, EAN_13" splits and trims to [QR_CODE, EAN_13]. valueOf throws
		// IllegalArgumentException for a name that is not a BarcodeFormat constant.
		String formats = args == null ? null : args.getString("SCAN_FORMATS");
		if (formats != null) {
			List<BarcodeFormat> list = new ArrayList<>();
			for (String name : formats.split(",")) {
				list.add(BarcodeFormat.valueOf(name.trim()));
			}
			hints.put(DecodeHintType.POSSIBLE_FORMATS, list);
		}
		String characterSet = args == null ? null : args.getString("CHARACTER_SET");
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// With no POSSIBLE_FORMATS hint, MultiFormatReader tries all the formats it supports.
		reader.setHints(hints);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is only a SurfaceView; the camera opens when its surface exists.
		SurfaceView preview = new SurfaceView(getActivity());
		preview.getHolder().addCallback(this);
		return preview;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open throws RuntimeException when the camera is busy or missing; the catch
			// below reports a cancel and closes the dialog.
			camera = Camera.open();
			// Turns the preview 90 degrees unless the scanner is set to landscape.
			camera.setDisplayOrientation(ZxingScanner.isLandscape ? 0 : 90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			finish(Activity.RESULT_CANCELED, null);
			dismiss();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// releaseCamera nulls the field, so a later finish call finds nothing left to release.
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (finished) {
			return;
		}
		// Takes the whole frame, with no crop and no mirroring, as the luminance source.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Bundle bundle = new Bundle();
			bundle.putString("SCAN_RESULT", result.getText());
			bundle.putString("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
			// finish comes before dismiss, so the camera is released and the listener told before
			// the dialog closes.
			finish(Activity.RESULT_OK, bundle);
			dismiss();
		} catch (ReaderException e) {
			// no barcode in this frame
		} finally {
			// Resets the reader after every frame, found or not, because decodeWithState keeps
			// state between calls.
			reader.reset();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back press or a touch outside the dialog reports RESULT_CANCELED, unless a result was
		// already sent.
		super.onCancel(dialog);
		finish(Activity.RESULT_CANCELED, null);
	}

	private void finish(int resultCode, Bundle data) {
		if (finished) {
			return;
		}
		// The flag is set before the release and the callback, so a call made during them returns
		// at once.
		finished = true;
		releaseCamera();
		if (listener != null) {
			listener.onScanResult(requestCode, resultCode, data);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The preview callback is cleared first, so no frame reaches onPreviewFrame after the
			// camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
