package com.netease.pushservice.event;

/**
 * Kinds of events the push service reports. toString() is the type id that
 * SystemMessageReceiver matches against the "type" extra of a service broadcast.
 */
public enum EventType {
    SERVICE_BIND,
    SERVICE_UNBOUND,
    SERVICE_CONNECT,
    SERVICE_DISCONNECT,
    SERVICE_CONNECT_FAILED,
    SERVICE_SEND_FAILED,
    SERVICE_HEARTBEAT_FAILED,
    REGISTER,
    BIND_ACCOUNT,
    CANCEL_BIND_ACCOUNT,
    SEND_MESSAGE,
    REPORT_INFORMATION,
    OFFLINE_MESSAGE
}
