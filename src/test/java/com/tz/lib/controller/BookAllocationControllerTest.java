/*
 * Drives the allocation endpoints through MockMvc against the full Spring context and database.
 * Each test starts from empty book, shelf and classification tables plus one classification that
 * maps letter A to shelf number 1. The upload tests build an .xlsx in memory and post it, which
 * returns a task id. They then poll the task until its status leaves 正在进行中, and check the result
 * list, the stored records and each shelf's used capacity. The last test instead creates, filters,
 * updates and deletes records directly through the JSON endpoints.
 */
package com.tz.lib.controller;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.tz.lib.model.LibraryClassification;
import com.tz.lib.model.Shelf;
import com.tz.lib.repository.BookRepository;
import com.tz.lib.repository.LibraryClassificationRepository;
import com.tz.lib.repository.ShelfRepository;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Jobs 4 and 5: allocating books from an uploaded sheet, and the allocation records.
 */
@SpringBootTest
@AutoConfigureMockMvc
class BookAllocationControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private BookRepository bookRepository;

    @Autowired
    private ShelfRepository shelfRepository;

    @Autowired
    private LibraryClassificationRepository classificationRepository;

    @BeforeEach
    void setUp() {
        // The tests share one context and database, so all three tables are emptied before each
        // test to keep earlier runs from leaking in.
        bookRepository.deleteAll();
        shelfRepository.deleteAll();
        classificationRepository.deleteAll();
        LibraryClassification classification = new LibraryClassification();
        classification.setClassificationName("马列主义");
        classification.setClassificationLetter("A");
        classification.setClassificationDescription("马克思主义");
        classification.setShelfNumber(1);
        classificationRepository.save(classification);
    }

    /**
     * Every helper shelf gets face A and the name "层架" plus its code. Shelves no book reaches are
     * later asserted to have used capacity 0.
     */
    private void shelf(String code, int capacity) {
        Shelf shelf = new Shelf(code, "层架" + code, capacity);
        shelf.setFace("A");
        shelfRepository.save(shelf);
    }

    /** Uploads an .xlsx whose rows are "barcode,callNumber" under the header 条形码, 索书号 and returns the task id. */
    private String upload(String... rows) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("条形码");
            header.createCell(1).setCellValue("索书号");
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i + 1);
                // The row string is split on commas, and only the first two parts are written.
                // Both go in as text cells, so barcodes keep their leading zeros.
                String[] cells = rows[i].split(",");
                row.createCell(0).setCellValue(cells[0]);
                row.createCell(1).setCellValue(cells[1]);
            }
            workbook.write(bytes);
        }
        // Sent as the multipart part "file" with no content type. The upload must answer 200 at
        // once, with the task id in the JSON.
        String answer = mvc.perform(multipart("/api/books/upload").file(new MockMultipartFile("file", "books.xlsx", null, bytes.toByteArray())))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JsonPath.read(answer, "$.taskId");
    }

    /**
     * Polls at most 100 times, 100 ms apart, so it waits about ten seconds. It returns the first
     * status other than 正在进行中, and a task still running after that fails the test.
     */
    private String finalStatus(String taskId) throws Exception {
        for (int i = 0; i < 100; i++) {
            // The status text is Chinese, so the body is read as UTF-8.
            String status = JsonPath.read(mvc.perform(get("/api/books/status/" + taskId)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), "$.status");
            if (!"正在进行中".equals(status)) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("任务未结束: " + taskId);
    }

    private int usedCapacity(String code) {
        return shelfRepository.findByShelfCode(code).get().getUsedCapacity();
    }

    @Test
    void uploadedBooksGoToTheFirstShelfWithRoomInCodeOrder() throws Exception {
        // Shelves are saved out of code order. The first book goes to 1（A）—1—1 even though
        // 1（A）—1—2 was saved first. That shelf then holds its one book, so the second book moves
        // on to 1（A）—1—2, while 10（A）—1—1 and 2（A）—1—1 stay unused.
        shelf("1（A）—1—2", 5);
        shelf("1（A）—1—1", 1);
        shelf("10（A）—1—1", 5); // 前缀 "1" 不取第10架
        shelf("2（A）—1—1", 5);

        String taskId = upload("0001706,A12/3", "0001477,a45"); // 小写字母也找到大写分类
        assertEquals("已完成", finalStatus(taskId));
        mvc.perform(get("/api/books/result/" + taskId))
                .andExpect(jsonPath("$[0].条码号").value("0001706"))
                .andExpect(jsonPath("$[0].层架号编码").value("1（A）—1—1"))
                .andExpect(jsonPath("$[1].条码号").value("0001477"))
                .andExpect(jsonPath("$[1].层架号编码").value("1（A）—1—2"))
                .andExpect(jsonPath("$[1].层架名").value("层架1（A）—1—2"));
        mvc.perform(get("/api/books")).andExpect(jsonPath("$[*].barcode", containsInAnyOrder("0001706", "0001477")));
        assertEquals(1, usedCapacity("1（A）—1—1"));
        assertEquals(1, usedCapacity("1（A）—1—2"));
        assertEquals(0, usedCapacity("10（A）—1—1"));
        assertEquals(0, usedCapacity("2（A）—1—1"));

        // 删除分配记录，层架容量随之释放
        mvc.perform(delete("/api/books/" + bookRepository.findBookByBarcode("0001706").getId())).andExpect(status().isOk());
        // Deleting the first book's record by id brings its shelf's used capacity back from 1 to
        // 0.
        assertEquals(0, usedCapacity("1（A）—1—1"));
        // Both books came from one batch and share one allocation time, so the list has one entry.
        // Deleting by that exact string removes the remaining record and frees 1（A）—1—2.
        String time = JsonPath.read(mvc.perform(get("/api/books/allocation_times")).andExpect(jsonPath("$", hasSize(1)))
                .andReturn().getResponse().getContentAsString(), "$[0]");
        mvc.perform(delete("/api/books/delete").param("date", time)).andExpect(status().isOk());
        assertEquals(0, usedCapacity("1（A）—1—2"));
    }

    @Test
    void aFailingBookUndoesTheWholeBatch() throws Exception {
        // One shelf with room for one book. In the first batch 0001 fits and 0002 does not. In the
        // second, Z has no classification. A failed status reads "失败: " followed by the reason.
        shelf("1（A）—1—1", 1);

        assertEquals("失败: 书架容量已满，无法分配书籍: 0002", finalStatus(upload("0001,A1", "0002,A2")));
        assertEquals("失败: 未找到对应书架: Z", finalStatus(upload("0001,A1", "0003,Z9")));
        // No records and zero used capacity show that 0001, placed before each failure, was undone
        // along with its batch.
        assertEquals(0, bookRepository.count());
        assertEquals(0, usedCapacity("1（A）—1—1"));
    }

    @Test
    void badUploadsAndUnknownTasksAreRefused() throws Exception {
        // Bytes that are no spreadsheet are refused at upload with 400 and a message, so no task
        // is started.
        mvc.perform(multipart("/api/books/upload").file(new MockMultipartFile("file", "books.xlsx", null, "不是表格".getBytes())))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(startsWith("文件解析失败")));
        // An unknown task id gives 404 for its status but 400 for its result.
        mvc.perform(get("/api/books/status/unknown")).andExpect(status().isNotFound());
        mvc.perform(get("/api/books/result/unknown")).andExpect(status().isBadRequest());
    }

    @Test
    void recordsAreListedFilteredByTimeUpdatedAndDeleted() throws Exception {
        for (String barcode : new String[] {"b1", "b2"}) {
            // Records are posted directly with no shelf or classification present. b1 and b2 share
            // a timestamp that carries milliseconds.
            mvc.perform(post("/api/books").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"barcode\":\"" + barcode + "\",\"shelfCode\":\"1（A）—1—1\",\"shelfName\":\"第1架\",\"timestamp\":\"2025-01-02T03:04:05.678\"}"))
                    .andExpect(status().isOk());
        }
        String added = mvc.perform(post("/api/books").contentType(MediaType.APPLICATION_JSON)
                .content("{\"barcode\":\"b3\",\"shelfCode\":\"2（A）—1—1\",\"shelfName\":\"第2架\",\"timestamp\":\"2025-02-01T08:00:00\"}"))
                .andReturn().getResponse().getContentAsString();
        Integer id = JsonPath.read(added, "$.id");
        mvc.perform(get("/api/books")).andExpect(jsonPath("$", hasSize(3)));

        String times = mvc.perform(get("/api/books/allocation_times"))
                .andExpect(jsonPath("$", hasSize(2)))
                .andReturn().getResponse().getContentAsString();
        // The two distinct times come back with the February one first, so the January time sits
        // at index 1. Its .678 milliseconds are gone, because the column keeps whole seconds, and
        // this string is what the filter and delete-by-date calls accept.
        String first = JsonPath.read(times, "$[1]");
        assertEquals("2025-01-02T03:04:05", first);
        mvc.perform(get("/api/books/filter").param("timestamp", first))
                .andExpect(jsonPath("$[*].barcode", containsInAnyOrder("b1", "b2")));

        // The update is checked twice, in the returned JSON and in the repository, so the change
        // must reach the database.
        mvc.perform(put("/api/books/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"barcode\":\"b3\",\"shelfCode\":\"3（A）—1—1\",\"shelfName\":\"第3架\",\"timestamp\":\"2025-02-01T08:00:00\"}"))
                .andExpect(jsonPath("$.shelfCode").value("3（A）—1—1"));
        assertEquals("3（A）—1—1", bookRepository.findBookByBarcode("b3").getShelfCode());

        // Deleting by the January time removes b1 and b2. Deleting b3 by id then leaves the table
        // empty.
        mvc.perform(delete("/api/books/delete").param("date", first)).andExpect(status().isOk());
        mvc.perform(delete("/api/books/" + id)).andExpect(status().isOk());
        assertEquals(0, bookRepository.count());
    }
}
