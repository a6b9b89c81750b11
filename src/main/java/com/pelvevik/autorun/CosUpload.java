/*
 * Holds the upload task fields returned by the upload-signature call and builds a COS client from
 * them. createService takes the region and token from such a task, and the client's endpoint is
 * derived from AppConstants.getBaseUrl().
 */
package com.pelvevik.autorun;

import android.content.Context;

import com.pelvevik.autorun.config.AppConstants;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.CosXmlSimpleService;

/**
 * 腾讯对象存储(COS)上传相关: 上传签名接口返回的任务信息, 以及创建COS服务
 */
public class CosUpload {

    /**
     * 上传签名接口返回的上传任务信息(appid, bucket, token, taskid, path, expiretime, region)
     */
    public static class UploadTaskInfo {
        /**
         * All fields are public mutable strings filled in by the caller, and expireTime and appId
         * stay as unparsed text.
         */
        public String appId;
        public String bucket;
        public String token;
        public String taskId;
        public String path;
        public String expireTime;
        public String region;
    }

    public static class CosServiceFactory {

        /**
         * 创建COS服务. 上传以 token 作为临时凭证, 文件放到 endpoint/bucket/path;
         * endpoint 为服务端地址下的 "cos/" + region.
         */
        public static CosXmlSimpleService createService(Context context, String appId, String region, String token) {
            CosXmlServiceConfig config = new CosXmlServiceConfig.Builder()
                    .setEndpoint(AppConstants.getBaseUrl() + "cos/" + region)
                    .build();
            return new CosXmlSimpleService(context, config, token);
        }
    }
}
