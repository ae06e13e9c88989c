/*
 * A Tomcat webapp class loader that puts a second `URLClassLoader` in front of normal lookups.
 * When `setResources` is called, it reads the plugin YAML from `WEB-INF/classes` and builds that
 * loader over the plugin jars, then `WEB-INF/classes`, then every file in `WEB-INF/lib`. Single
 * class and resource lookups try the inner loader first and fall back to the webapp loader.
 * Multi-resource lookups return webapp results followed by inner-loader results.
 */
package com.tang.tomcat;

import com.tang.PluginConfigProperties;
import com.tang.config.PluginConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.loader.WebappClassLoader;
import org.apache.catalina.loader.WebappClassLoaderBase;
import org.yaml.snakeyaml.Yaml;

import com.tang.utils.CompoundEnumeration;

/**
 * description: 用自定义类加载器加载插件的类
 **/
public class TomcatPluginClassLoader extends WebappClassLoader {

    static Logger log=Logger.getLogger(TomcatPluginClassLoader.class.getName());

    public TomcatPluginClassLoader() {
        super();
    }

    public TomcatPluginClassLoader(ClassLoader parent) {
        super(parent);
    }

    //用来加载插件的classloader
    private URLClassLoader urlClassLoader = null;



    /**
     * Resolves the deployed app's lib directory from `catalina.home` and the context base name. A
     * missing directory makes `listFiles` return null, which is wrapped in a `RuntimeException`.
     * The URL order follows `listFiles`, which is not guaranteed.
     */
    private URL[] getWebInfLibURLs() {

        String catalinaHome = System.getProperty("catalina.home");

        final File libDir = new File(catalinaHome + "/webapps/"+resources.getContext().getBaseName()+"/WEB-INF/lib");

        final File[] libFiles = libDir.listFiles();

        try {
            URL[] urls=new URL[libFiles.length];
            for (int i = 0; i < urls.length; i++) {
                urls[i]=libFiles[i].toURI().toURL();
            }
            System.out.println("tomcat plugin classLoader's config success!");
            return urls;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(),e);
        }

    }


    /**
     * Any exception from the inner loader, including `ClassNotFoundException` or a null loader
     * before `setResources`, is swallowed so lookup falls through to Tomcat's own `findClass`.
     */
    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            final Class<?> aClass = urlClassLoader.loadClass(name);
            if (Objects.nonNull(aClass)) {
                return aClass;
            }
        } catch (Exception e) {
        }

        return super.findClass(name);
    }


    @Override
    public URL findResource(String name) {

        try {
            final URL resource = urlClassLoader.findResource(name);
            if (Objects.nonNull(resource)) {
                return resource;
            }
        } catch (Exception e) {
        }

        return super.findResource(name);
    }

    /**
     * Unlike the single-result lookups, a null inner loader here is not silently skipped. It
     * surfaces as a `RuntimeException`.
     */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        try {
            return new CompoundEnumeration(
                    new Enumeration[]{super.getResources(name), urlClassLoader.getResources(name)
                    });
        } catch (Exception e) {
            log.info(e.toString());
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(),e);
        }
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        try {
            return new CompoundEnumeration(new Enumeration[]{super.findResources(name), urlClassLoader.findResources(name)
            });
        } catch (Exception e) {
            log.info(e.toString());
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(),e);
        }

    }

    @Override
    public URL getResource(String name) {
        try {
            final URL resource = urlClassLoader.getResource(name);


            if (Objects.nonNull(resource)) {
                return resource;
            }
        } catch (Exception e) {
        }

        return super.getResource(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {

        try {
            final InputStream resourceAsStream = urlClassLoader.getResourceAsStream(name);


            if (Objects.nonNull(resourceAsStream)) {
                return resourceAsStream;
            }
        } catch (Exception e) {
        }

        return super.getResourceAsStream(name);
    }

    /**
     * The parsed YAML is stored in the static `PluginConfigProperties.properties` before
     * `PluginConfig.initConfig` runs, so the plugin jar list is built from this file. Any failure
     * rethrows as a `RuntimeException` and leaves the inner loader null.
     */
    public void setResources(WebResourceRoot resources) {
        this.resources = resources;

        Yaml yaml = new Yaml();

        String catalinaHome = System.getProperty("catalina.home");

        try (FileInputStream inputStream = new FileInputStream(catalinaHome + "/webapps/" + resources.getContext().getBaseName() + "/WEB-INF/classes/"+ PluginConfigProperties.resourceFileName)) {
            PluginConfigProperties.properties = yaml.loadAs(inputStream, PluginConfigProperties.class);

            PluginConfig.initConfig();

            URL url = new File(catalinaHome + "/webapps/" + resources.getContext().getBaseName() + "/WEB-INF/classes/").toURI().toURL();
            URL[] urls = PluginConfig.getUrlJars();

            URL[] libURLs = getWebInfLibURLs();

            List<URL> urlList = Arrays.stream(urls).collect(Collectors.toList());
            urlList.add(url);
            List<URL> libUrlList = Arrays.stream(libURLs).collect(Collectors.toList());

            urlList.addAll(libUrlList);

            urls = new URL[urlList.size()];
            urlList.toArray(urls);
            // The inner loader's parent is the webapp loader's parent, so it delegates
            // parent-first and does not go back through this loader.
            urlClassLoader = new URLClassLoader(urls, this.parent);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void copyStateWithoutTransformers(WebappClassLoaderBase base) {
        super.copyStateWithoutTransformers(base);
    }


}
