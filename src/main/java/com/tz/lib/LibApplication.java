/*
 * Starts the Spring Boot application, which scans this package and its subpackages for components
 * and configuration.
 */
package com.tz.lib;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class LibApplication {

    public static void main(String[] args) {
        SpringApplication.run(LibApplication.class, args);
    }

}
