/*
 * Manages shelves under /api/shelves. It lists shelves, creates one, creates or updates one by
 * path ID, deletes one or many, and bulk-imports a list, with ShelfService doing the storage.
 * Single creates and updates require a non-null code and name. Bulk import passes the list through
 * unchecked.
 */
package com.tz.lib.controller;

import com.tz.lib.model.Shelf;
import com.tz.lib.service.ShelfService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*", allowedHeaders = "*")
@RestController
@RequestMapping("/api/shelves")
public class ShelfController {

    /**
     * All persistence goes through this service.
     */
    @Autowired
    private ShelfService shelfService;

    /**
     * 获取所有层架信息
     */
    @GetMapping
    public ResponseEntity<List<Shelf>> getAllShelves() {
        return ResponseEntity.ok(shelfService.findAll());
    }

    /**
     * 新增层架信息
     */
    @PostMapping
    public ResponseEntity<?> createShelf(@RequestBody Shelf shelf) {
        // Only null is rejected here, so empty strings pass.
        if (shelf.getShelfCode() == null || shelf.getShelfName() == null) {
            return ResponseEntity.badRequest().body("层架号编码和层架名不能为空！");
        }
        // A new Shelf is built from the body's fields, so any ID in the body is ignored and this
        // path always inserts.
        Shelf newShelf = new Shelf(shelf.getShelfCode(), shelf.getShelfName(), shelf.getCapacity());
        newShelf.setFace(shelf.getFace());
        Shelf savedShelf = shelfService.save(newShelf);
        return ResponseEntity.status(HttpStatus.CREATED).body(savedShelf);
    }

    /**
     * 保存层架信息
     */
    @PostMapping("/{id}")
    public ResponseEntity<?> createOrUpdateShelf(@PathVariable Long id, @RequestBody Shelf shelf) {
        if (shelf.getShelfCode() == null || shelf.getShelfName() == null) {
            return ResponseEntity.badRequest().body("层架号编码和层架名不能为空！");
        }
        // For an existing shelf, only code, name and capacity are copied and saved. Face is set
        // only when a new shelf is created below.
        Shelf existingShelf = shelfService.findById(id)
                .map(sh -> {
                    sh.setShelfCode(shelf.getShelfCode());
                    sh.setShelfName(shelf.getShelfName());
                    sh.setCapacity(shelf.getCapacity());
                    return shelfService.save(sh);
                })
                .orElseGet(() -> {
                    // ID 0 means "create", so a POST to /api/shelves/0 inserts a new shelf. A
                    // missing nonzero ID such as 7 throws, and since nothing here catches it,
                    // Spring's default error handling produces the response.
                    if (id != 0) throw new RuntimeException("Shelf not found");
                    Shelf newShelf = new Shelf(shelf.getShelfCode(), shelf.getShelfName(), shelf.getCapacity());
                    newShelf.setFace(shelf.getFace());
                    return shelfService.save(newShelf);
                });
        // Create and update both answer 200 with the saved shelf, unlike the 201 from the plain
        // create endpoint.
        return ResponseEntity.ok(existingShelf);
    }

    /**
     * 删除层架信息
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteShelf(@PathVariable Long id) {
        // The existence check makes an unknown ID return 404 before delete is called.
        if (!shelfService.existsById(id)) {
            return ResponseEntity.notFound().build();
        }
        shelfService.delete(id);
        return ResponseEntity.ok().build();
    }

    @DeleteMapping("/batch-delete")
    public ResponseEntity<Void> deleteShelves(@RequestBody List<Long> ids) {
        try {
            // A null or empty ID list gets 400 with no body. Service errors get 500.
            if (ids == null || ids.isEmpty()) {
                return ResponseEntity.badRequest().build();
            }
            shelfService.deleteAllByIds(ids);
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    @PostMapping("/import")
    public ResponseEntity<?> importShelves(@RequestBody List<Shelf> shelves) {
        try {
            if (shelves == null || shelves.isEmpty()) {
                return ResponseEntity.badRequest().body("导入数据不能为空！");
            }
            // Shelves are saved exactly as sent, without the code and name checks used by the
            // single create, so IDs in the body pass through to the service.
            List<Shelf> savedShelves = shelfService.saveAll(shelves);
            return ResponseEntity.ok(savedShelves);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("导入层架信息失败：" + e.getMessage());
        }
    }


}
