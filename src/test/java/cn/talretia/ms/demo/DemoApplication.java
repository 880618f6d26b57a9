package cn.talretia.ms.demo;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A service of the cn.talretia.ms.* layout, as the library's users write one.
 */
@SpringBootApplication
public class DemoApplication {

    /**
     * Points at Redis on localhost's default port. Each context gets its own client, and the
     * client shuts down when that context closes.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient() {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        return Redisson.create(config);
    }
}
