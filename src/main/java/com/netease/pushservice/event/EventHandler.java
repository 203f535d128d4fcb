/*
 * Callback that receives each Event of a push-service result.
 */
package com.netease.pushservice.event;

public interface EventHandler {

    void processEvent(Event event);
}
