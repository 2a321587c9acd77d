// Stand-in for AUSBC's RawData: one buffer of raw frame or audio bytes for the encoders. The code
// only queues and hands it on, so no member is used.
package com.jiangdg.ausbc.encode.bean;

public final class RawData {
}
