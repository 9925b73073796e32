/*
 * A callback that runs work against a connected Thrift client and may throw any exception.
 */
package com.amazon.whisperlink.util;

import org.apache.thrift.TServiceClient;

public interface CallbackExecutorHandler {
    void executeConnection(TServiceClient client) throws Exception;
}
