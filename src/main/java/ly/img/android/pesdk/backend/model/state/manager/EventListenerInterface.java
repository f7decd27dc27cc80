/*
 * Callback a StateHandler calls with each string event it dispatches to registered states.
 */
package ly.img.android.pesdk.backend.model.state.manager;

public interface EventListenerInterface {
    void onStateChangeEvent(String event);
}
