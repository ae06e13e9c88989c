/*
 * Turns the configured plugin directory into file URLs for the jars it directly contains. It reads
 * the already loaded PluginConfigProperties, so PluginConfigProperties.initConfig must run first.
 */
package com.tang.config;

import com.tang.PluginConfigProperties;
import com.tang.utils.CommonUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

/**
 * description: 插件目录下的jar
 **/
public class PluginConfig {

    private static final Logger log = Logger.getLogger(PluginConfig.class.getName());

    private static URL[] urlJars = new URL[0];

    //用已设置的配置找出 path 目录下所有的 *.jar
    public static void initConfig() {
        // Reset first, so every early return leaves an empty array rather than the jars from an
        // earlier call.
        urlJars = new URL[0];
        String path = PluginConfigProperties.getProperties().getPath();
        if (CommonUtils.isEmpty(path)) {
            return;
        }
        File[] files = new File(path).listFiles((dir, name) -> name.endsWith(".jar"));
        // listFiles gives null when the path is missing or is not a directory.
        if (files == null) {
            log.info("plugin path is not a directory: " + path);
            return;
        }
        URL[] urls = new URL[files.length];
        try {
            for (int i = 0; i < files.length; i++) {
                urls[i] = files[i].toURI().toURL();
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        urlJars = urls;
    }

    public static URL[] getUrlJars() {
        return urlJars;
    }
}
