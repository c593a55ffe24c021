/*
 * Spring Data JPA repository for Book rows; finders are derived from method names, and two JPQL
 * queries list distinct allocation timestamps newest first and delete every row with a given
 * timestamp.
 */
package com.tz.lib.repository;

import com.tz.lib.model.Book;

import java.time.LocalDateTime;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BookRepository extends JpaRepository<Book, Long> {
    // 根据条码批量查询书籍信息
    List<Book> findByBarcodeIn(List<String> barcodes);
    Book findBookByBarcode(String barcode);
    List<Book> findAllByTimestamp(LocalDateTime timestamp); // 根据 timestamp 查询所有书籍记录

    // 查询所有唯一的 timestamp 值
    @Query("SELECT DISTINCT b.timestamp FROM Book b ORDER BY b.timestamp DESC")
    List<LocalDateTime> findAllAllocationTimes();


    @Modifying
    @Transactional
    @Query("DELETE FROM Book b WHERE b.timestamp = :timestamp")
    void deleteByTimestamp(@Param("timestamp") LocalDateTime timestamp);
}
