package app.ui2;

/**
 * Told when a MenuScreen's items or selection change.
 */
public interface ItemChangeListener {

	/**
	 * The change codes: 0 key navigation, 1 selection set, 2 item added, 3 item(s) removed, 4 item
	 * replaced.
	 */
	public void itemChanged(MenuScreen source, int change);
}
