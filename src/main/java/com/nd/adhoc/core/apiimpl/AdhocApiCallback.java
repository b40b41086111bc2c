package com.nd.adhoc.core.apiimpl;

import com.nd.adhoc.core.api.core.AdhocCallback;
import com.nd.adhoc.core.types.AdhocConnectionType;

import java.util.HashMap;
import java.util.Map;

/**
 * Base adapter that turns raw native arguments into AdhocCallback calls. Subclasses add the
 * master-only or servant-only events.
 */
public class AdhocApiCallback{
    private AdhocCallback callback = null;

    /** * 收到自定义命令时回调 
     *  @param sessionID 消息id，参考 发送命令消息函数 返回值
     *  @param from 该消息发送者通信id
     *  @param data 消息内容
     */
    void OnCmdArrive(long sessionID, String from, byte[] data){
        // Every method here forwards only when a callback is set; otherwise the event is dropped.
        if (callback != null)
            callback.OnCmdArrive(sessionID, from, data);
    }
    /** * 命令消息发送进度 
     *  @param sessionID 消息id，参考 发送命令消息函数 返回值
     *  @param to 哪些接收端收到了这个消息
     *  @param processed 多少接收端收到了这个消息
     *  @param size 总共应该发多少
     */
    void OnSendProgress(long sessionID, String[] to, long[] processed, long size){
        if (callback != null) {
            // The map is built only when a callback exists. Entries pair by index, to[i] with
            // processed[i]. The loop stops at the shorter array, so extra entries are ignored, and
            // a repeated receiver id keeps its last count. Example: to = {"a","b","c"} and
            // processed = {5,7} give {a=5, b=7}.
            Map<String, Long> progress = new HashMap<String, Long>();
            for (int i = 0; i < to.length && i < processed.length; ++i) {
                progress.put(to[i], processed[i]);
            }
            callback.OnSendProgress(sessionID, progress, size);
        }
    }
    /** * 命令消息发送异常回调
     *  @param sessionID 消息id，参考 发送命令消息函数 返回值
     *  @param to 哪些接收端收到了这个消息
     *  @param code 错误码，参考 CmdReceiptResult
     *  @param reason 错误说明
     */
    void OnSendException(long sessionID, String to, int code, String reason){
        if (callback != null)
            callback.OnSendException(sessionID, to, code, reason);
    }
    /** * 命令消息已处理完成(根据重试机制，回复确认需要一定时间，回调顺序是无序的，同一to可能会有多次回调)
     *  @param sessionID 消息id，参考 发送命令消息函数 返回值
     *  @param to 哪些接收端收到了这个消息
     */
    void OnSendComplete(long sessionID, String to){
        if (callback != null)
            callback.OnSendComplete(sessionID, to);
    }
    /** * 命令消息已处理完成(根据重试机制，回复确认需要一定时间，回调顺序是无序的，同一to可能会有多次回调)
     *  @param sessionID 消息id，参考 发送命令消息函数 返回值
     *  @param successTo 哪些接收端已经收到了这个消息
     *  @param failTo 哪些接收端没有收到这个消息
     */
    void OnSendCompleteAll(long sessionID, String[] successTo, String[] failTo){
        if (callback != null)
            callback.OnSendCompleteAll(sessionID, successTo, failTo);
    }
    /** * 自己身份发生了变化，可用于广播自己身份
     */
    void OnAvailableMasterinfoUpdated(){
        if (callback != null)
            callback.OnAvailableMasterinfoUpdated();
    }
    /** *  子接点成功连接至主接点时回调
     *  @param rid 从属tid
     *  @param rname 从属名字
     *  @param ctype 连接类型
     *  @param encryptOn 是否开启加密
     *  @param start_connect 是否为开始进行连接，否则调用CoReport报告准备状态
     */
    void OnServantConnected(String rid, String rname, int ctype, boolean encryptOn, boolean start_connect){
        // ctype arrives as an int and is converted with AdhocConnectionType.valueOf before
        // forwarding. Reason codes in this class are passed on as plain ints.
        if (callback != null)
            callback.OnServantConnected(rid, rname, AdhocConnectionType.valueOf(ctype), encryptOn, start_connect);
    }
    /** *  子接点连接类型变更时回调
     *  @param rid 从属tid
     *  @param ctype 连接类型
     */
    void OnServantConnUpdated(String rid, int ctype){
        if (callback != null)
            callback.OnServantConnUpdated(rid, AdhocConnectionType.valueOf(ctype));
    }
    /** *  子接点从主接点断开连接时回调
     *  @param rid 从属tid
     *  @param reason 断开连接的原因，参考AdhocRemoval
     */
    void OnServantDisconnected(String rid, int reason){
        if (callback != null)
            callback.OnServantDisconnected(rid, reason);
    }
    /** ***********以下回调均由节点自定义的数据改变触发******************/
    /** *   本地自定义的属性变更成功
     */
    void OnSelfMasterInfoUpdated(){
        if (callback != null)
            callback.OnSelfMasterInfoUpdated();
    }
    /** *  accesstoken expire notify
     *  @param token expire accesstoken
     */
    void OnTokenInvalid(String token){
        if (callback != null)
            callback.OnTokenInvalid(token);
    }

    /**
     * Called by the typed setters in the subclasses, so the base field and the typed field refer
     * to the same object.
     */
    protected void setCallback(AdhocCallback c){
        callback = c;
    }
}
