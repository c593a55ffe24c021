/*
 * Places incoming books on shelves and keeps each shelf's usedCapacity in step with the Book rows
 * that record where the books went. allocateBooks maps the first letter of each call number to a
 * classification and turns its shelf number into a shelfCode prefix. It then fills the first shelf
 * under that prefix that has a free slot. Each deletion path first gives slots back through
 * releaseShelfSlot and then removes Book rows, so the counts and the rows change together inside
 * one transaction.
 */
package com.tz.lib.service;

import com.tz.lib.model.Book;
import com.tz.lib.model.LibraryClassification;
import com.tz.lib.model.Shelf;
import com.tz.lib.repository.BookRepository;
import com.tz.lib.repository.LibraryClassificationRepository;
import com.tz.lib.repository.ShelfRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BookAllocationService {

    private final LibraryClassificationRepository libraryRepo;
    private final ShelfRepository shelfRepo;
    private final BookRepository bookRepository;

    @Autowired
    public BookAllocationService(LibraryClassificationRepository libraryRepo, ShelfRepository shelfRepo, BookRepository bookRepository) {
        this.libraryRepo = libraryRepo;
        this.shelfRepo = shelfRepo;
        this.bookRepository = bookRepository;
    }

    /**
     * Any exception, including checked ones such as InterruptedException, rolls back every shelf
     * and Book save made earlier in the call, so a batch is stored whole or not at all.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Map<String, String>> allocateBooks(List<Map<String, String>> books) throws Exception {
        List<Map<String, String>> allocationResult = new ArrayList<>();
        // One time for the whole call, so its rows are listed and deleted together.
        LocalDateTime allocationTime = LocalDateTime.now();

        // 遍历每本书，进行分类、分配层架
        for (Map<String, String> book : books) {
            // 检查是否被中断
            if (Thread.currentThread().isInterrupted()) {
                // isInterrupted leaves the thread's interrupt flag set; throwing here aborts the
                // batch and, through the rollback, undoes the books already placed.
                throw new InterruptedException("分配任务被中断");
            }

            String barcode = book.get("条形码");
            String callNumber = book.get("索书号");

            System.out.println("开始分配书籍: 条形码=" + barcode + ", 索书号=" + callNumber);

            // 确保条形码和索书号不为空
            if (barcode == null || callNumber == null || callNumber.isEmpty()) {
                // Only the call number is tested for emptiness; an empty barcode passes, and the
                // substring below needs at least one character.
                throw new IllegalArgumentException("条形码或索书号不能为空，书籍信息: " + book);
            }

            // 获取索书号首字母，并转大写
            String firstLetter = callNumber.substring(0, 1).toUpperCase();

            // 根据索书号首字母获取分类的层架前缀
            LibraryClassification classification = libraryRepo.findByClassificationLetter(firstLetter)
                    .orElseThrow(() -> new IllegalArgumentException("未找到对应书架: " + firstLetter));

            // 获取层架前缀
            String shelfCodePrefix = String.valueOf(classification.getShelfNumber());
            // The classification's shelf number, as text, becomes the shelfCode prefix. For
            // example, shelf number 1 gives prefix "1"; a code that goes on with a digit, such as
            // "10（A）—1—1", belongs to another shelf number and is dropped below.
            System.out.println("找到书架分类: " + classification.getClassificationName() + ", 前缀: " + shelfCodePrefix);

            // 获取该分类下的层架列表，并按 shelfCode 升序排序
            List<Shelf> shelves = shelfRepo.findByShelfCodeStartsWithOrderByShelfCodeAsc(shelfCodePrefix);
            // The test reads the character right after the prefix, so a code exactly equal to the
            // prefix, being no longer than it, is kept.
            shelves.removeIf(s -> s.getShelfCode().length() > shelfCodePrefix.length()
                    && Character.isDigit(s.getShelfCode().charAt(shelfCodePrefix.length())));
            System.out.println("找到层架数量: " + shelves.size());

            // 遍历层架进行分配
            boolean allocated = false;
            for (Shelf shelf : shelves) {
                System.out.println("尝试分配到层架: " + shelf.getShelfCode() + ", 剩余容量: " + (shelf.getCapacity() - shelf.getUsedCapacity()));

                // 检查层架是否还有容量
                if (shelf.getCapacity() - shelf.getUsedCapacity() < 1) {
                    continue; // 层架容量不足，继续下一个层架
                }

                // 增加已使用容量
                shelf.setUsedCapacity(shelf.getUsedCapacity() + 1);
                // Saving the shelf here keeps the count and the Book row in the same transaction,
                // and the shelf query for the next book in the batch sees this raised count.
                shelfRepo.save(shelf);

                // 创建 Book 对象并保存到数据库，包括 shelfName
                Book allocatedBook = new Book(null, barcode, shelf.getShelfCode(), shelf.getShelfName(), allocationTime);
                // The null id lets the database assign one; every Book from this call carries the
                // same allocationTime.
                bookRepository.save(allocatedBook);

                // 记录分配结果
                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("条码号", barcode);
                resultMap.put("层架号编码", shelf.getShelfCode());
                resultMap.put("层架名", shelf.getShelfName());
                allocationResult.add(resultMap);

                System.out.println("分配成功: 条形码=" + barcode + ", 层架号=" + shelf.getShelfCode());

                allocated = true;
                break; // 找到合适的层架后跳出循环
            }

            // 如果所有层架都满了，抛出异常回滚事务
            if (!allocated) {
                System.err.println("分配失败: 书架容量已满, 条形码=" + barcode);
                // Thrown when no shelf under the prefix has a free slot, including when the prefix
                // matches no shelf at all.
                throw new IllegalStateException("书架容量已满，无法分配书籍: " + barcode);
            }
        }

        System.out.println("分配完成，共分配书籍数量: " + allocationResult.size());
        return allocationResult;
    }

    public List<Book> findAllBookAllocations() {
        return bookRepository.findAll();
    }

    public List<Book> findBookAllocationsByTimestamp(LocalDateTime timestamp) {
        return bookRepository.findAllByTimestamp(timestamp);
    }

    public Book saveBookAllocation(Book book) {
        return bookRepository.save(book);
    }

    @Transactional
    public void deleteBookAllocation(Long id) {
        // The slot is released only if the row exists; the release and the delete share this
        // method's transaction.
        bookRepository.findById(id).ifPresent(this::releaseShelfSlot);
        bookRepository.deleteById(id);
    }

    public List<LocalDateTime> findAllAllocationTimes() {
        return bookRepository.findAllAllocationTimes();
    }

    @Transactional
    public void deleteBookAllocationsByTimestamp(LocalDateTime timestamp) {
        // Each removed book gives its slot back to its shelf.
        bookRepository.findAllByTimestamp(timestamp).forEach(this::releaseShelfSlot);
        // The rows are read and their slots released before the bulk delete, because that delete
        // removes the rows without loading the entities.
        bookRepository.deleteByTimestamp(timestamp);
    }

    private void releaseShelfSlot(Book book) {
        // A book whose shelf code matches no shelf leaves every count unchanged; otherwise that
        // shelf's usedCapacity drops by one.
        shelfRepo.findByShelfCode(book.getShelfCode()).ifPresent(shelf -> {
            shelf.setUsedCapacity(shelf.getUsedCapacity() - 1);
            shelfRepo.save(shelf);
        });
    }
}
