package org.simple.eventbus;

/**
 * Stand-in for AndroidEventBus (org.simple.eventbus), which no registry serves: the thread a
 * subscriber runs on.
 */
public enum ThreadMode {
    MAIN, POST, ASYNC
}
