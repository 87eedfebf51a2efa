package com.nordeno.buildmanager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import com.nordeno.buildmanager.config.AppConfig;
import com.nordeno.buildmanager.service.AccessRequestService;
import com.nordeno.buildmanager.service.FileStorageService;

class StartTest extends AppTest {

    @Autowired
    AppConfig appConfig;
    @Autowired
    AccessRequestService accessRequestService;
    @Autowired
    FileStorageService fileStorageService;

    @Test
    void contextStartsFromItsOwnSettings() {
        assertThat(appConfig.getMavenSettings()).isEqualTo("data/settings.xml");
        assertThat(appConfig.getBuilderJarPath()).endsWith("jd-create-jar-files-1.2.0.jar");
    }

    @Test
    void newAccessRequestIsListedAsPending() {
        String id = accessRequestService.createRequest("Pending Co", "pending@example.com").getId();
        assertThat(accessRequestService.listPendingRequests()).anyMatch(r -> r.getId().equals(id));
    }

    @Test
    void uploadLeavingTheInputFolderIsRefused() {
        MockMultipartFile jar = new MockMultipartFile("files", "a.jar", null, new byte[] {1});
        MockMultipartFile escaping = new MockMultipartFile("files", "../../../a.jar", null, new byte[] {1});
        assertThatThrownBy(() -> fileStorageService.storeFile("x", "../..", jar)).isInstanceOf(IOException.class);
        assertThatThrownBy(() -> fileStorageService.storeFile("x", "system/Classes", escaping))
                .isInstanceOf(IOException.class);
    }
}
