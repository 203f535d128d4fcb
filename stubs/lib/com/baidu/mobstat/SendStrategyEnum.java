/*
 * Stand-in for the Baidu statistics SDK's SendStrategyEnum, written from this app's calls: the
 * report-sending strategy the app names.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
    SET_TIME_INTERVAL
}
