/*
 * Builds one fixed, ordered list of HTTP message converters and returns it as an
 * HttpMessageConverters bean that leaves out Spring Boot's default converters. The JSON converter
 * is the only one that uses the ObjectMapper built from the injected Jackson2ObjectMapperBuilder.
 * The form converter is given the finished list as its part converters. The static helper makes a
 * plain instance and calls the bean method directly, outside any Spring context.
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.common.utils.CollectionUtilPlus;
import cn.talretia.common.utils.StringUtilPlus;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.ResourceRegionHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;

@Deprecated
public class MessageConverterAutoConfig {

    @Bean
    public HttpMessageConverters customConverters(Jackson2ObjectMapperBuilder jackson2ObjectMapperBuilder) {
        // build() makes a new ObjectMapper with the builder's settings, so each call of this
        // method gets its own mapper.
        ObjectMapper objectMapper = jackson2ObjectMapperBuilder.build();

        //自定义所有的HttpMessageConverter
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
        StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter(StringUtilPlus.UTF_8);
        // With this off, responses written by this converter do not get an Accept-Charset header
        // that lists every charset the JVM knows.
        stringHttpMessageConverter.setWriteAcceptCharset(false);
        AllEncompassingFormHttpMessageConverter allEncompassingFormHttpMessageConverter = new AllEncompassingFormHttpMessageConverter();
        // This charset encodes part headers, such as file names, when multipart data is written.
        allEncompassingFormHttpMessageConverter.setMultipartCharset(StringUtilPlus.UTF_8);

        Jaxb2RootElementHttpMessageConverter jaxb2RootElementHttpMessageConverter = new Jaxb2RootElementHttpMessageConverter();
        // text/plain is claimed here as well. This converter only handles JAXB-annotated types,
        // and it sits ahead of Jackson in the list, so such a type sent as text/plain is written
        // as XML.
        jaxb2RootElementHttpMessageConverter.setSupportedMediaTypes(
                CollectionUtilPlus.Array.asList(
                        MediaType.APPLICATION_XML,
                        MediaType.TEXT_XML,
                        new MediaType("application", "*+xml"),
                        MediaType.TEXT_PLAIN
                )
        );

        MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter = new MappingJackson2HttpMessageConverter(objectMapper);
        // Jackson also claims text/plain and text/html. A plain String body never reaches it for
        // those types, because the String converter comes earlier and is picked first.
        mappingJackson2HttpMessageConverter.setSupportedMediaTypes(
                CollectionUtilPlus.Array.asList(
                        MediaType.APPLICATION_JSON,
                        new MediaType("application", "*+json"),
                        MediaType.TEXT_PLAIN,
                        MediaType.TEXT_HTML
                )
        );

        // Order decides which converter is used, since the first one that can read or write the
        // type and media type wins. For example, a byte[] body goes to the byte-array converter
        // even when JSON is accepted.
        messageConverters.add(new ByteArrayHttpMessageConverter());
        messageConverters.add(stringHttpMessageConverter);
        messageConverters.add(new ResourceHttpMessageConverter());
        messageConverters.add(new ResourceRegionHttpMessageConverter());
        messageConverters.add(new SourceHttpMessageConverter<>());

        messageConverters.add(allEncompassingFormHttpMessageConverter);
        messageConverters.add(jaxb2RootElementHttpMessageConverter);
        messageConverters.add(mappingJackson2HttpMessageConverter);

        // This runs after every add, so the form converter receives the complete list to use when
        // handling individual parts.
        allEncompassingFormHttpMessageConverter.setPartConverters(messageConverters);

        // The false argument turns off Boot's default converters, so only the converters listed
        // above are registered.
        return new HttpMessageConverters(false, messageConverters);
    }

    /**
     * Each call builds a fresh set of converters and a fresh ObjectMapper. No Spring bean proxying
     * is involved.
     */
    public static HttpMessageConverters generateTestMapper(Jackson2ObjectMapperBuilder jackson2ObjectMapperBuilder) {
        MessageConverterAutoConfig messageConverterAutoConfig = new MessageConverterAutoConfig();
        return messageConverterAutoConfig.customConverters(jackson2ObjectMapperBuilder);
    }

}
