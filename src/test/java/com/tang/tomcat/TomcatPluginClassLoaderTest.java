/*
 * Deploys two web apps, one at /app and one as the root app, each with its own
 * WEB-INF/lib/app.jar. Each has a plugin.yml pointing at a shared plugin directory and uses
 * TomcatPluginClassLoader as its loader class. Each app's loader must serve shared.txt from the
 * plugin jar first, while getResources still lists both the plugin copy and the app's own.
 */
package com.tang.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tang.TestSupport;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class TomcatPluginClassLoaderTest {

    private final File base = new File("target/tomcat").getAbsoluteFile();

    private final File plugin = new File(base, "app-plugins/plugin.jar");

    //webapps/<目录名> 下的 web 应用, 使用 TomcatPluginClassLoader
    private Context deploy(Tomcat tomcat, String contextPath, String dirName) throws Exception {
        File app = new File(base, "webapps/" + dirName);
        TestSupport.jar(new File(app, "WEB-INF/lib/app.jar"), "shared.txt", "app");
        new File(app, "WEB-INF/classes").mkdirs();
        Files.writeString(new File(app, "WEB-INF/classes/plugin.yml").toPath(), "path: " + plugin.getParent() + "\n");
        Context context = tomcat.addContext(contextPath, app.getPath());
        WebappLoader loader = new WebappLoader();
        // WebappLoader creates the context's class loader from this class name, in place of
        // Tomcat's default.
        loader.setLoaderClass(TomcatPluginClassLoader.class.getName());
        context.setLoader(loader);
        return context;
    }

    private void assertPluginFirst(Context context, String dirName) throws Exception {
        ClassLoader classLoader = context.getLoader().getClassLoader();
        // getResource returns the first match, so reading "plugin" shows the plugin jar is
        // searched before WEB-INF/lib.
        try (InputStream in = classLoader.getResource("shared.txt").openStream()) {
            assertEquals("plugin", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        List<URL> all = Collections.list(classLoader.getResources("shared.txt"));
        assertTrue(all.toString(), all.contains(new URL("jar:" + plugin.toURI().toURL() + "!/shared.txt")));
        URL appJar = new File(base, "webapps/" + dirName + "/WEB-INF/lib/app.jar").toURI().toURL();
        assertTrue(all.toString(), all.contains(new URL("jar:" + appJar + "!/shared.txt")));
    }

    //直接在应用类加载器上运行, 根应用 (context path 为空) 位于 webapps/ROOT
    @Test
    public void pluginJarsComeBeforeTheWebAppsOwn() throws Exception {
        TestSupport.jar(plugin, "shared.txt", "plugin");
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        Context app = deploy(tomcat, "/app", "app");
        // An empty context path is deployed from the ROOT directory, which covers the root-app
        // case alongside /app.
        Context root = deploy(tomcat, "", "ROOT");
        tomcat.start();
        try {
            assertPluginFirst(app, "app");
            assertPluginFirst(root, "ROOT");
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
