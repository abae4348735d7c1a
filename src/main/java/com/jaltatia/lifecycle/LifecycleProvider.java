package com.jaltatia.lifecycle;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;

/**
 * Binds streams to a lifecycle: a stream composed with the returned transformer completes as soon
 * as the lifecycle source emits the given event.
 */
public class LifecycleProvider {

    public <T> ObservableTransformer<T, T> bindUntilEvent(final Observable<LifecycleEvent> lifecycle,
                                                           final LifecycleEvent event) {
        // Only the chosen event ends the stream; takeUntil completes it on the first match and
        // disposes the upstream.
        final Observable<LifecycleEvent> untilEvent = lifecycle.filter(e -> e == event);
        return upstream -> upstream.takeUntil(untilEvent);
    }
}
