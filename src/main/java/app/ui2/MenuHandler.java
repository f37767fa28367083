package app.ui2;

/**
 * Receives the command ids chosen in a menu (MenuPanel, ChoiceMenu) or bound to a key.
 */
public interface MenuHandler {

	/**
	 * Runs the command with the given id.
	 */
	public void handleCommand(int id);
}
