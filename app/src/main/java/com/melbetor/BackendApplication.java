package com.melbetor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the back end. Sitting in com.melbetor, it scans the Flyway set-up of 001; the context
 * starter of 002 joins through its spring.factories.
 */
@SpringBootApplication
public class BackendApplication {

    public static void main(String[] args) {
        SpringApplication.run(BackendApplication.class, args);
    }
}
