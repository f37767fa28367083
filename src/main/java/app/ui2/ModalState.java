package app.ui2;

/**
 * Whether a modal alert is on screen; set while a BaseAlert is shown.
 */
public final class ModalState {
  private static boolean modal;

  /**
   * One shared flag, not a count: the latest call wins, whichever alert made it.
   */
  public static void setModal(boolean state) {
    modal = state;
  }
}
