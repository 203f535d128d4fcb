/*
 * Stand-in for ShareSDK's Yixin YXMessage, written from this app's calls: the message type a
 * Yixin handler activity receives. No Yixin app exists here, so none is ever made.
 */
package cn.sharesdk.yixin.utils;

public class YXMessage {
}
