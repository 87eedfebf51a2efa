package com.nordeno.buildmanager.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * The admin area (/atinaadm and /customer/**) needs the admin's sign-in
 * (spring.security.user.*); the login page and the customers' pages under /c/** stay public.
 */
@Configuration
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.authorizeRequests()
                .antMatchers("/atinaadm/login").permitAll()
                .antMatchers("/atinaadm", "/atinaadm/**", "/customer/**").authenticated()
                .anyRequest().permitAll()
                .and()
                .formLogin().loginPage("/atinaadm/login").defaultSuccessUrl("/atinaadm", true)
                .and()
                .logout().logoutSuccessUrl("/atinaadm/login?logout");
        return http.build();
    }
}
