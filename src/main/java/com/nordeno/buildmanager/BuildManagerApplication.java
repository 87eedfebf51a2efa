/*
 * Boots the Spring application; component scanning from this package finds the config and
 * controller beans.
 */
package com.nordeno.buildmanager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BuildManagerApplication {

    public static void main(String[] args) {
        SpringApplication.run(BuildManagerApplication.class, args);
    }
}
