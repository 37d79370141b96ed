// Stand-in for the host's RoleCalendar entity (EAM_ROLE_CALENDAR): a calendar of a role, by type.
package org.hyperic.hq.authz.server.session;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.common.server.session.Calendar;

@Entity
@Table(name = "EAM_ROLE_CALENDAR")
public class RoleCalendar {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "ROLE_ID", nullable = false)
    private Role role;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "CALENDAR_ID", nullable = false)
    private Calendar calendar;

    @Enumerated(EnumType.STRING)
    @Column(name = "CALENDAR_TYPE", nullable = false)
    private RoleCalendarType type;

    public RoleCalendar() {
    }

    public RoleCalendar(Role role, Calendar calendar, RoleCalendarType type) {
        this.role = role;
        this.calendar = calendar;
        this.type = type;
    }

    public Integer getId() { return id; }
    public Role getRole() { return role; }
    public Calendar getCalendar() { return calendar; }
    public RoleCalendarType getType() { return type; }
}
