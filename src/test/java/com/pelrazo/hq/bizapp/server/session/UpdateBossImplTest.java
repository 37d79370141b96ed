/*
 * Checks the properties that UpdateBossImpl builds for an update request after two platforms have
 * been created. With no licence info available, the result holds only four base entries. The
 * platform count is read before the platforms are created, so the check holds however many
 * platforms already exist.
 */
package com.pelrazo.hq.bizapp.server.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.license.LicenseManager;

import org.hyperic.hq.appdef.shared.IpValue;
import org.hyperic.hq.appdef.shared.PlatformManager;
import org.hyperic.hq.appdef.shared.PlatformValue;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.bizapp.server.session.UpdateStatus;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class UpdateBossImplTest {

    @Test
    void requestInfoHoldsBaseInfoAndTheRefusedLicenceInfo() {
        ApplicationContext ctx = TestContext.start();
        PlatformManager pm = ctx.getBean(PlatformManager.class);
        // Counted first, so the expected value is this number plus the two platforms created
        // below.
        int before = TestContext.inTransaction(pm::getPlatformCount);
        for (String ip : new String[] { "10.8.0.1", "127.0.0.1" }) {
            PlatformValue v = new PlatformValue();
            v.setName("upd-" + ip);
            v.addIpValue(new IpValue(ip, null, "aa:00:00:00:00:81"));
            TestContext.inTransaction(() -> pm.createPlatform(
                ctx.getBean(AuthzSubjectManager.class).getOverlordPojo(), v, null));
        }
        Properties props = ctx.getBean(UpdateBossImpl.class).getRequestInfo(new UpdateStatus());
        assertTrue(ctx.getBean(LicenseManager.class).getLicenseInfo().isEmpty());
        // Licence info is empty here, so nothing is added beyond guid, upMode, platforms and db.
        assertEquals(4, props.size());
        assertEquals("", props.getProperty("guid"));
        assertEquals("0", props.getProperty("upMode"));
        assertEquals(String.valueOf(before + 2), props.getProperty("platforms"));
        assertTrue(props.getProperty("db").startsWith("PostgreSQL"));
    }
}
