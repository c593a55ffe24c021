/*
 * Tests barcode lookup and QR label export over MockMvc, starting from two seeded records in an
 * emptied table. The QR test points user.home at a temporary folder holding a Desktop directory,
 * because the workbook is expected to be written there. It restores the property in finally so
 * later tests see the real value.
 */
package com.tz.lib.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.tz.lib.model.Book;
import com.tz.lib.repository.BookRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Jobs 6 and 7: a book's shelf by barcode and QR shelf labels.
 */
@SpringBootTest
@AutoConfigureMockMvc
class BookControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private BookRepository bookRepository;

    @BeforeEach
    void setUp() {
        bookRepository.deleteAll();
        // Both records share one allocation time, whole seconds only.
        LocalDateTime time = LocalDateTime.of(2024, 12, 25, 10, 39, 36);
        bookRepository.save(new Book(null, "0001706", "17（A）—2—5", "第17架第2层第5格", time));
        bookRepository.save(new Book(null, "0001477", "1（A）—1—1", "第1架第1层第1格", time));
    }

    @Test
    void aBooksShelfIsFoundByBarcode() throws Exception {
        mvc.perform(get("/api/0001706"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.shelfCode").value("17（A）—2—5"))
                .andExpect(jsonPath("$.shelfName").value("第17架第2层第5格"));
        // An unknown barcode gives 404, with the reason under error in a JSON body.
        mvc.perform(get("/api/0009999"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.error").value("未找到匹配的书籍信息"));
    }

    @Test
    void qrLabelsAreSavedOnePicturePerBook(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        // The Desktop folder is created beforehand, so the saved file is expected to land in it.
        home.resolve("Desktop").toFile().mkdir();
        System.setProperty("user.home", home.toString());
        try {
            // The body maps keys to barcodes. 0009999 has no record, so of three entries only two
            // pictures are expected in the saved workbook.
            String answer = mvc.perform(post("/api/generate-qr").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"1\":\"0001706\",\"2\":\"0001477\",\"3\":\"0009999\"}"))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            // The reply is the text "File saved at: " followed by the path, so stripping the
            // prefix gives the file.
            File file = new File(answer.substring("File saved at: ".length()));
            assertEquals(home.resolve("Desktop").toFile(), file.getParentFile());
            try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
                assertEquals(2, workbook.getAllPictures().size());
            }

            // When no barcode matches, the reply is only this message, and the test does not check
            // its status code.
            mvc.perform(post("/api/generate-qr").contentType(MediaType.APPLICATION_JSON).content("{\"1\":\"0009999\"}"))
                    .andExpect(content().string("后台未查到对应书籍名和层架名！"));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
