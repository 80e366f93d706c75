package org.braledex.openam.core.guice;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * Keeps the web application's servlet context, stored when the application starts.
 */
@WebListener
public class ServletContextCache implements ServletContextListener {

    private static volatile ServletContext storedContext;

    /**
     * The servlet context of the running web application, or null before it starts.
     *
     * @return the context
     */
    public static ServletContext getStoredContext() {
        return storedContext;
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        storedContext = event.getServletContext();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        storedContext = null;
    }
}
