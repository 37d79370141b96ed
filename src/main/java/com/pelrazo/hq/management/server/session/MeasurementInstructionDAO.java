/*
 * Spring repository for MeasurementInstruction entities, built on the generic HibernateDAO with no
 * queries of its own, so all reads and writes go through the inherited operations.
 */
package com.pelrazo.hq.management.server.session;

import org.hibernate.SessionFactory;
import org.hyperic.hq.dao.HibernateDAO;
import org.hyperic.hq.management.shared.MeasurementInstruction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The measurement instructions of the management policies.
 */
@Repository
public class MeasurementInstructionDAO extends HibernateDAO<MeasurementInstruction> {

    @Autowired
    public MeasurementInstructionDAO(SessionFactory f) {
        super(MeasurementInstruction.class, f);
    }
}
