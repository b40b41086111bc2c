package com.nd.casting.sender.log;

/**
 * A tag that LogUtils writes as a "[tag] " prefix ahead of the message.
 */
public interface LogTag {
    String getTag();
}
