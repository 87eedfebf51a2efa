package com.nordeno.buildmanager;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.nordeno.buildmanager.config.AppConfig;

class StartTest extends AppTest {

    @Autowired
    AppConfig appConfig;

    @Test
    void contextStartsFromItsOwnSettings() {
        assertThat(appConfig.getMavenSettings()).isEqualTo("data/settings.xml");
        assertThat(appConfig.getBuilderJarPath()).endsWith("jd-create-jar-files-1.2.0.jar");
    }
}
