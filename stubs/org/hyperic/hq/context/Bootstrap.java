// Stand-in for the host server's Bootstrap: builds and holds the ApplicationContext.
package org.hyperic.hq.context;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class Bootstrap {

    /** System property naming the directory that getResource resolves under. */
    public static final String WEBAPP_ROOT_PROPERTY = "hq.webapp.root";

    private static final Log log = LogFactory.getLog(Bootstrap.class);

    private static volatile AnnotationConfigApplicationContext context;

    public static synchronized ApplicationContext start() {
        if (context == null) {
            AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
            context = ctx;
            ctx.scan("org.hyperic.hq", "com.pelrazo.hq");
            ctx.refresh();
            ctx.registerShutdownHook();
        }
        return context;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }

    public static Resource getResource(String path) {
        File root = new File(System.getProperty(WEBAPP_ROOT_PROPERTY, "src/main/webapp"));
        return new FileSystemResource(new File(root, path).getAbsoluteFile());
    }

    public static void main(String[] args) {
        start();
        log.info("Server context started: " + context.getBeanDefinitionCount() + " beans");
    }
}
