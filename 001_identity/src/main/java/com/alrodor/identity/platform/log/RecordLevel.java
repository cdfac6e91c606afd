/*
 * RecordService writes LOG_ERROR at error priority, LOG_INFO at info.
 */
package com.alrodor.identity.platform.log;

public enum RecordLevel {
    LOG_INFO,
    LOG_ERROR
}
