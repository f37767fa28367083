package app.ui2;

/**
 * Receives the keys a SoftKeyBar passes on: a key after '#' that picks none of its commands.
 */
public interface ValueListener {
	
	/**
	 * Receives the code of one such key.
	 */
	public void handleForwardedKey(int keyCode);
}
