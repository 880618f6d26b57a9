/*
 * Adds LocalDateTime handling to every ObjectMapper that Boot builds, using
 * spring.jackson.date-format when it is set and Jackson's ISO defaults otherwise. The serializer
 * and deserializer are chosen once at bean creation and captured by the customizer lambda. The
 * class runs after Boot's Jackson auto-configuration, whose JacksonProperties it reads. A separate
 * static helper returns a builder with a fixed feature set and is not registered as a bean.
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.common.utils.StringUtilPlus;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import jakarta.annotation.Resource;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

@Configuration
@AutoConfigureAfter(JacksonAutoConfiguration.class)
@ConditionalOnClass({JsonSerializer.class})
public class JacksonAutoConfig {

    @Resource
    private JacksonProperties jacksonProperties;

    @Bean
    public Jackson2ObjectMapperBuilderCustomizer jackson2JavaTimeCustomizer() {
        LocalDateTimeSerializer serializer;
        LocalDateTimeDeserializer deserializer;

        String dateFormat = jacksonProperties.getDateFormat();
        // A blank or null format keeps Jackson's default instances; a pattern such as yyyy-MM-dd
        // HH:mm:ss makes both directions use it, and an invalid pattern makes ofPattern throw at
        // startup.
        if (StringUtilPlus.isBlank(dateFormat)) {
            serializer = LocalDateTimeSerializer.INSTANCE;
            deserializer = LocalDateTimeDeserializer.INSTANCE;
        } else {
            serializer = new LocalDateTimeSerializer(DateTimeFormatter.ofPattern(dateFormat));
            deserializer = new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern(dateFormat));
        }

        return jacksonObjectMapperBuilder -> {
            JavaTimeModule javaTimeModule = new JavaTimeModule();
            javaTimeModule.addSerializer(LocalDateTime.class, serializer);
            javaTimeModule.addDeserializer(LocalDateTime.class, deserializer);
            // Adds to the builder's module list rather than replacing it, so modules registered
            // elsewhere are kept.
            jacksonObjectMapperBuilder.modulesToInstall(modules -> modules.add(javaTimeModule));
        };
    }

    // Each call returns a fresh builder without the LocalDateTime customizer above.
    public static Jackson2ObjectMapperBuilder generateTestMapper() {
        Jackson2ObjectMapperBuilder builder = new Jackson2ObjectMapperBuilder();
        builder.featuresToEnable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
        builder.featuresToEnable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        builder.featuresToEnable(SerializationFeature.INDENT_OUTPUT);
        // Empty strings deserialize to null objects, and unknown JSON fields are ignored instead
        // of failing.
        builder.featuresToEnable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        builder.featuresToDisable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return builder;
    }
}
