/*
 * Serves REST endpoints under /api/books for book allocation records. An upload is parsed from
 * Excel on the request thread. The rows are then handed to a fixed pool of ten worker threads,
 * which call the allocation service in batches and record progress in an in-memory map keyed by a
 * random UUID. Clients poll the status endpoint and then the result endpoint with that ID. The
 * other endpoints pass straight through to the service to list, filter by timestamp, create,
 * update and delete records. The pool is shut down when the bean is destroyed.
 */
package com.tz.lib.controller;

import com.tz.lib.model.Book;
import com.tz.lib.service.BookAllocationService;
import com.tz.lib.utils.ExcelUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The executor and task map are shared by every request to this single controller bean. At most
 * ten uploads allocate at once, and further tasks queue. Task IDs exist only in this process's
 * memory, so they are unknown after a restart.
 */
@RestController
@CrossOrigin(origins = "*")  // 允许所有域名访问
@RequestMapping("/api/books")  // 定义统一的请求路径
public class BookAllocationController {

    // 定义一个线程池，用于异步执行任务
    private final ExecutorService executor = Executors.newFixedThreadPool(10); // 线程池大小
    // 用于存储任务状态的 Map，键为任务 ID，值为任务状态
    private final ConcurrentHashMap<String, TaskInfo> taskStatus = new ConcurrentHashMap<>();

    @Autowired
    private final BookAllocationService allocationService;  // 书籍分配服务

    /**
     * Constructor injection supplies the service used both on request threads and inside pool
     * tasks.
     */
    public BookAllocationController(BookAllocationService allocationService) {
        this.allocationService = allocationService;
    }

    @PreDestroy
    public void shutdownExecutor() {
        // shutdown() stops new submissions but lets queued and running allocation tasks finish. It
        // does not wait for them.
        executor.shutdown();
    }

    /**
     * 异步接口，用于上传并处理 Excel 文件
     * @param file 上传的 Excel 文件
     * @return 返回一个包含任务 ID 的 JSON 对象
     */
    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    public ResponseEntity<?> uploadBooks(@RequestParam("file") MultipartFile file) {
        // Declared final outside the try so the lambda below can capture it. A parse failure
        // returns 400 before any task ID exists, so it leaves no entry in the map.
        final List<Map<String, String>> books;
        try {
            // 解析 Excel 文件，获取书籍列表
            books = ExcelUtils.parseExcel(file);
        } catch (Exception e) {
            // 如果文件解析失败，返回错误信息
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("文件解析失败: " + e.getMessage());
        }

        // 生成一个唯一的任务 ID
        String taskId = UUID.randomUUID().toString();
        // 将初始状态存入 taskStatus Map
        taskStatus.put(taskId, new TaskInfo("正在进行中", books.size(), 0));

        // 将任务提交到线程池，异步执行
        executor.submit(() -> {
            // Any exception from a batch replaces the entry with a fresh TaskInfo whose status
            // starts with the failure text and whose completed count is 0. This discards the
            // progress and results of earlier batches, and the result endpoint then treats the
            // task as unfinished.
            try {
                // With 1,200 rows the service is called with 500, 500 and 200 rows, and completed
                // becomes 500, 1000 and then 1200.
                final int batchSize = 500;  // 每批处理的书籍数量
                // Collects every batch's results in upload order. The batch list is reused between
                // calls.
                List<Map<String, String>> allocationResult = new ArrayList<>();
                List<Map<String, String>> batch = new ArrayList<>();

                // 分批次处理书籍列表
                for (int i = 0; i < books.size(); i++) {
                    // The flush check also fires on the last index, so a final partial batch is
                    // always sent. With zero rows the loop never runs, and the task completes with
                    // an empty result.
                    batch.add(books.get(i));
                    // 如果达到批次大小或处理到最后一本书，执行分配
                    if (batch.size() == batchSize || i == books.size() - 1) {
                        List<Map<String, String>> result = allocationService.allocateBooks(batch);
                        allocationResult.addAll(result);
                        // The batch is cleared only after its results are copied, so the same list
                        // can hold the next 500 rows.
                        batch.clear();
                        // 更新任务完成进度
                        TaskInfo info = taskStatus.get(taskId);
                        if (info != null) {
                            // Progress counts rows handed to the service so far, not batches.
                            info.setCompleted(i + 1);
                        }
                    }
                }

                // 任务完成后，更新状态为“已完成”
                TaskInfo info = taskStatus.get(taskId);
                if (info != null) {
                    // The result is written before the status because status is volatile. A poller
                    // that reads the completed status is then guaranteed to see this list.
                    // Reversing the order could expose a completed status alongside the initial
                    // empty list.
                    info.setResult(allocationResult);
                    info.setStatus("已完成");
                }
            } catch (Exception e) {
                // 任务执行失败，更新状态为“失败”
                taskStatus.put(taskId, new TaskInfo("失败: " + e.getMessage(), books.size(), 0));
                e.printStackTrace();
            }
        });

        // 返回任务 ID，前端可以使用该 ID 查询任务状态
        return ResponseEntity.ok(Collections.singletonMap("taskId", taskId));
    }

    /**
     * Returns the live TaskInfo serialized as JSON, so the response shows progress at the moment
     * it is written. An unknown ID gives 404.
     */
    @GetMapping("/status/{taskId}")
    public ResponseEntity<?> getTaskStatus(@PathVariable String taskId) {
        TaskInfo info = taskStatus.get(taskId);
        if (info == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("任务ID无效");
        }
        return ResponseEntity.ok(info);
    }

    /**
     * A result is served only when the status equals the completed text exactly, so running and
     * failed tasks both get 400. An unknown ID also gives 400 here rather than 404. An empty
     * result, as from an empty upload, gives 204.
     */
    @GetMapping("/result/{taskId}")
    public ResponseEntity<?> getTaskResult(@PathVariable String taskId) {
        // 获取指定任务ID的任务信息
        TaskInfo info = taskStatus.get(taskId);
        // 检查任务信息是否存在
        if (info == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("任务ID无效");
        }
        // 检查任务状态是否为“已完成”
        if (!"已完成".equals(info.getStatus())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("任务未完成或仍在处理中");
        }
        // 获取任务结果
        List<Map<String, String>> allocationResult = info.getResult();
        // 检查任务结果是否存在
        if (allocationResult == null || allocationResult.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NO_CONTENT).body("分配结果为空");
        }
        // 返回任务结果
        return ResponseEntity.ok(allocationResult);
    }

    /**
     * Progress record written by a pool thread and read by request threads. The result starts as
     * an empty list, so getResult is non-null before completion.
     */
    static class TaskInfo{
        private volatile String status;
        private int total;
        private int completed;
        private List<Map<String, String>> result;

        public TaskInfo(String status, int total, int completed) {
            this.status = status;
            this.total = total;
            this.completed = completed;
            this.result = new ArrayList<>();
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getCompleted() {
            return completed;
        }

        public void setCompleted(int completed) {
            this.completed = completed;
        }

        public List<Map<String, String>> getResult() {
            return result;
        }

        public void setResult(List<Map<String, String>> result) {
            this.result = result;
        }
    }

    /**
     * 获取所有书籍分配结果
     * @return 所有书籍分配结果
     */
    @GetMapping
    public ResponseEntity<List<Book>> getAllBookAllocations() {
        // 调用服务层方法，获取所有书籍分配结果
        return ResponseEntity.ok(allocationService.findAllBookAllocations());
    }

    /**
     * 根据时间戳获取书籍分配结果
     * @param timestamp 时间戳
     * @return 指定时间戳的书籍分配结果
     */
    @GetMapping("/filter")
    public ResponseEntity<List<Book>> getBookAllocationsByDate(
            @RequestParam("timestamp")
            @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss") LocalDateTime timestamp) {
        // The parameter must match yyyy-MM-dd'T'HH:mm:ss to the second, or binding fails before
        // this line runs.
        List<Book> books = allocationService.findBookAllocationsByTimestamp(timestamp);
        return ResponseEntity.ok(books);
    }

    /**
     * Saves the body as sent. The PUT handler reuses the same save after forcing the path ID onto
     * the body, so the ID decides which record is written.
     */
    @PostMapping
    public ResponseEntity<Book> createBookAllocation(@RequestBody Book book) {
        return ResponseEntity.ok(allocationService.saveBookAllocation(book));
    }

    /**
     * 删除指定 ID 的书籍分配结果
     * @param id 书籍分配结果的 ID
     * @return 删除操作的结果
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deleteBookAllocation(@PathVariable Long id) {
        // No existence check is made here. The response is 200 unless the service throws.
        allocationService.deleteBookAllocation(id);
        return ResponseEntity.ok().build();
    }

    /**
     * 删除指定时间戳下的所有书籍分配结果
     * @param date 时间戳
     * @return 删除操作的结果
     */
    @DeleteMapping("/delete")
    public ResponseEntity<Void> deleteBookAllocationsByDate(
            @RequestParam("date")
            @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss") LocalDateTime date) {
        // Unlike the other endpoints, service exceptions here are caught and become a 500 with an
        // empty body.
        try {
            allocationService.deleteBookAllocationsByTimestamp(date);
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Returns times as LocalDateTime, the same type that the filter and date-delete endpoints
     * accept.
     */
    @GetMapping("/allocation_times")
    public ResponseEntity<List<LocalDateTime>> getAllAllocationTimes() {
        List<LocalDateTime> times = allocationService.findAllAllocationTimes();
        return ResponseEntity.ok(times);
    }

    /**
     * 更新书籍分配结果
     * @param id 书籍分配结果的 ID
     * @param book 更新后的书籍分配结果
     * @return 更新后的书籍分配结果
     */
    @PutMapping("/{id}")
    public ResponseEntity<Book> updateBookAllocation(@PathVariable Long id, @RequestBody Book book) {
        // 设置书籍的 ID
        book.setId(id);
        // 调用服务层方法，更新书籍分配结果
        return ResponseEntity.ok(allocationService.saveBookAllocation(book));
    }
}
