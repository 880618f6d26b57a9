/*
 * Replaces the single DataSource with a routing one when spring.datasource.dynamic.enabled is
 * exactly true. Each named entry under the dynamic properties becomes a routing target under its
 * configured key, and the primary key is handed to DynamicRoutingDataSource. The class is ordered
 * before Boot's DataSource auto-configuration, so this bean is defined first and Boot's own
 * DataSource, which is conditional on none existing, backs off.
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.autoconfigure.spring.properties.DynamicDataSourceProperties;
import cn.talretia.common.support.spring.aop.dds.DynamicDataSourceWrapper;
import cn.talretia.common.support.spring.data.DynamicRoutingDataSource;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.Resource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({DynamicDataSourceProperties.class})
@AutoConfigureBefore(DataSourceAutoConfiguration.class)
@ConditionalOnProperty(prefix = "spring.datasource.dynamic", name = "enabled", havingValue = "true")
public class DynamicDataSourceAutoConfig {
    private static final Logger log = LoggerFactory.getLogger(DynamicDataSourceAutoConfig.class);

    @Resource
    private DynamicDataSourceProperties properties;

    @Bean
    @ConditionalOnMissingBean
    public DataSource dataSource() {
        Map<Object, DynamicDataSourceProperties.DataSourcePropertiesPlus> datasource = this.properties.getDatasource();
        Map<Object, Object> dataSourceMap = new HashMap<>();
        for (Map.Entry<Object, DynamicDataSourceProperties.DataSourcePropertiesPlus> item : datasource.entrySet()) {
            DynamicDataSourceProperties.DataSourcePropertiesPlus dataSourceProperty = item.getValue();
            DataSource dataSource = null;
            // Only entries with Hikari settings get a pool built; the key is put into the map
            // either way.
            if (dataSourceProperty.getHikari() != null) {
                // Builds the pool from this entry's own settings, with the type fixed to Hikari.
                dataSource = dataSourceProperty.initializeDataSourceBuilder().type(HikariDataSource.class).build();
            }
            //ToDo Extension for more type
            dataSourceMap.put(item.getKey(), dataSource);
        }

        // The primary key goes to the router separately from the target map.
        DynamicRoutingDataSource dynamicRoutingDataSource = new DynamicRoutingDataSource(this.properties.getPrimary());
        dynamicRoutingDataSource.setTargetDataSources(dataSourceMap);
        return dynamicRoutingDataSource;
    }

    @Bean
    public DynamicDataSourceWrapper dynamicDataSourceWrapper() {
        return new DynamicDataSourceWrapper();
    }


}
