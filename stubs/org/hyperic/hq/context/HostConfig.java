// Stand-in for the host server's core wiring: database, Hibernate, transactions, schedulers.
package org.hyperic.hq.context;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hyperic.hq.auth.shared.SessionManager;
import org.hyperic.hq.zevents.ZeventManager;
import org.hyperic.util.jdbc.DBUtil;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableMBeanExport;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableMBeanExport
@EnableTransactionManagement
@EnableScheduling
public class HostConfig {

    /** System property holding the JDBC URL of the server's database. */
    public static final String JDBC_URL_PROPERTY = "hq.jdbc.url";
    public static final String DEFAULT_JDBC_URL = "jdbc:postgresql://127.0.0.1:5432/hq";

    /**
     * Scripts run after Hibernate has made the mapped tables: unmapped tables, base rows, then
     * each part's own tables and rows under sql/, in name order.
     */
    private static final String[] SCRIPTS = { "classpath:org/hyperic/hq/context/schema.sql",
                                              "classpath:org/hyperic/hq/context/base-data.sql",
                                              "classpath*:org/hyperic/hq/context/sql/*.sql" };

    @Bean
    public DataSource dataSource() throws Exception {
        String url = System.getProperty(JDBC_URL_PROPERTY, DEFAULT_JDBC_URL);
        String user = System.getProperty("hq.jdbc.user", "postgres");
        createDatabaseIfMissing(url, user);
        DriverManagerDataSource ds = new DriverManagerDataSource(url, user, "");
        ds.setDriverClassName("org.postgresql.Driver");
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            // Each start drops the public schema, with every table and row in it, and creates it
            // anew, so this server always begins on an empty database, whereas the host server
            // keeps its data from one start to the next.
            st.execute("DROP SCHEMA IF EXISTS public CASCADE");
            st.execute("CREATE SCHEMA public");
        }
        return ds;
    }

    private static void createDatabaseIfMissing(String url, String user) throws Exception {
        int slash = url.lastIndexOf('/');
        int query = url.indexOf('?', slash);
        String name = query < 0 ? url.substring(slash + 1) : url.substring(slash + 1, query);
        try (Connection conn = DriverManager.getConnection(url.substring(0, slash + 1) + "postgres", user, "");
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + name.replace("'", "''") + "'")) {
            if (!rs.next()) {
                st.execute("CREATE DATABASE \"" + name.replace("\"", "") + "\"");
            }
        }
    }

    @Bean
    public SessionFactory sessionFactory(DataSource dataSource) {
        LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
        builder.scanPackages("org.hyperic.hq", "com.pelrazo.hq");
        Properties props = new Properties();
        props.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
        props.setProperty("hibernate.hbm2ddl.auto", "create-only");
        props.setProperty("hibernate.current_session_context_class",
                          "org.springframework.orm.hibernate5.SpringSessionContext");
        builder.addProperties(props);
        SessionFactory sessionFactory = builder.buildSessionFactory();
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        try {
            for (String pattern : SCRIPTS) {
                Resource[] scripts = resolver.getResources(pattern);
                Arrays.sort(scripts, Comparator.comparing(Resource::getFilename));
                for (Resource script : scripts) {
                    if (script.exists()) {
                        populator.addScript(script);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        populator.execute(dataSource);
        return sessionFactory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        return new HibernateTransactionManager(sessionFactory);
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource, SessionFactory sessionFactory) {
        return new JdbcTemplate(dataSource);
    }

    /** The bean and ZeventManager.getInstance() are one manager. */
    @Bean
    public ZeventManager zeventManager() {
        return ZeventManager.getInstance();
    }

    /** The bean and SessionManager.getInstance() share one session map. */
    @Bean
    public SessionManager sessionManager() {
        return SessionManager.getInstance();
    }

    @Bean
    public DBUtil dbUtil(DataSource dataSource, SessionFactory sessionFactory) {
        return new DBUtil(dataSource);
    }

    @Bean(name = "scheduler")
    public ThreadPoolTaskScheduler scheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("hq-scheduler-");
        return scheduler;
    }

    @Bean
    public SchedulerFactoryBean quartzScheduler(DataSource dataSource, SessionFactory sessionFactory) {
        SchedulerFactoryBean factory = new SchedulerFactoryBean();
        factory.setJobFactory(new SpringBeanJobFactory());
        Properties props = new Properties();
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        props.setProperty("org.quartz.threadPool.threadCount", "3");
        factory.setQuartzProperties(props);
        return factory;
    }
}
