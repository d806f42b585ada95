/*
 * Opens a scanning dialog fragment over an activity, handing it the formats, character set and
 * config as arguments, and turns returned extras back into a ScanResult. Before each dialog opens,
 * startScan records the activity's current orientation in a static flag shared by all callers.
 */
package kr.co.lanleto.companity.zxing.dialog;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import kr.co.lanleto.companity.zxing.ScanDialogFragment;
import kr.co.lanleto.companity.zxing.config.ZxingConfig;

public final class ZxingScanner {
	
    /**
     * Overwritten by every startScan call, so it reflects the orientation at the most recent call,
     * not a later rotation.
     */
    public static boolean isLandscape;
    public static int scanMode;
    

    
	
	// Builds a scan result from the returned extras; empty result unless the scan succeeded
	public static ScanResult parseResult(int resultCode, Bundle bundle){
		// Any other result code, such as a cancel, leaves both result fields null.
		if (resultCode == Activity.RESULT_OK) {
			String contents    = bundle.getString("SCAN_RESULT");
			String formatNames = bundle.getString("SCAN_RESULT_FORMAT");

			return new ScanResult(contents, formatNames);

		}
		return new ScanResult(null, null);

	}

	public static void startScan(Activity activity, String formats, String characterSet, ZxingConfig config, ScanDialogFragment.ScanListener scanListener, int requestCode){

        int orientation = activity.getResources().getConfiguration().orientation;
        // Portrait and undefined orientations both count as not landscape.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            isLandscape = true;
        }else{
            isLandscape = false;
        }

		// Each call creates a new dialog.
		ScanDialogFragment dialog = new ScanDialogFragment();
		// The listener and request code go to the dialog directly rather than through the
		// serialized arguments.
		dialog.setListener(scanListener, requestCode);
		Bundle args = new Bundle();
		args.putString("SCAN_FORMATS", formats);
		args.putString("CHARACTER_SET", characterSet);
        args.putSerializable("zxingLibConfig",  config);
		
		dialog.setArguments(args);
		dialog.setCancelable(true);
		dialog.show(activity.getFragmentManager(), "zXingDialog");
	}


}
