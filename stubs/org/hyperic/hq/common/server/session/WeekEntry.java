// Stand-in for the host's weekly calendar entry (EAM_CALENDAR_WEEK): a weekday (0 = Sunday) and a
// span of minutes of that day.
package org.hyperic.hq.common.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_CALENDAR_WEEK")
public class WeekEntry {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "CALENDAR_ID", nullable = false)
    private Calendar calendar;

    @Column(name = "WEEKDAY", nullable = false)
    private int weekDay;

    @Column(name = "START_TIME", nullable = false)
    private int startTime;

    @Column(name = "END_TIME", nullable = false)
    private int endTime;

    public WeekEntry() {
    }

    public WeekEntry(Calendar calendar, int weekDay, int startTime, int endTime) {
        this.calendar = calendar;
        this.weekDay = weekDay;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Integer getId() { return id; }
    public Calendar getCalendar() { return calendar; }
    public int getWeekDay() { return weekDay; }
    public int getStartTime() { return startTime; }
    public int getEndTime() { return endTime; }
}
