// Stand-in for the host's CalendarManager: entries of calendars (EAM_CALENDAR_WEEK).
package org.hyperic.hq.common.shared;

import org.hibernate.SessionFactory;
import org.hyperic.hq.common.server.session.Calendar;
import org.hyperic.hq.common.server.session.WeekEntry;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CalendarManager {

    private final SessionFactory sessionFactory;

    public CalendarManager(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void removeEntries(Calendar calendar) {
        calendar.getEntries().clear();
        sessionFactory.getCurrentSession().flush();
    }

    public WeekEntry addWeekEntry(Calendar calendar, int weekDay, int startTime, int endTime) {
        WeekEntry e = new WeekEntry(calendar, weekDay, startTime, endTime);
        calendar.getEntries().add(e);
        sessionFactory.getCurrentSession().save(e);
        return e;
    }
}
