/*
 * JPA entity for one allocation record. The database fills the id on insert. Barcode, shelf code,
 * shelf name and timestamp are plain columns with no constraints declared here.
 */
package com.tz.lib.model;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One allocation record: a book's barcode, the shelf it was put on and when.
 */
@Entity
public class Book {

    /**
     * Filled from the database's identity column on insert. It stays null on a new record, as the
     * tests pass null here before saving.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String barcode; // 条形码

    private String shelfCode; // 层架号编码

    private String shelfName; // 层架名

    // 只保存到秒：分配时间列表里的时间可原样用于按时间查询和删除
    @Column(columnDefinition = "datetime")
    private LocalDateTime timestamp; // 分配时间

    /**
     * JPA needs this no-argument constructor to build instances when it loads rows.
     */
    public Book() {
    }

    /**
     * Takes the id as well, so a caller saving a new record passes null and lets the database
     * assign it.
     */
    public Book(Long id, String barcode, String shelfCode, String shelfName, LocalDateTime timestamp) {
        this.id = id;
        this.barcode = barcode;
        this.shelfCode = shelfCode;
        this.shelfName = shelfName;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getShelfCode() {
        return shelfCode;
    }

    public void setShelfCode(String shelfCode) {
        this.shelfCode = shelfCode;
    }

    public String getShelfName() {
        return shelfName;
    }

    public void setShelfName(String shelfName) {
        this.shelfName = shelfName;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }
}
