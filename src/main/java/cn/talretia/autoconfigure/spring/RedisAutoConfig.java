/*
 * Defines the Redis access beans: a RedisTemplate<String,Object> that stores keys as plain strings
 * and values as JSON carrying class names, and a RedisHelper chosen by whether Redisson is on the
 * classpath. Without Redisson the helper is a RedisTemplateStrange over the object template and
 * the String-valued template. With Redisson, the nested configuration supplies a RedissonStrange,
 * which also receives the RedissonClient. This class runs before Spring Boot's
 * RedisAutoConfiguration, so the bean named redisTemplate defined here is in place first, and Boot
 * backs off its own bean of that name. The String-valued template is not defined in this file and
 * must come from the context.
 */
package cn.talretia.autoconfigure.spring;

import cn.talretia.common.feature.redis.RedisHelper;
import cn.talretia.common.feature.redis.RedisTemplateStrange;
import cn.talretia.common.feature.redis.RedissonStrange;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

@AutoConfigureBefore(RedisAutoConfiguration.class)
@Configuration
public class RedisAutoConfig {
    /**
     * The class conditions are exclusive, so exactly one RedisHelper bean is defined: this one
     * without Redisson, or the nested one with it.
     */
    @ConditionalOnMissingClass("org.redisson.api.RedissonClient")
    @Bean
    public RedisHelper redisHelper(RedisTemplate<String, Object> redisTemplate, RedisTemplate<String, String> stringRedisTemplate) {
        return  new RedisTemplateStrange(redisTemplate, stringRedisTemplate);
    }

    /**
     * 自定义的redisTemplate，key使用String序列化，value使用带类型信息的GenericJackson2JsonRedisSerializer。
     * 存放复杂类时需要有getter和setter方法
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory, Jackson2ObjectMapperBuilder jackson2ObjectMapperBuilder) {
        // Starting from Spring's shared builder applies the application's Jackson settings.
        // Because build() returns a new mapper, the default typing added below affects only this
        // template.
        ObjectMapper objectMapper = jackson2ObjectMapperBuilder.build();
        // With NON_FINAL typing written as a property, every non-final value is stored with its
        // class name, for example {"@class":"...User","name":"a"}. Final types such as String are
        // written bare. On read, the class name lets the original type be restored without a
        // target type.
        TypeResolverBuilder<?> defaultTyping = ObjectMapper.DefaultTypeResolverBuilder.construct(ObjectMapper.DefaultTyping.NON_FINAL, LaissezFaireSubTypeValidator.instance);
        defaultTyping = defaultTyping.init(JsonTypeInfo.Id.CLASS, null);
        defaultTyping = defaultTyping.inclusion(JsonTypeInfo.As.PROPERTY);
        objectMapper.setDefaultTyping(defaultTyping);

        // use string serializer for key/hashKey, GenericJackson2JsonRedisSerializer for value
        GenericJackson2JsonRedisSerializer valueSerializer = new GenericJackson2JsonRedisSerializer(objectMapper);

        //创建template
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Unset serializers are not filled with a JDK default, so all four serializers below must
        // be set explicitly.
        redisTemplate.setEnableDefaultSerializer(false);
        // 字符串类型使用string序列化
        redisTemplate.setKeySerializer(RedisSerializer.string());
        // 对象类型使用json序列化
        redisTemplate.setValueSerializer(valueSerializer);
        // hash的key也使用string序列化
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        // hash的value使用json序列化
        redisTemplate.setHashValueSerializer(valueSerializer);
        // afterPropertiesSet is not called here; Spring calls it while initializing the bean,
        // because RedisTemplate is an InitializingBean.
        return redisTemplate;
    }

    /**
     * Loaded only when Redisson is on the classpath, and it then also needs a RedissonClient bean
     * to exist.
     */
    @ConditionalOnClass(RedissonClient.class)
    @Configuration
    public static class RedissonClientConfig {
        @Bean
        public RedisHelper redisHelper(RedisTemplate<String, Object> redisTemplate, RedisTemplate<String, String> stringRedisTemplate, RedissonClient redissonClient) {
            return  new RedissonStrange(redisTemplate, stringRedisTemplate, redissonClient);
        }
    }
}
