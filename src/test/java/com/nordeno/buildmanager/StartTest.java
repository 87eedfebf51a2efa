package com.nordeno.buildmanager;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.nordeno.buildmanager.config.AppConfig;

class StartTest extends AppTest {

    @Autowired
    AppConfig appConfig;

    @Test
    void startDownloadsTheBuilderAndGoesOnWithoutTheLicenseJar() throws Exception {
        assertThat(Files.mismatch(Paths.get(appConfig.getBuilderJarPath()), STAND_IN_BUILDER)).isEqualTo(-1);
        assertThat(Paths.get(appConfig.getLicenseJarPath())).doesNotExist();
    }
}
