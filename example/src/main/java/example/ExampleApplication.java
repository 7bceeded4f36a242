package example;

import hope.common.spring.cache.caffeine.EnableCaffeineCaching;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;

@SpringBootApplication
@EnableCaffeineCaching
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    ApplicationRunner printSquares(Squares squares) {
        return args -> {
            System.out.println("square(12) = " + squares.square(12) + ", computed " + squares.computed() + " time(s)");
            System.out.println("square(12) = " + squares.square(12) + ", computed " + squares.computed() + " time(s): served from the Caffeine cache");
        };
    }

    @Service
    public static class Squares {
        private final AtomicInteger computed = new AtomicInteger();

        @Cacheable("squares")
        public long square(long n) {
            computed.incrementAndGet();
            return n * n;
        }

        public int computed() {
            return computed.get();
        }
    }
}
