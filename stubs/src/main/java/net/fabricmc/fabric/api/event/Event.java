// Stand-in for the Fabric API's net.fabricmc.fabric.api.event.Event: listeners kept in the order
// they registered; invoker() calls them as the callback's result type says.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    /**
     * Listeners go into one list in the order they register. Fabric API's Event also has phases,
     * with a register overload that takes a phase id and an addPhaseOrdering method; this stub has
     * neither.
     */
    public abstract void register(T listener);
}
