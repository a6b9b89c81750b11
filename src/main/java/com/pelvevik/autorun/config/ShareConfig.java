package com.pelvevik.autorun.config;

/**
 * 分享配置：分享内容项与 AppConfig 的是同一个（ShareConfig.ConfigEntry 即 AppConfig.ConfigEntry）
 */
public class ShareConfig extends AppConfig {
}
