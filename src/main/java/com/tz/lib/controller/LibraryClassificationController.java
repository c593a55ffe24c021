/*
 * Serves library classifications under /api/library-classification: list all, save a submitted
 * list, and delete by ID. The save endpoint checks every entry's required fields before any
 * service call, so a single bad entry causes nothing to be saved. The service handles storage, and
 * errors from save and delete are turned into 500 responses carrying the exception message.
 */
package com.tz.lib.controller;

import com.tz.lib.model.LibraryClassification;
import com.tz.lib.service.LibraryClassificationService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/api/library-classification")
public class LibraryClassificationController {

    /**
     * All reads and writes go through this service.
     */
    @Autowired
    private LibraryClassificationService service;


    //获取所有分类信息
    @GetMapping
    public List<LibraryClassification> getAllClassifications(HttpServletRequest request) {
        // 获取请求的客户端IP地址
        request.getRemoteAddr();
        return service.getAllClassifications();
    }

    @PostMapping
    public ResponseEntity<?> saveAllClassifications(@RequestBody List<LibraryClassification> classifications, HttpServletRequest request) {
        // The try also covers validation, so an exception from a getter or from saving gives 500
        // with its message.
        try {
            // 验证数据
            if (classifications == null || classifications.isEmpty()) {
                return ResponseEntity.badRequest().body("分类信息不能为空！");
            }

            // 验证每个分类信息
            for (LibraryClassification classification : classifications) {
                // The first invalid entry stops the loop with a 400 naming the missing field. The
                // three text fields reject both null and empty strings.
                if (classification.getClassificationName() == null || classification.getClassificationName().isEmpty()) {
                    return ResponseEntity.badRequest().body("分类名称不能为空！");
                }
                if (classification.getClassificationLetter() == null || classification.getClassificationLetter().isEmpty()) {
                    return ResponseEntity.badRequest().body("分类字母不能为空！");
                }
                if (classification.getClassificationDescription() == null || classification.getClassificationDescription().isEmpty()) {
                    return ResponseEntity.badRequest().body("分类描述不能为空！");
                }
                // The shelf number is checked only for null, since it is not a string.
                if (classification.getShelfNumber() == null) {
                    return ResponseEntity.badRequest().body("书架号不能为空！");
                }
            }

            // 保存数据
            List<LibraryClassification> savedClassifications = service.saveAllClassifications(classifications);

            // Returns what the service saved, not the request list.
            return ResponseEntity.ok(savedClassifications);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("保存分类信息失败：" + e.getMessage());
        }
    }



    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteClassification(@PathVariable Long id) {
        try {
            // Any exception from the service becomes a 500 with its message, whether the ID is
            // missing or another error occurs.
            service.deleteClassificationById(id);
            return ResponseEntity.ok("删除成功");
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("删除失败：" + e.getMessage());
        }
    }




}
