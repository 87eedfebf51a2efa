/*
 * Checks a license code by fetching its encrypted content with Licenciador.getLicense, decrypting
 * it with a public key read from a classpath resource, parsing the JSON into Licencia and
 * comparing its expiry with the current time. Every outcome comes back in a map rather than as an
 * exception: "valid" starts false and only turns true after a successful comparison, and "message"
 * explains the result.
 */
package com.nordeno.buildmanager.service;

import com.nordeno.buildmanager.util.AsymmetricCryptography;
import com.nordeno.buildmanager.util.Licencia;
import com.nordeno.buildmanager.util.Licenciador;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

@Service
public class LicenseValidationService {

    private static final Logger logger = LoggerFactory.getLogger(LicenseValidationService.class);

    /**
     * Fetches the encrypted license, decrypts it, and returns:
     * - "valid" (Boolean): true if license is still valid
     * - "expirationDate" (String): formatted expiration date
     * - "licenseContent" (String): raw encrypted license content
     * - "message" (String): user-facing message
     */
    public Map<String, Object> validateLicense(String licenseCode) {
        Map<String, Object> result = new HashMap<>();
        // Defaulting to false means every early return and every caught exception reports the
        // license as invalid.
        result.put("valid", false);

        try {
            // Fetch encrypted license
            Licenciador lic = new Licenciador();
            String licenseContent = lic.getLicense(licenseCode);

            // null, empty and the literal "No Contents" are all treated as a missing license and
            // return before any key handling.
            if (licenseContent == null || licenseContent.isEmpty() || "No Contents".equals(licenseContent)) {
                logger.warn("License file not found on GitHub for code: {}", licenseCode);
                result.put("message", "License file not found on GitHub for code: " + licenseCode);
                return result;
            }

            // Stored before decryption, so the raw content is still in the result when decrypting
            // or parsing fails later.
            result.put("licenseContent", licenseContent);

            // Extract public key from classpath to temp file
            File tempKey = File.createTempFile("jdelicense", ".dat");
            // If an exception skips the explicit delete at the end, the file is still removed when
            // the JVM exits.
            tempKey.deleteOnExit();
            ClassPathResource resource = new ClassPathResource("jdelicense.dat");
            try (InputStream is = resource.getInputStream()) {
                Files.copy(is, tempKey.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // Decrypt the license
            AsymmetricCryptography ac = new AsymmetricCryptography();
            PublicKey publicKey = ac.getPublic(tempKey.getAbsolutePath());
            String decrypted = ac.decryptText(licenseContent, publicKey);

            // Parse JSON and get expiration date
            ObjectMapper mapper = new ObjectMapper();
            Licencia licencia = mapper.readValue(decrypted, Licencia.class);

            String expirationDate = licencia.getFechaDeVigenciaFormateada();
            result.put("expirationDate", expirationDate);

            // Check if valid
            Calendar today = Calendar.getInstance();
            // Valid only while now is strictly before the expiry; at or after that instant
            // compareTo is not negative, so the license reports as expired.
            boolean valid = today.compareTo(licencia.getFechaDeVigencia()) < 0;
            result.put("valid", valid);

            logger.info("License for '{}': expires={}, valid={}", licenseCode, expirationDate, valid);

            if (valid) {
                result.put("message", "License is valid. Expires: " + expirationDate);
            } else {
                result.put("message", "License is EXPIRED. Expired on: " + expirationDate);
            }

            tempKey.delete();

        } catch (Exception e) {
            logger.error("License validation failed for '{}': {}", licenseCode, e.getMessage());
            result.put("message", "Error validating license: " + e.getMessage());
        }

        return result;
    }
}
