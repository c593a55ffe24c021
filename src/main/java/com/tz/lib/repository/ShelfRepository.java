package com.tz.lib.repository;

import com.tz.lib.model.Shelf;

import java.util.List;
import java.util.Optional;

import javax.persistence.LockModeType;
import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Prefix queries match on the leading characters of shelfCode, so prefix "1" also matches codes
 * that start with "10" or "11".
 */
public interface ShelfRepository extends JpaRepository<Shelf, Long> {
    // 按 shelfCode 前缀查询
    List<Shelf> findByShelfCodeStartsWith(String shelfCodePrefix);

    // 按 shelfCode 前缀查询，并按 face 升序排列
    List<Shelf> findByShelfCodeStartsWithOrderByFaceAsc(String shelfCodePrefix);

    // 按 shelfCode 前缀查询，并按 face 和 shelfCode 升序排列
    List<Shelf> findByShelfCodeStartsWithOrderByFaceAscShelfCodeAsc(String shelfCodePrefix);

    // 按 shelfCode 前缀查询，并按 shelfCode 升序排列
    // Locks the rows until the allocation commits, so two allocations don't count the same slot.
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<Shelf> findByShelfCodeStartsWithOrderByShelfCodeAsc(String shelfCodePrefix);

    Optional<Shelf> findByShelfCode(String shelfCode);

    /**
     * Bulk JPQL delete by id list. It runs in the database and skips the persistence context, so
     * Shelf instances already loaded are not updated.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM Shelf s WHERE s.id IN :ids")
    void deleteAllByIdIn(@Param("ids") List<Long> ids);
}
