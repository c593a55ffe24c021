/*
 * Spring Data JPA repository for LibraryClassification rows, adding a lookup by classification
 * letter that yields an empty Optional when none matches.
 */
package com.tz.lib.repository;

import com.tz.lib.model.LibraryClassification;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LibraryClassificationRepository extends JpaRepository<LibraryClassification, Long > {

    Optional<LibraryClassification> findByClassificationLetter(String classificationLetter);
}
