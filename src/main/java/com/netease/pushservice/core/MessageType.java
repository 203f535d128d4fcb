package com.netease.pushservice.core;

/**
 * Kinds of requests sent to the push service; the name prefixes the generated message id.
 */
public enum MessageType {
    register,
    bind,
    cancel_bind,
    ordinary,
    reportInfo
}
