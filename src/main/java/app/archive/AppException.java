package app.archive;

/**
 * Unchecked, so methods that throw it need no throws clause.
 */
public
final
class AppException extends RuntimeException
{
    // no data, no methods.
}
