/*
 * Mutable box that holds one object reference in a public field.
 */
package app.archive;

public final class ValueHolder
{
    public Object value;
}
