/*
 * Sets up the servlet web layer of a service when Spring Security's web configuration is on the
 * classpath. It scans the service's web, service and component packages and registers three
 * ordered servlet filters, a global exception handler, a response advice, optional export views
 * and request-parameter converters. Settings come from the injected property holders and are read
 * when each bean method runs. The cache converter is filled by scanning the classpath for Cache
 * implementations, then handed to the formatter registry in addFormatters, so one bean serves both
 * the container and MVC binding. Filter order is fixed: request wrapping (0), tenant resolution
 * (1), parameter signature check (2).
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.autoconfigure.spring.properties.CommonProperties;
import cn.talretia.autoconfigure.spring.properties.DownloadProperties;
import cn.talretia.autoconfigure.spring.properties.ParamSignProperties;
import cn.talretia.autoconfigure.spring.properties.ScanProperties;
import cn.talretia.common.exception.resolver.GlobalExceptionHandler;
import cn.talretia.common.exception.resolver.GlobalExceptionHandlerExceptionResolver;
import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.support.filter.ParamSignValidationFilter;
import cn.talretia.common.support.filter.RequestWrapperFilter;
import cn.talretia.common.support.hibernate.tenant.TenantIdFilter;
import cn.talretia.common.support.hibernate.tenant.TenantIdResolver;
import cn.talretia.common.support.spring.converter.CacheConverter;
import cn.talretia.common.support.spring.converter.StringToLocalDateTimeConverter;
import cn.talretia.common.support.spring.mvc.ExcelExportView;
import cn.talretia.common.support.spring.mvc.PdfExportView;
import cn.talretia.common.support.spring.mvc.RestResultAdvice;
import cn.talretia.common.support.spring.mvc.WordExportView;
import cn.talretia.common.utils.StringUtilPlus;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jackson.JacksonProperties;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcProperties;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.filter.OrderedRequestContextFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.data.auditing.DateTimeProvider;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.security.config.annotation.web.WebSecurityConfigurer;
import org.springframework.util.ClassUtils;
import org.springframework.web.filter.RequestContextFilter;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The three placeholders default to empty, so only the fixed ms.*.web, service and component
 * packages are scanned unless yqfw.scan.controller, service or component are set; the class is
 * also ordered before Boot's error MVC auto-configuration.
 */
@ComponentScan(basePackages = {
        "cn.talretia.ms.*.web",
        "cn.talretia.ms.*.service",
        "cn.talretia.ms.*.component",
        "${yqfw.scan.controller:}",
        "${yqfw.scan.service:}",
        "${yqfw.scan.component:}"
})
@Configuration
@AutoConfigureBefore(ErrorMvcAutoConfiguration.class)
@ConditionalOnClass({WebSecurityConfigurer.class})
@EnableConfigurationProperties({ScanProperties.class, DownloadProperties.class, CommonProperties.class, ParamSignProperties.class})
public class ApplicationWebMvcAutoConfig implements WebMvcConfigurer {
    // Boot's Jackson settings; only the date format is read here, for the String to LocalDateTime
    // converter.
    @Resource
    private JacksonProperties jacksonProperties;
    @Resource
    private ScanProperties scanProperties;
    @Resource
    private CommonProperties commonProperties;
    // Supplies the static resource path pattern that the signature filter skips.
    @Resource
    private WebMvcProperties webMvcProperties;
    @Resource
    private ParamSignProperties paramSignProperties;

    @Bean
    public GlobalExceptionHandler globalExceptionHandler() {
        GlobalExceptionHandler globalExceptionHandler = new GlobalExceptionHandler();
        // Passes the common show-real-error setting straight through to the handler.
        globalExceptionHandler.setShowRealError(commonProperties.isShowRealError());
        return globalExceptionHandler;
    }

    @Bean
    public FilterRegistrationBean<RequestWrapperFilter> requestWrapperFilter() {
        FilterRegistrationBean<RequestWrapperFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new RequestWrapperFilter());
        // Order 0 puts this filter ahead of the tenant (1) and signature (2) filters, since lower
        // orders run first in the servlet chain.
        registration.setOrder(0);
        return registration;
    }

    // Both tenant beans exist only when yqfw.tenant-enable is present and not false; the resolver
    // declared below is the one injected here.
    @Bean
    @ConditionalOnProperty(prefix = "yqfw", name = "tenant-enable")
    public FilterRegistrationBean<TenantIdFilter> tenantIdFilter(TenantIdResolver tenantIdResolver) {
        FilterRegistrationBean<TenantIdFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new TenantIdFilter(tenantIdResolver));
        registration.setOrder(1);
        return registration;
    }

    @Bean
    @ConditionalOnProperty(prefix = "yqfw", name = "tenant-enable")
    public TenantIdResolver tenantIdResolver() {
        return new TenantIdResolver();
    }

    @Bean
    @ConditionalOnProperty(prefix = "yqfw.param-sign", name = "enabled")
    public FilterRegistrationBean<ParamSignValidationFilter> paramSignValidationFilter(DateTimeProvider dateTimeProvider, Jackson2ObjectMapperBuilder jackson2ObjectMapperBuilder) {
        String staticPathPattern = this.webMvcProperties.getStaticPathPattern();
        List<String> ignoreList = this.paramSignProperties.getIgnorePathPattern();
        List<String> allIgnore = new ArrayList<>();
        if (!"/**".equals(staticPathPattern)) {
            allIgnore.add(staticPathPattern);
        }
        // A missing ignore list counts as empty.
        if (ignoreList != null) {
            allIgnore.addAll(ignoreList);
        }
        FilterRegistrationBean<ParamSignValidationFilter> registration = new FilterRegistrationBean<>();
        // The filter gets its own ObjectMapper built from the shared builder, so it follows the
        // application's Jackson settings.
        registration.setFilter(new ParamSignValidationFilter(this.paramSignProperties.getSecretKey(), this.paramSignProperties.getTimestampRange(), allIgnore, dateTimeProvider, jackson2ObjectMapperBuilder.build()));
        registration.setOrder(2);
        return registration;
    }

    @Bean
    public RestResultAdvice restResultAdvice() {
        return new RestResultAdvice();
    }

    // Each export view is registered only when its yqfw.download flag is present and not false.
    @Bean
    @ConditionalOnProperty(prefix = "yqfw.download", name = "excel")
    public View excelExportView() {
        return new ExcelExportView();
    }

    @Bean
    @ConditionalOnProperty(prefix = "yqfw.download", name = "pdf")
    public View pdfExportView() {
        return new PdfExportView();
    }

    @Bean
    @ConditionalOnProperty(prefix = "yqfw.download", name = "word")
    public View wordExportView() {
        return new WordExportView();
    }

    @Bean
    public CacheConverter cacheConverter() {
        // Optional extra package pattern; when blank, only the default constant packages are
        // searched.
        String cachePackages = this.scanProperties.getCacheType();

        CacheConverter cacheConverter = new CacheConverter();
        // The constant packages of every service module are scanned first, whatever the properties
        // say.
        loadCacheType("cn.talretia.ms.*.common.constant", cacheConverter);
        if (StringUtilPlus.isNotBlank(cachePackages)) {
            loadCacheType(cachePackages, cacheConverter);
        }
        return cacheConverter;
    }

    // Static so the filter can be created without instantiating this configuration class and its
    // injected fields.
    @Bean
    public static RequestContextFilter requestContextFilter() {
        String strategyName = System.getProperty("spring.security.strategy");
        OrderedRequestContextFilter orderedRequestContextFilter = new OrderedRequestContextFilter();
        // Only the exact value MODE_INHERITABLETHREADLOCAL in the spring.security.strategy system
        // property lets request attributes pass to child threads; unset or any other value keeps
        // them bound to the request thread.
        orderedRequestContextFilter.setThreadContextInheritable("MODE_INHERITABLETHREADLOCAL".equals(strategyName));
        return orderedRequestContextFilter;
    }

    /**
     * 使用统一错误处理
     *
     * @param exceptionResolvers 系统默认异常处理器
     */
    @Override
    public void extendHandlerExceptionResolvers(@Nonnull List<HandlerExceptionResolver> exceptionResolvers) {
        // Wraps the default resolvers list passed in by Spring MVC and initialises the wrapper at
        // once through afterPropertiesSet.
        GlobalExceptionHandlerExceptionResolver exceptionResolver = new GlobalExceptionHandlerExceptionResolver(exceptionResolvers);
        exceptionResolver.afterPropertiesSet();
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        // Calling the @Bean method goes through the configuration proxy, so the registry gets the
        // singleton converter rather than a freshly rescanned one.
        registry.addConverter(this.cacheConverter());
        // Uses the same spring.jackson.date-format that JacksonAutoConfig applies to JSON.
        registry.addConverter(new StringToLocalDateTimeConverter(this.jacksonProperties.getDateFormat()));
    }

    private static void loadCacheType(String cachePackages, CacheConverter cacheConverter) {
        ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
        try {
            String pattern = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + ClassUtils.convertClassNameToResourcePath(cachePackages) + "/*Cache.class";
            org.springframework.core.io.Resource[] resources = resourcePatternResolver.getResources(pattern);
            // Reads class metadata from bytecode, so the name is known before the class is loaded.
            CachingMetadataReaderFactory factory = new CachingMetadataReaderFactory(resourcePatternResolver);
            for (org.springframework.core.io.Resource resource : resources) {
                MetadataReader reader = factory.getMetadataReader(resource);
                String classname = reader.getClassMetadata().getClassName();
                // Loads and initialises the class so its interfaces can be checked.
                Class<?> clazz = Class.forName(classname);

                Class<?>[] interfaceList = clazz.getInterfaces();
                for (Class<?> tempInterface : interfaceList) {
                    if (tempInterface == Cache.class) {
                        cacheConverter.addCacheClass(clazz);
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // Any I/O or class-loading failure aborts creation of the converter bean.
            throw new RuntimeException(e);
        }
    }
}
