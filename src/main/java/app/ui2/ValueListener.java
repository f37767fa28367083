package app.ui2;

/**
 * Receives integer values.
 */
public interface ValueListener {
	
	/**
	 * Receives one int per call; the interface itself fixes no range.
	 */
	public void onProgress(int progress);
}
