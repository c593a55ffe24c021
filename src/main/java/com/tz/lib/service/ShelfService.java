/*
 * Handles shelf storage for callers, mostly through direct repository calls. saveOrUpdate merges
 * an incoming shelf into a stored one by id, and deleteAllByIds refuses a null or empty list
 * before deleting anything.
 */
package com.tz.lib.service;

import com.tz.lib.model.Shelf;
import com.tz.lib.repository.ShelfRepository;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShelfService {

    @Autowired
    private ShelfRepository shelfRepository;

    // 查询所有层架信息
    public List<Shelf> findAll() {
        return shelfRepository.findAll();
    }

    // 添加层架信息
    @Transactional
    public Shelf save(Shelf shelf) {
        return shelfRepository.save(shelf);
    }

    // 根据 ID 检查是否存在
    public boolean existsById(Long id) {
        return shelfRepository.existsById(id);
    }

    // 根据 ID 删除层架信息
    public void delete(Long id) {
        shelfRepository.deleteById(id);
    }

    // 根据 ID 查询层架信息
    public Optional<Shelf> findById(Long id) {
        return shelfRepository.findById(id);
    }

    // 更新或保存层架信息
    public Shelf saveOrUpdate(Shelf shelf) {
        // For an existing id, only shelfCode and shelfName are copied, while capacity,
        // usedCapacity and face keep their stored values. A null or unknown id falls through to a
        // plain save of the given object.
        if (shelf.getId() != null) {
            Optional<Shelf> existingShelf = shelfRepository.findById(shelf.getId());
            if (existingShelf.isPresent()) {
                // 更新现有层架信息
                Shelf updatedShelf = existingShelf.get();
                updatedShelf.setShelfCode(shelf.getShelfCode());
                updatedShelf.setShelfName(shelf.getShelfName());
                return shelfRepository.save(updatedShelf);
            }
        }
        // 新增层架信息
        return shelfRepository.save(shelf);
    }

    public List<Shelf> saveAll(List<Shelf> shelves) {
        return shelfRepository.saveAll(shelves);
    }

    // 根据 ID 列表删除层架信息
    @Transactional
    public void deleteAllByIds(List<Long> ids) {

        // A null or empty list throws IllegalArgumentException before any delete runs.
        if (ids != null && !ids.isEmpty()) {
            shelfRepository.deleteAllById(ids);
        } else {
            throw new IllegalArgumentException("ID 列表不能为空");
        }
    }

}
