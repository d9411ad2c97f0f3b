package com.branovia.core.executables.repositories;

import com.branovia.core.executables.entities.Executable;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for executables
 *
 */
public interface ExecutableRepository extends JpaRepository<Executable, Long> {

}
