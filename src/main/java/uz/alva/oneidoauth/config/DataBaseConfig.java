/*
 * Builds the application's JDBC DataSource as a Hikari connection pool from Spring Boot's bound
 * spring.datasource properties, registers Hibernate as the JPA vendor adapter, and turns on
 * annotation-driven transactions.
 */
package uz.alva.oneidoauth.config;

import com.zaxxer.hikari.HikariDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class DataBaseConfig {
    private static final Logger logger = LogManager.getLogger("ServiceLogger");
    private final DataSourceProperties dataSourceProperties;

    @Autowired
    public DataBaseConfig(DataSourceProperties dataSourceProperties) {
        this.dataSourceProperties = dataSourceProperties;
    }

    @Bean
    public JpaVendorAdapter jpaVendorAdapter() {
        return new HibernateJpaVendorAdapter();
    }

    @Bean
    public HikariDataSource dataSource() {
        // initializeDataSourceBuilder copies url, username, password and driver class from the
        // bound properties; type() forces a Hikari pool whatever other pool is on the classpath.
        return dataSourceProperties
                .initializeDataSourceBuilder()
                .type(HikariDataSource.class)
                .build();
    }
}
