/*
 * Test helpers. One writes a jar holding a single UTF-8 text entry. The other runs a Callable
 * scenario class loaded afresh by a URLClassLoader built from the JVM class path, which is also
 * the context loader.
 */
package com.tang;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * description: 测试用的jar, 以及像 Spring Boot 启动器那样用 URLClassLoader 运行
 **/
public class TestSupport {

    public static File jar(File file, String resource, String content) throws IOException {
        // Creates missing parent directories, so callers can point at fresh paths under target.
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new JarEntry(resource));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    //在测试类路径上的 URLClassLoader (父加载器为 platform) 中运行, 它同时是线程的上下文类加载器
    public static void runInClassPathLoader(Class<? extends Callable<?>> scenario) throws Exception {
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = new File(paths[i]).toURI().toURL();
        }
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The platform parent keeps the application class loader out of delegation, so the
        // scenario's classes resolve through this loader. The try-with-resources closes the loader
        // after the scenario.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            thread.setContextClassLoader(loader);
            ((Callable<?>) loader.loadClass(scenario.getName()).getConstructor().newInstance()).call();
        } finally {
            // Restored in finally, so a failing scenario does not leave this loader on the thread
            // for later tests.
            thread.setContextClassLoader(old);
        }
    }
}
