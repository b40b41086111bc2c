/*
 * Service regions and environments, each with a fixed code; the codes are not in declaration order
 * (9, 10, 20, 11, 12, 21 to 25), and there is no lookup from code back to constant.
 */
package com.nd.adhoc.core.types;

/**
 * 服务区域/环境
 */
public enum AdhocRegion {
    ADHOC_REGION_DEV(9),//dev
    ADHOC_REGION_TEST(10),//test
    ADHOC_REGION_PRE(20),//pre

    ADHOC_REGION_CHINA(11), // CHINA
    ADHOC_REGION_HK(12), // HK
    
    ADHOC_REGION_CA(21), // CA
    ADHOC_REGION_PROME(22), //正式环境
    ADHOC_REGION_PROMEREDIRECTIONTEST(23),//沙盒环境
    ADHOC_REGION_PROME_PREPRODUCT(24), //预上生产环境
    ADHOC_REGION_PROME_STAGING(25), //阶段环境
    ;
    private int intValue;
    AdhocRegion(int value) {
        this.intValue = value;
    }

    public int getIntValue() {
        return intValue;
    }
}
