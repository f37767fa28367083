package app.ui2;

/**
 * One record of the favorites store: a file path and the value kept for it (the text viewer's
 * position in that file).
 */
final class FavoriteEntry
{
  /**
   * Plain fields set within the package; no constructor fills them, so path is null until
   * assigned.
   */
  String path;
  int value;
}
