package com.nd.adhoc.core.types;

/**
 * 通用错误码
 */
public enum AdhocError {
	/**
	 * Only success is zero; every failure is negative, and the codes skip values such as -10, -12,
	 * -16 and -20.
	 */
	ADHOC_NO_ERROR(0), // 没有错误，成功
	
	ADHOC_UNKNOWN_ERROR(-1), // 未知错误
	ADHOC_NETWORK_ERROR(-2), // 网络异常
	ADHOC_NETWORK_NOTREADY(-3), // 网络未准备好
	ADHOC_NETWORK_CLOSED(-4), // 网络连接被关闭
	ADHOC_START_DUPLICATED(-5), // 接口重复调用start
	ADHOC_STOP_FAILED(-6), // stop失败
	ADHOC_NOT_START(-7),// 没有start
	ADHOC_INVALID_ADDR(-8), // 无效的地址
	ADHOC_INVALID_SESSIONID(-9), // session invalid
	ADHOC_TIMEOUT(-11),// 超时
	ADHOC_IO_OPEN_FAILED(-13),// 文件打开失败
	ADHOC_IO_READ_FAILED(-14),// 文件读取失败
	ADHOC_IO_WRITE_FAILED(-15),// 文件写失败
	ADHOC_MD5_ERROR(-17),// md5错误 
	ADHOC_SESSION_CANCEL(-18),// 发送被取消
	ADHOC_SESSION_REPLACED(-19),// 发送被替换
	ADHOC_SIZE_OVERFLOW(-31), // 数据包或其他大小超出设置的限制值
	ADHOC_DATA_INFO_SIZE_OVERFLOW(-32), // sendData info 数量超出限制
	ADHOC_SID_DUPLICATE(-33),// 重复的sid
	ADHOC_INVALID_DATA(-34),// 无效的数据
	ADHOC_INVALID_DATA_INFO(-35),// 无效的数据信息
	ADHOC_CALLBACK_IS_NULL(-36), // 回调函数为空
	
	ADHOC_NETWORK_NOT_ONLINE(-41),// 网络未在线
	ADHOC_TIME_SYNC_FAILED(-42), // 时钟同步失败
	ADHOC_SERVANT_UUID_INVALID(-43), // 数据包中的servent uuid无效
	ADHOC_START_DATA_RECEIVER_FAILED(-44), // 启动数据接收服务失败
	ADHOC_CONNECT_REFUSED(-45),// 连接被拒绝
	ADHOC_MULTICAST_RECEIVER_EXCEPTION(-46),// 组播通道错误
	ADHOC_USER_CANCEL(-48), // 用户/对端取消操作
	ADHOC_NOT_EXIST(-49), // 目标不存在
	ADHOC_NOT_IMPLEMENT(-50), // 未实现
	ADHOC_NETWORK_CONGESTION(-51), //网路拥挤
	ADHOC_CREATE_DIRECTORY_FAILED(-52), // 文件夹创建失败
	ADHOC_IO_FULL_ERROR(-53), // IO 可用空间不足
	ADHOC_TURNID_EXCEPTION(-70), // 获取turnId错误
	ADHOC_TURNID_CHANGED(-71), // turnId改变
	ADHOC_CHANNEL_CHANGED(-72), // channel改变
	ADHOC_TURNID_NETWORK_EXCEPTION(-73), // 获取turnId时网络异常
	/**
	 * Far outside the -1 to -73 range, so custom errors never collide with the listed codes.
	 */
	ADHOC_USER_DEFINE(-10001),// 自定义的错误

	;

	private int intValue;

	private AdhocError(int value) {
		this.intValue = value;

	}
	
	/**
	 * No int-to-enum lookup exists here, so a raw code must be matched by comparing against
	 * getIntValue().
	 */
	public int getIntValue() {
		return intValue;
	}
	
}
