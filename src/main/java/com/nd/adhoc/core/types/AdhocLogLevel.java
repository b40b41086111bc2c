/*
 * Log verbosity levels, each carrying an integer code from 0 for LOG_TRACE up to 6 for LOG_OFF.
 */
package com.nd.adhoc.core.types;

/**
 *  日志打印级别
 */

public enum AdhocLogLevel {
    LOG_TRACE(0), 

    LOG_DEBUG(1),

    LOG_INFO(2),

    LOG_WARN(3),

    LOG_ERR(4), 

    LOG_CRITICAL(5),

    LOG_OFF(6);
    
    private int intValue;
  
    private AdhocLogLevel(int value) {  
        this.intValue = value;  
  
    }
    
    public int getIntValue() {
        return intValue;
    }
}
