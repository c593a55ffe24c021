/*
 * Starts the application with a known key and posts keys to /api/verify-key. The matching key
 * yields 200 and a wrong one 403, and both replies report the outcome in a JSON success flag.
 */
package com.tz.lib.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Job 8: the access key, set here by the setting lib.secret-key.
 */
@SpringBootTest(properties = "lib.secret-key=test-key")
@AutoConfigureMockMvc
class KeyVerificationControllerTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void theSetKeyPassesAndAWrongKeyIsRefused() throws Exception {
        // The key is sent as a JSON body under "key", which must equal the configured value
        // exactly.
        mvc.perform(post("/api/verify-key").contentType(MediaType.APPLICATION_JSON).content("{\"key\":\"test-key\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true));
        // The failure still returns a JSON body, so a caller can read success without relying on
        // the status code.
        mvc.perform(post("/api/verify-key").contentType(MediaType.APPLICATION_JSON).content("{\"key\":\"wrong\"}"))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.success").value(false));
    }
}
