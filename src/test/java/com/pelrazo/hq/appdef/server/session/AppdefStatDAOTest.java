/*
 * Checks the permission SQL produced by the eeAppdefStatDAO bean against PermissionFixture data.
 * Running the generated statement must return the resource for its owner or for a role holder, and
 * nothing for anyone else. Repeated calls must not leave database connections open.
 */
package com.pelrazo.hq.appdef.server.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.context.Bootstrap;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.authz.shared.PermissionFixture;

class AppdefStatDAOTest {

    @Test
    void resourceTypeSqlSelectsOwnedOrRoleGrantedResource() throws Exception {
        PermissionFixture f = PermissionFixture.create();
        AppdefStatDAO dao = (AppdefStatDAO) Bootstrap.getBean("eeAppdefStatDAO");
        // The same bean is registered for the base AppdefStatDAO type, so lookups by type get this
        // implementation.
        assertEquals(dao, Bootstrap.getBean(org.hyperic.hq.appdef.server.session.AppdefStatDAO.class));
        JdbcTemplate jdbc = Bootstrap.getBean(JdbcTemplate.class);
        String p1 = String.valueOf(f.p1Inst);
        String plat = AuthzConstants.platformResType;
        // Alice reaches P1 through role R on group G, but not for modifyPlatform, which R lacks.
        // Bob owns P1, so modifyPlatform passes for him. Dave gets nothing.
        assertEquals(List.of(f.p1), ids(jdbc, dao.getResourceTypeSQL(p1, f.alice, plat, "viewPlatform")));
        assertEquals(List.of(), ids(jdbc, dao.getResourceTypeSQL(p1, f.alice, plat, "modifyPlatform")));
        assertEquals(List.of(f.p1), ids(jdbc, dao.getResourceTypeSQL(p1, f.bob, plat, "modifyPlatform")));
        assertEquals(List.of(), ids(jdbc, dao.getResourceTypeSQL(p1, f.dave, plat, "viewPlatform")));
        // a group is granted by a role mapped to the group itself
        assertEquals(List.of(f.g), ids(jdbc, dao.getResourceTypeSQL(String.valueOf(f.group), f.alice,
            AuthzConstants.groupResourceTypeName, "viewResourceGroup")));
    }

    @Test
    void resourceTypeSqlGivesBackItsConnection() throws Exception {
        PermissionFixture f = PermissionFixture.create();
        AppdefStatDAO dao = (AppdefStatDAO) Bootstrap.getBean("eeAppdefStatDAO");
        JdbcTemplate jdbc = Bootstrap.getBean(JdbcTemplate.class);
        // PostgreSQL's pg_stat_activity has one row per backend, so this counts the open
        // connections to the test database.
        String open = "SELECT COUNT(*) FROM pg_stat_activity WHERE datname = current_database()";
        int before = jdbc.queryForObject(open, Integer.class);
        for (int i = 0; i < 5; i++) {
            dao.getResourceTypeSQL(String.valueOf(f.p1Inst), f.alice, AuthzConstants.platformResType, "viewPlatform");
        }
        // The count can lag while connections close, so it is polled for up to ten seconds until
        // it is back at or below the starting value.
        assertTrue(TestContext.await(() -> jdbc.queryForObject(open, Integer.class) <= before));
    }

    /**
     * Runs the generated SQL as it is and reads the first column as Integer ids.
     */
    private static List<Integer> ids(JdbcTemplate jdbc, String sql) {
        return jdbc.queryForList(sql, Integer.class);
    }
}
