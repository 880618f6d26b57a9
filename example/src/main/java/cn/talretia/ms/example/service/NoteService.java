/*
 * Creates notes with snowflake ids, logs each created note asynchronously through an event
 * listener, and reports which database the default and the "slave" data source point at.
 */
package cn.talretia.ms.example.service;

import cn.talretia.common.support.hibernate.persistence.id.SnowflakeIdWorker;
import cn.talretia.common.support.spring.aop.dds.DynamicDataSource;
import cn.talretia.common.support.spring.aop.event.EmitEvent;
import cn.talretia.ms.example.repository.jpa.dao.NoteDao;
import cn.talretia.ms.example.repository.jpa.entity.Note;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class NoteService {
    private static final Logger log = LoggerFactory.getLogger(NoteService.class);

    @Resource
    private NoteDao noteDao;
    @Resource
    private SnowflakeIdWorker snowflakeIdWorker;
    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * 保存后发布Note事件
     */
    @EmitEvent
    public Note create(String text) {
        Note note = new Note();
        // The id is set before save because Note declares no generator.
        note.setId(this.snowflakeIdWorker.nextId());
        note.setText(text);
        return this.noteDao.save(note);
    }

    @Async
    @EventListener
    public void onCreated(Note note) {
        log.info("Note {} '{}' created by {} in tenant {}", note.getId(), note.getText(), note.getCreatedBy(), note.getTenantId());
    }

    public String database() {
        // Asks the connection which schema it uses, so the two methods show where each call was
        // routed.
        return this.jdbcTemplate.queryForObject("select database()", String.class);
    }

    @DynamicDataSource("slave")
    public String slaveDatabase() {
        return this.database();
    }
}
