/*
 * Holds the plugin settings read from plugin.yml in one static instance. initConfig must run
 * before getProperties, which returns null until then. After initConfig the instance is never
 * null, even when the file is missing or cannot be read.
 */
package com.tang;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * description: plugin.yml 的配置, path: 插件jar所在目录, sort: 需要排在前面的jar, 以 ; 分隔
 **/
public class PluginConfigProperties {

    private static final Logger log = Logger.getLogger(PluginConfigProperties.class.getName());

    public static final String resourceFileName = "plugin.yml";

    public static PluginConfigProperties properties;

    private String path;

    private String sort;

    //从当前线程的类加载器读取 plugin.yml, 没有该文件则没有插件也不排序
    public static void initConfig() {
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceFileName)) {
            // A missing resource gives a null stream, so no YAML is parsed. snakeyaml maps the
            // path and sort keys onto the setters below.
            properties = inputStream == null ? null : new Yaml().loadAs(inputStream, PluginConfigProperties.class);
        } catch (IOException e) {
            log.warning(e.toString());
            properties = null;
        }
        // Falls back to an instance whose path and sort are null, so callers can call getPath
        // without a null check.
        if (properties == null) {
            properties = new PluginConfigProperties();
        }
    }

    public static PluginConfigProperties getProperties() {
        return properties;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
