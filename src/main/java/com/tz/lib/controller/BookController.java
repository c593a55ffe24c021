/*
 * Handles book lookups by barcode under /api. One endpoint passes a map of barcodes to the book
 * service, and if any books match, has the service write them to an Excel file and returns that
 * file's absolute server path as text. The other returns the barcode, shelf code and shelf name of
 * one book, or 404.
 */
package com.tz.lib.controller;

import com.tz.lib.model.Book;
import com.tz.lib.service.BookService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/api")
public class  BookController {

    /**
     * Field injection. Both endpoints delegate all lookups and file writing to this service.
     */
    @Autowired
    private BookService bookService;

    // 生成二维码并导出为 Excel
    //处理POST请求的的方法
    @PostMapping(value = "/generate-qr")
    public ResponseEntity<String> generateQRCode(@RequestBody Map<String, String> barcodes) {
        // Any exception from lookup or export becomes a 500 whose body carries the exception
        // message.
        try {
            /**
             * 根据条形码查找书籍
             */
            List<Book> books = bookService.getBooksByBarcodes(barcodes);
            // No matches still answers 200, with only a message string, so callers must inspect
            // the body text rather than the status.
            if (books.isEmpty()) {
                return ResponseEntity.status(HttpStatus.OK).body("后台未查到对应书籍名和层架名！");
            }
            //将书籍信息导出到Excel
            File excelFile = bookService.exportToExcel(books);

            //返回成功响应
            return ResponseEntity.ok("File saved at: " + excelFile.getAbsolutePath());
        } catch (Exception e) {
            //返回内部服务器错误响应
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error generating QR codes: " + e.getMessage());
        }
    }


    // 获取书籍信息
    @GetMapping("/{barcode}")
    public ResponseEntity<?> getBook(@PathVariable String barcode) {
        // 根据条形码查找书籍
        Book book = bookService.getBookByBarcode(barcode);

        // 如果找到书籍，则创建一个 HashMap 用于存储响应数据
        if (book != null) {
            // Only three fields are copied, so other Book fields are not returned. A HashMap gives
            // no fixed key order in the JSON.
            Map<String, Object> response = new HashMap<>();
            // 将书籍的条形码放入响应数据中
            response.put("barcode", book.getBarcode());
            // 将书籍的架号放入响应数据中
            response.put("shelfCode", book.getShelfCode());
            // 将书籍的架名放入响应数据中
            response.put("shelfName", book.getShelfName());
            // 返回成功响应
            return ResponseEntity.ok(response);
        } else {
            // 返回错误响应
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Collections.singletonMap("error", "未找到匹配的书籍信息"));
        }
    }
}
