/*
 * Both run forms do nothing by default, so a subclass overrides only the form its caller invokes.
 */
package com.callenor.live;

/**
 * Callback with an optional value; callers override the form they need.
 */
abstract class Event {
    void run() {}

    void run(Object obj) {}
}
