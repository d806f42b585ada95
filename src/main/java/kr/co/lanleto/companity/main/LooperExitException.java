package kr.co.lanleto.companity.main;

// Thrown to end a looper

public class LooperExitException extends RuntimeException {
	/**
	 * Unchecked, so it leaves a loop body without a throws clause.
	 */
	public LooperExitException() {
		super("Thrown to end looper");
	}
}
