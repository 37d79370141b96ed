package com.pelrazo.hq.dao;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hyperic.hq.dao.HibernateDAO;
import org.hyperic.hq.rt.RtRequestStat;
import org.hyperic.hq.rt.RtSvcReq;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/** The stored response-time stats of each URL (EAM_REQUEST_STAT), oldest first. */
@Repository
public class RtRequestStatDAO extends HibernateDAO<RtRequestStat> {

    @Autowired
    public RtRequestStatDAO(SessionFactory sessionFactory) {
        super(RtRequestStat.class, sessionFactory);
    }

    /**
     * Timed stats of the URL and service type that lie wholly within begin and end; error-only
     * stats (MIN -1) carry no timings and are left out.
     */
    public List<RtRequestStat> findBySvcIDDateType(RtSvcReq req, long begin, long end, int svcType) {
        return getSession().createQuery("from RtRequestStat s where s.svcReq = :req and s.beginTime >= :b"
                                        + " and s.endTime <= :e and s.svcType = :t and s.min <> -1"
                                        + " order by s.beginTime, s.id",
                                        RtRequestStat.class)
            .setParameter("req", req).setParameter("b", begin).setParameter("e", end)
            .setParameter("t", svcType).list();
    }

    public List<RtRequestStat> findBySvcID(RtSvcReq req) {
        return getSession().createQuery("from RtRequestStat where svcReq = :req order by beginTime, id",
                                        RtRequestStat.class)
            .setParameter("req", req).list();
    }

    /** Stats of every URL of the service that lie wholly within begin and end. */
    public List<RtRequestStat> findBySvcAndDate(Integer serviceId, Long begin, Long end) {
        return getSession().createQuery("from RtRequestStat where svcReq.serviceId = :svc and beginTime >= :b"
                                        + " and endTime <= :e order by beginTime, id", RtRequestStat.class)
            .setParameter("svc", serviceId).setParameter("b", begin).setParameter("e", end).list();
    }
}
