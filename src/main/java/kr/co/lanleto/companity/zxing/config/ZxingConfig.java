package kr.co.lanleto.companity.zxing.config;

import java.io.Serializable;

/**
 * Scan settings handed to ScanDialogFragment under the argument "zxingLibConfig". The first commit
 * names no setting, so it carries none.
 */
public class ZxingConfig implements Serializable {
}
