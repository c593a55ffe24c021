/*
 * Passes listing, deletion by id and batch saving of LibraryClassification rows straight to the
 * repository, adding no checks of its own.
 */
package com.tz.lib.service;

import com.tz.lib.model.LibraryClassification;
import com.tz.lib.repository.LibraryClassificationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LibraryClassificationService {

    @Autowired
    private LibraryClassificationRepository repository;

    public List<LibraryClassification> getAllClassifications() {
        return repository.findAll();
    }

    public void deleteClassificationById(Long id) {
        repository.deleteById(id);
    }

    public List<LibraryClassification> saveAllClassifications(List<LibraryClassification> classifications) {
        // Rows with a null id are inserted and the others are merged by id; the saved entities
        // come back as a list.
        return repository.saveAll(classifications);
    }
}
