/*
 * Starts the server context, then checks that the host beans exist and that the base authorization
 * rows are in place.
 */
package com.pelrazo.hq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.hibernate.SessionFactory;
import org.hyperic.hq.auth.shared.SessionManager;
import org.hyperic.hq.zevents.ZeventManager;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TaskScheduler;

class StartTest {

    @Test
    void contextStartsWithHostBeansAndBaseRows() {
        ApplicationContext ctx = TestContext.start();
        assertNotNull(ctx.getBean(SessionFactory.class));
        assertNotNull(ctx.getBean("scheduler", TaskScheduler.class));
        // The bean must equal the static singleton, so code reaching it either way shares one
        // manager.
        assertEquals(ZeventManager.getInstance(), ctx.getBean(ZeventManager.class));
        assertEquals(SessionManager.getInstance(), ctx.getBean(SessionManager.class));
        JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
        // queryForObject fails unless exactly one row matches. So this asserts that a single
        // subject is mapped to role 0 and that its id is 2.
        assertEquals(Integer.valueOf(2), jdbc.queryForObject(
            "SELECT s.id FROM EAM_SUBJECT s JOIN EAM_SUBJECT_ROLE_MAP m ON m.subject_id = s.id WHERE m.role_id = 0",
            Integer.class));
        // Role 0 must hold as many operation mappings as there are operations.
        assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM EAM_OPERATION", Integer.class),
                     jdbc.queryForObject("SELECT COUNT(*) FROM EAM_ROLE_OPERATION_MAP WHERE role_id = 0", Integer.class));
    }
}
