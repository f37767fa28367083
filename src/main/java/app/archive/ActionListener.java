/*
 * An empty marker interface; AppHost.getContext returns this type.
 */
package app.archive;

public interface ActionListener {
}
