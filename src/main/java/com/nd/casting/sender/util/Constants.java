package com.nd.casting.sender.util;

import com.nd.adhoc.core.types.AdhocRegion;

/**
 *        描述：静态变量初始化类
 */

public class Constants {
    // 广播端口
    public static final int BROADCAST_PORT = 15080;

    // 区域
    public static final AdhocRegion REGION = AdhocRegion.ADHOC_REGION_PROME;
}
