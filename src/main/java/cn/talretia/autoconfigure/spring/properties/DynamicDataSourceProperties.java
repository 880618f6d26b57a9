/*
 * Describes a set of named data sources under "spring.datasource.dynamic": an enable flag, the
 * name of the primary one, and a map from name to Spring's standard datasource settings extended
 * with a Hikari pool block. Map keys come from the property path, e.g.
 * spring.datasource.dynamic.datasource.slave.url lands under key "slave".
 */
package cn.talretia.autoconfigure.spring.properties;

import com.zaxxer.hikari.HikariConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "spring.datasource.dynamic")
public class DynamicDataSourceProperties {

    private boolean enabled;
    /**
     * Defaults to "master"; nothing in this class checks that the name is a key of datasource.
     */
    private String primary = "master";
    /**
     * LinkedHashMap keeps entries in the order they are inserted; an empty map means no data
     * source was configured.
     */
    private Map<Object, DataSourcePropertiesPlus> datasource = new LinkedHashMap<>();

    public boolean isEnabled() {
        return enabled;
    }

    public String getPrimary() {
        return primary;
    }

    public Map<Object, DataSourcePropertiesPlus> getDatasource() {
        return datasource;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setPrimary(final String primary) {
        this.primary = primary;
    }

    public void setDatasource(final Map<Object, DataSourcePropertiesPlus> datasource) {
        this.datasource = datasource;
    }

    /**
     * Adds a nested hikari section to each entry, e.g.
     * ...datasource.master.hikari.maximum-pool-size, bound onto the HikariConfig through its
     * setters; the preset instance keeps getHikari non-null unless setHikari is given null.
     */
    public static class DataSourcePropertiesPlus extends DataSourceProperties {
        //增加默认值，如果没有配置则使用默认的
        @NestedConfigurationProperty
        private HikariConfig hikari = new HikariConfig();

        public HikariConfig getHikari() {
            return hikari;
        }

        public void setHikari(final HikariConfig hikari) {
            this.hikari = hikari;
        }
    }
}
