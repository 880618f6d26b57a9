/*
 * Gives Note entities CRUD and paging access keyed by their Long id.
 */
package cn.talretia.ms.example.repository.jpa.dao;

import cn.talretia.ms.example.repository.jpa.entity.Note;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NoteDao extends JpaRepository<Note, Long> {
}
