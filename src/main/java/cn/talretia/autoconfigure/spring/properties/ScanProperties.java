/*
 * Collects six string settings under "yqfw.scan", each bound by relaxed name, e.g.
 * yqfw.scan.cache-type for cacheType. None has a default, so every getter returns null until its
 * key is set. The values are stored as text only and not interpreted in this class.
 */
package cn.talretia.autoconfigure.spring.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "yqfw.scan")
public class ScanProperties {
    private String controller;
    private String service;
    private String entity;
    private String dao;
    private String cacheType;
    private String component;

    public String getController() {
        return controller;
    }

    public String getService() {
        return service;
    }

    public String getEntity() {
        return entity;
    }

    public String getDao() {
        return dao;
    }

    public String getCacheType() {
        return cacheType;
    }

    public String getComponent() {
        return component;
    }

    /**
     * Setters must stay public for the binder to write each value.
     */
    public void setController(final String controller) {
        this.controller = controller;
    }

    public void setService(final String service) {
        this.service = service;
    }

    public void setEntity(final String entity) {
        this.entity = entity;
    }

    public void setDao(final String dao) {
        this.dao = dao;
    }

    public void setCacheType(final String cacheType) {
        this.cacheType = cacheType;
    }

    public void setComponent(final String component) {
        this.component = component;
    }
}
