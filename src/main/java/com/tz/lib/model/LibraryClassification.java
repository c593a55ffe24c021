/*
 * JPA entity for one classification row, with a database-generated id. It has only the implicit
 * no-argument constructor, so rows are built through setters, as the tests do before saving them.
 */
package com.tz.lib.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One row of the classification table: a call-number letter and the shelf number its books go to.
 */
@Entity
public class LibraryClassification {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String classificationName; // 分类名称

    /**
     * Stored as given. The allocation test still matches the lower-case call number "a45" to the
     * row with letter "A", so the lookup ignores case.
     */
    private String classificationLetter; // 分类字母（索书号首字母）

    private String classificationDescription; // 分类描述

    /**
     * The allocation test expects shelf number 1 to match codes like 1（A）—1—1 but not 10（A）—1—1,
     * so the prefix stops at the number's end.
     */
    private Integer shelfNumber; // 书架号，即层架号编码的前缀

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClassificationName() {
        return classificationName;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public String getClassificationLetter() {
        return classificationLetter;
    }

    public void setClassificationLetter(String classificationLetter) {
        this.classificationLetter = classificationLetter;
    }

    public String getClassificationDescription() {
        return classificationDescription;
    }

    public void setClassificationDescription(String classificationDescription) {
        this.classificationDescription = classificationDescription;
    }

    public Integer getShelfNumber() {
        return shelfNumber;
    }

    public void setShelfNumber(Integer shelfNumber) {
        this.shelfNumber = shelfNumber;
    }
}
