/*
 * Runs at Spring Boot startup to place plugin jars ahead of the application's own classes and
 * reorder existing classpath entries by a configured list. All work happens in the constructor,
 * which loads the plugin settings and then reorders Tomcat's repositories and class resource sets
 * when loaded by a Tomcat webapp loader. If plugin jars are configured, it also swaps the loader's
 * internal `ucp` class path by reflection for one with those jars at the front, and mounts each
 * jar as a Tomcat pre-resource. The listener callbacks do nothing.
 */
package com.tang.config;

import com.tang.PluginConfigProperties;
import com.tang.utils.CommonUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.loader.WebappClassLoaderBase;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

import jdk.internal.loader.URLClassPath;

public class MyPluginRunningConfigV2 implements SpringApplicationRunListener {


    private static final Logger log = Logger.getLogger(MyPluginRunningConfigV2.class.getName());

    public MyPluginRunningConfigV2(SpringApplication springApplication, String[] args) {

        // Both configs are initialised before `getUrlJars` is read, since the jar list comes from
        // the loaded properties.
        PluginConfigProperties.initConfig();

        PluginConfig.initConfig();

        final URL[] jars = PluginConfig.getUrlJars();

        // Sorting runs before the empty-jars check, so the configured order is applied even when
        // no plugins exist.
        sortLibsForTomcat();

        if (CommonUtils.isEmpty(jars)) {
            log.info("there is no plugin jars");
            return;
        }
        try {
            Field ucp = URLClassLoader.class.getDeclaredField("ucp");
            ucp.setAccessible(true);
            // Assumes this class's loader is a `URLClassLoader`, since the `ucp` field is read
            // from and written to that loader instance. Any reflective failure is printed and
            // startup continues with the original class path.
            URLClassPath newClassPath = genNewClassPath(ucp);
            ucp.set(this.getClass().getClassLoader(), newClassPath);

            pluginForTomcat(jars);

            log.info("jar of plugins added to current classPath");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When the loader is Tomcat's webapp loader, applies the configured sort to both
     * `localRepositories` and the `classResources` sets of the standard root. Other loaders are
     * left untouched.
     */
    private void sortLibsForTomcat() {

        if (this.getClass().getClassLoader() instanceof WebappClassLoaderBase) {
            try {
                WebappClassLoaderBase webappClassLoader = (WebappClassLoaderBase) this.getClass().getClassLoader();
                Field localRepositories = WebappClassLoaderBase.class.getDeclaredField("localRepositories");
                localRepositories.setAccessible(true);
                List<URL> urls = (List<URL>) localRepositories.get(webappClassLoader);
                LinkedList<URL> temp = new LinkedList<>(urls);
                sortJars(temp);
                // The list is cleared and refilled in place rather than replaced, so the loader's
                // own field sees the new order.
                urls.clear();
                urls.addAll(temp);

                WebResourceRoot resources = webappClassLoader.getResources();
                Field classResources = StandardRoot.class.getDeclaredField("classResources");
                classResources.setAccessible(true);
                List<WebResourceSet> webResourceSets = (List<WebResourceSet>) classResources.get(resources);
                sortWebResourceSets(webResourceSets);


                log.info("sort jars for tomcat success");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Applies the same ordering as `sortJars`, but matches on each resource set's base URL file
     * name instead of a plain URL.
     */
    private void sortWebResourceSets(List<WebResourceSet> webResourceSets) {

        final PluginConfigProperties properties = PluginConfigProperties.getProperties();
        final String sort = properties.getSort();
        if (CommonUtils.isEmpty(sort)) {
            return;
        }

        LinkedList<WebResourceSet> remaining = new LinkedList<>(webResourceSets);
        LinkedList<WebResourceSet> sorted = new LinkedList<>();

        String[] sortJarFilePath = sort.split(";");
        for (String s : sortJarFilePath) {
            String jarName = new File(s).getName();
            int index = -1;
            for (int i = 0; i < remaining.size(); i++) {
                final URL url = remaining.get(i).getBaseUrl();
                String name = new File(url.getFile()).getName();
                if (name.equals("classes")) {
                    continue;
                }
                if (name.equals(jarName)) {
                    index = i;
                }
            }
            if (index != -1) {
                sorted.addLast(remaining.get(index));
                remaining.remove(index);
            }
        }

        while (!remaining.isEmpty()) {
            WebResourceSet webResourceSet = remaining.removeFirst();
            URL url = webResourceSet.getBaseUrl();
            String name = new File(url.getFile()).getName();
            if (name.equals("classes")) {
                sorted.addFirst(webResourceSet);
            } else {
                sorted.addLast(webResourceSet);
            }
        }
        webResourceSets.clear();
        webResourceSets.addAll(sorted);
    }

    /**
     * Each jar is mounted at `/WEB-INF/classes` with internal path `/`, so its entries appear as
     * web-app classes. Adding it as a pre-resource makes Tomcat search it before the app's main
     * resources.
     */
    private void pluginForTomcat(URL[] jars) throws Exception {
        if (this.getClass().getClassLoader() instanceof WebappClassLoaderBase) {
            try {
                WebappClassLoaderBase webappClassLoader = (WebappClassLoaderBase) this.getClass().getClassLoader();

                for (URL jar : jars) {

                    JarResourceSet jarResourceSet = new JarResourceSet(webappClassLoader.getResources(),
                            "/WEB-INF/classes", jar.getFile(), "/");
                    webappClassLoader.getResources().addPreResources(jarResourceSet);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds the replacement class path from the loader's current URLs after sorting them. Each
     * plugin jar is pushed to the front in turn, so the plugin order ends up reversed: jars `[p1,
     * p2]` give `[p2, p1, ...existing]`.
     */
    private URLClassPath genNewClassPath(Field ucp) throws IllegalAccessException {
        URL[] jars = PluginConfig.getUrlJars();
        URLClassPath urlClassPath = (URLClassPath) ucp.get(this.getClass().getClassLoader());
        URL[] urls = urlClassPath.getURLs();

        LinkedList<URL> urlList = new LinkedList<>();
        Collections.addAll(urlList, urls);

        sortJars(urlList);

        log.info("jars has been sorted");

        for (URL jar : jars) {
            urlList.addFirst(jar);
        }

        urls = new URL[urlList.size()];
        urlList.toArray(urls);
        return new URLClassPath(urls, null);
    }

    /**
     * Reorders in place from the `;`-separated `sort` property, and does nothing when it is empty.
     * Entries are matched by file name only, directory names never match, and names not found are
     * skipped. If several URLs share a name, the last one wins. Example: sort `a/x.jar;y.jar` on
     * `[y.jar, classes, z.jar, x.jar]` gives `[classes, x.jar, y.jar, z.jar]`.
     */
    private void sortJars(LinkedList<URL> urlList) {

        final PluginConfigProperties properties = PluginConfigProperties.getProperties();
        final String sort = properties.getSort();
        if (CommonUtils.isEmpty(sort)) {
            return;
        }

        LinkedList<URL> temp = new LinkedList<>();

        String[] sortJarFilePath = sort.split(";");
        for (String s : sortJarFilePath) {
            String jarName = new File(s).getName();
            int index = -1;
            for (int i = 0; i < urlList.size(); i++) {
                String name = new File(urlList.get(i).getFile()).getName();
                if (name.equals("classes")) {
                    continue;
                }
                if (name.equals(jarName)) {
                    index = i;
                }
            }
            if (index != -1) {
                temp.addLast(urlList.get(index));
                urlList.remove(index);
            }
        }

        // Leftovers keep their relative order after the sorted ones, except `classes` directories,
        // which are pushed to the very front.
        while (!urlList.isEmpty()) {
            URL url = urlList.removeFirst();
            String name = new File(url.getFile()).getName();
            if (name.equals("classes")) {
                temp.addFirst(url);
            } else {
                temp.addLast(url);
            }
        }
        urlList.addAll(temp);
    }

    /**
     * Every lifecycle callback below is a no-op. The listener exists only for the work its
     * constructor does.
     */
    @Override
    public void starting() {

    }

    @Override
    public void environmentPrepared(ConfigurableEnvironment environment) {

    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {

    }

    @Override
    public void contextLoaded(ConfigurableApplicationContext context) {

    }

    @Override
    public void started(ConfigurableApplicationContext context) {

    }

    @Override
    public void running(ConfigurableApplicationContext context) {

    }

    @Override
    public void failed(ConfigurableApplicationContext context, Throwable exception) {

    }
}
