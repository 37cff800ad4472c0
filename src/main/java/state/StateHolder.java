/*
 * Bundles a fixed config, an enabled flag and nullable pending state.
 */
package state;

public final class StateHolder {
    public boolean enabled;
    public PendingState pending = null;
    public final StateConfig config;

    public StateHolder(StateConfig config) {
        this.config = config;
    }
}
