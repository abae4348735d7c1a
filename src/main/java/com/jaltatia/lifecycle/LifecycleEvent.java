package com.jaltatia.lifecycle;

/**
 * The activity lifecycle callbacks that BaseActivity republishes on its lifecycle subject.
 */
public enum LifecycleEvent {
    /**
     * Alphabetical with PRE_INFLATE last, not the order the callbacks fire, so ordinals carry no
     * sequence.
     */
    ATTACH_FRAGMENT,
    ATTACHED_TO_WINDOW,
    CONTENT_CHANGED,
    CREATE,
    DESTROY,
    PAUSE,
    POST_CREATE,
    POST_RESUME,
    RESTART,
    RESTORE_INSTANCE_STATE,
    RESUME,
    SAVE_INSTANCE_STATE,
    START,
    STOP,
    PRE_INFLATE
}
