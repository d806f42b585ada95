package kr.co.lanleto.companity.zxing.dialog;

/**
 * Scanned text and the name of its barcode format; both null when nothing was scanned.
 */
public final class ScanResult {

	public final String contents;
	public final String formatName;

	public ScanResult(String contents, String formatName) {
		this.contents = contents;
		this.formatName = formatName;
	}
}
