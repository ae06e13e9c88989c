/*
 * Starts a Spring application inside a plain class-path URLClassLoader, with a plugin jar written
 * to target/test-plugins. It then checks that this jar comes first among the loader's URLs and
 * that the remaining entries follow in a fixed order.
 */
package com.tang.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tang.TestSupport;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.springframework.boot.SpringApplication;

public class SpringBootPluginTest {

    public static class Scenario implements Callable<Void> {

        @Override
        public Void call() throws Exception {
            File plugin = TestSupport.jar(new File("target/test-plugins/plugin.jar"), "only-in-plugin.txt", "plugin");
            // The context is closed right away; only its effects on the class loader are asserted.
            SpringApplication.run(Scenario.class).close();

            // The cast holds because runInClassPathLoader loads this class with a URLClassLoader.
            URLClassLoader loader = (URLClassLoader) getClass().getClassLoader();
            assertNotNull(loader.getResource("only-in-plugin.txt"));
            URL[] urls = loader.getURLs();
            assertEquals(plugin.toURI().toURL(), urls[0]);
            assertEquals(new File("target/classes").toURI().toURL(), urls[1]);
            assertEquals("junit-4.13.2.jar", new File(urls[2].getFile()).getName());
            assertEquals("snakeyaml-1.28.jar", new File(urls[3].getFile()).getName());
            return null;
        }
    }

    @Test
    public void startPutsPluginJarsFirstAndSortsTheClassPath() throws Exception {
        TestSupport.runInClassPathLoader(Scenario.class);
    }
}
