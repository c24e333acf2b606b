/*
 * Contract for a service that refreshes push messages of a given type.
 */
package com.ralsarex.educloud.ah.imol.service;

public interface IPushMessageService {
    /**
     * 更新推送消息
     * @param msgType
     */
    void updatePushMessage(String msgType);
}
