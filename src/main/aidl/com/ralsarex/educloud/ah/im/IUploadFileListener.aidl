package com.ralsarex.educloud.ah.im;

/** 聊天服务的上传监听 */
interface IUploadFileListener {
}
