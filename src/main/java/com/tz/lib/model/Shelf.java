/*
 * Maps one row of the shelf_info table to a shelf slot that holds up to capacity books, with
 * usedCapacity counting the books already placed. The database assigns the id on insert, and
 * shelfCode must be non-null and unique. addBooks and hasSpace apply the same test: used plus
 * requested must not exceed capacity. addBooks changes the count only when that test passes, while
 * hasSpace only reports the result.
 */
package com.tz.lib.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "shelf_info")
public class Shelf {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "shelf_code", nullable = false, unique = true)
    private String shelfCode; //层架号编号

    @Column(name = "shelf_name") // 映射到数据库字段 shelf_name
    private String shelfName; // 层架名称

    @Column(name = "capacity", nullable = false) // 容量字段
    private int capacity; // 层架容量（最大存放书籍数量）

    @Column(name = "used_capacity", nullable = false) // 已使用容量字段
    private int usedCapacity = 0; // 当前已存放书籍数量

    @Column(name = "face", nullable = false)
    private String  face;

    // 构造函数
    public Shelf() {
    }

    public Shelf(String shelfCode, String shelfName, int capacity) {
        this.shelfCode = shelfCode;
        this.shelfName = shelfName;
        this.capacity = capacity;
    }

    // Getter 和 Setter
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getUsedCapacity() {
        return usedCapacity;
    }

    public void setUsedCapacity(int usedCapacity) {
        this.usedCapacity = usedCapacity;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    // 自增方法：更新当前层架的已使用容量
    public void addBooks(int bookCount) {
        // For capacity 10 with 8 used, adding 2 gives 10 and succeeds; adding 3 would give 11, so
        // it throws and usedCapacity stays 8.
        if (this.usedCapacity + bookCount <= this.capacity) {
            this.usedCapacity += bookCount;
        } else {
            throw new IllegalStateException("容量已满，无法分配更多书籍");
        }
    }

    // 获取当前层架是否有足够容量分配书籍
    public boolean hasSpace(int bookCount) {
        // A request that exactly fills the shelf, such as 2 more with 8 of 10 used, still returns
        // true.
        return (this.usedCapacity + bookCount) <= this.capacity;
    }
}
