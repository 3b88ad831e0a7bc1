/*
 * Carries the version string of the custom newVersion.config data.
 */
package my.alvinex.common.data.version.base;

/**
 * 自定义的newVersion.config文件数据
 */
public class UnityVersionConfig {

    public String Version;
}
