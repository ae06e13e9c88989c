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
import java.util.concurrent.Callable;

import org.apache.catalina.Context;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class TomcatPluginClassLoaderTest {

    public static class Scenario implements Callable<Void> {

        @Override
        public Void call() throws Exception {
            File base = new File("target/tomcat").getAbsoluteFile();
            File app = new File(base, "webapps/app");
            File plugin = TestSupport.jar(new File(base, "app-plugins/plugin.jar"), "shared.txt", "plugin");
            File appJar = TestSupport.jar(new File(app, "WEB-INF/lib/app.jar"), "shared.txt", "app");
            new File(app, "WEB-INF/classes").mkdirs();
            Files.writeString(new File(app, "WEB-INF/classes/plugin.yml").toPath(), "path: " + plugin.getParent() + "\n");

            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(base.getPath());
            Context context = tomcat.addContext("/app", app.getPath());
            WebappLoader loader = new WebappLoader();
            loader.setLoaderClass(TomcatPluginClassLoader.class.getName());
            context.setLoader(loader);
            tomcat.start();
            try {
                ClassLoader classLoader = context.getLoader().getClassLoader();
                try (InputStream in = classLoader.getResource("shared.txt").openStream()) {
                    assertEquals("plugin", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                List<URL> all = Collections.list(classLoader.getResources("shared.txt"));
                assertTrue(all.toString(), all.contains(new URL("jar:" + plugin.toURI().toURL() + "!/shared.txt")));
                assertTrue(all.toString(), all.contains(new URL("jar:" + appJar.toURI().toURL() + "!/shared.txt")));
            } finally {
                tomcat.stop();
                tomcat.destroy();
            }
            return null;
        }
    }

    @Test
    public void pluginJarsComeBeforeTheWebAppsOwn() throws Exception {
        TestSupport.runInClassPathLoader(Scenario.class);
    }
}
