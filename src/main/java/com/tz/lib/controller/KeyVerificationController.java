/*
 * Compares a key posted as JSON against the lib.secret-key property and answers success true with
 * 200, or success false with 403.
 */
package com.tz.lib.controller;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins =  "*")
@RestController
@RequestMapping("/api")
public class KeyVerificationController {

    /**
     * Resolved from configuration at startup. Without a default, an unresolvable property fails
     * bean creation.
     */
    @Value("${lib.secret-key}")
    private String secretKey; // 定义密钥

    @PostMapping("/verify-key")
    public ResponseEntity<?> verifyKey(@RequestBody Map<String, String> request) {
        String key = request.get("key"); // 获取密钥
        // Calling equals on the configured value means a missing key entry (null) yields 403
        // instead of an exception.
        if (secretKey.equals(key)) { // 验证密钥
            return ResponseEntity.ok(Collections.singletonMap("success", true)); // 返回结果
        }
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Collections.singletonMap("success", false)); // 返回结果
    }
}
