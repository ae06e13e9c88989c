/*
 * Builds an exploded war under target/tomcat from the compiled main classes, two library jars that
 * share one resource, and a plugin.yml, then starts embedded Tomcat on it. It calls
 * MyPluginRunningConfigV2 through the webapp class loader. It then checks that the plugin jar's
 * resource is visible and that shared.txt comes from the jar named in sort.
 */
package com.tang.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tang.TestSupport;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class TomcatWarPluginTest {

    @Test
    public void listenerInWarSortsTomcatJarsAndMountsPluginJars() throws Exception {
        File base = new File("target/tomcat").getAbsoluteFile();
        Path classes = new File(base, "webapps/war/WEB-INF/classes").toPath();
        Path compiled = Path.of("target/classes");
        try (Stream<Path> files = Files.walk(compiled)) {
            // Copies target/classes into WEB-INF/classes, so the webapp class loader can load the
            // classes under test from the war itself.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = classes.resolve(compiled.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File lib = new File(base, "webapps/war/WEB-INF/lib");
        TestSupport.jar(new File(lib, "a.jar"), "shared.txt", "a.jar");
        TestSupport.jar(new File(lib, "b.jar"), "shared.txt", "b.jar");
        //Tomcat 按目录列出的顺序加载 WEB-INF/lib, sort 指定排在第二的jar
        String second = lib.list()[1];
        File plugin = TestSupport.jar(new File(base, "war-plugins/plugin.jar"), "only-in-plugin.txt", "plugin");
        // path points at the plugin jar's directory, and sort names the second-listed jar as
        // lib/<name>. Reading that jar's content from shared.txt therefore shows it was placed
        // ahead of the first one.
        Files.writeString(classes.resolve("plugin.yml"), "path: " + plugin.getParent() + "\nsort: lib/" + second + "\n");

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        Context context = tomcat.addContext("/war", new File(base, "webapps/war").getPath());
        tomcat.start();
        ClassLoader webappClassLoader = context.getLoader().getClassLoader();
        // The context class loader is set to the webapp loader because PluginConfigProperties
        // reads plugin.yml through it.
        Thread.currentThread().setContextClassLoader(webappClassLoader);
        try {
            webappClassLoader.loadClass(MyPluginRunningConfigV2.class.getName()).getConstructors()[0]
                    .newInstance(null, new String[0]);

            assertNotNull(webappClassLoader.getResource("only-in-plugin.txt"));
            try (InputStream in = webappClassLoader.getResourceAsStream("shared.txt")) {
                assertEquals(second, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
