/*
 * Computes per-resource availability for a time window and returns one summary row per resource,
 * least available first. Either constructor fixes the group and the start and end times. getData
 * then runs as the overlord subject and asks the availability manager for each resource's downtime
 * in that window. It converts that downtime to an uptime fraction and wraps it in an AvailSummary
 * that also carries a percent string. Resources with no availability measurement are left out of
 * the result.
 */
package com.pelrazo.hq.reporting.server.session;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.measurement.MeasurementNotFoundException;
import org.hyperic.hq.measurement.shared.AvailabilityManager;

public class DataGathererAvailability
    extends DataGatherer
{
    /**
     * Fraction-digit bounds for the percent string built in AvailSummary: percent format
     * multiplies by 100, so an average of 0.987654 prints as 98.765% and 0.5 prints as 50%.
     */
    private static final int MIN_FRACTOIN = 0;
    private static final int MAX_FRACTION = 3;

    private ResourceGroup _group;
    private long          _start,
                          _end;

    public DataGathererAvailability(ResourceGroup group, long start, long end) 
        throws ReportingException
    {
        _group = group;
        _start = start;
        _end = end;
    }

    /**
     * Start and end dates are required entries and are stored as epoch milliseconds so getData can
     * subtract them.
     */
    public DataGathererAvailability(Map parameters) throws ReportingException {
        
        // group parameter may be null to indicate all resources
        _group = (ResourceGroup)getParameter(Report.PARAM_GROUP, parameters);
        
        Date startDate = (Date)getRequiredParameter(Report.PARAM_STARTDATE,
                                                    parameters);
        _start = startDate.getTime();

        Date endDate = (Date)getRequiredParameter(Report.PARAM_ENDDATE, parameters);
        _end = endDate.getTime();        
    }
    
    public Collection getData(Map parameters) throws ReportingException {

        // Perform query in OVERLORD context
        AuthzSubjectManager authzSubjectManager =
            Bootstrap.getBean(AuthzSubjectManager.class);
        AuthzSubject overlord = authzSubjectManager.getOverlordPojo();
        
        AvailabilityManager availMan = Bootstrap.getBean(AvailabilityManager.class);
                                                        
	// The type argument is null here, so resources are not narrowed by type, unlike the metric
	// gatherers.
	List resources = getResources(overlord, null, _group);
        ArrayList data = new ArrayList();

        for (Iterator i=resources.iterator(); i.hasNext(); ) {
            Resource r = (Resource)i.next();

            long downtime;
            try {
                downtime = availMan.getDowntime(r, _start, _end);
            } catch (MeasurementNotFoundException e) {
                // A resource without an availability measurement is skipped entirely rather than
                // reported with zero downtime.
                continue;
            }
            long wnd = _end - _start;
            // Uptime fraction of the window: with a one-hour window of 3,600,000 ms and 360,000 ms
            // of downtime, (3,600,000 - 360,000) / 3,600,000 gives 0.9.
            double average = (double)(wnd - downtime) / (double)wnd;

            AvailSummary s =
                new AvailSummary(r.getName(),
                                 new Integer(r.getResourceType().getAppdefType()),
                                 r.getInstanceId(),
                                 new Double(average),
                                 new Long(downtime));

            data.add(s);
        }

        // Ascending by the average, so the resources with the most downtime come first.
        Collections.sort(data, new SummaryComparator());
        return (data) ;
    }

    public class SummaryComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((AvailSummary)o1).getAverage().
                compareTo(((AvailSummary)o2).getAverage());
        }
    }
        
    /**
     * One report row; the percent string is formatted once at construction from the average, and
     * nothing changes it afterwards.
     */
    public class AvailSummary {
        private String  _name;
        private Integer _type;
        private Integer _id;
        private Double  _average;
        private Long _downtime;

        private String         _formattedaverage;
        
        public AvailSummary(String  name,
                            Integer type,
                            Integer id,
                            Double average,
                            Long downtime)
        {
            _name    = name;
            _type    = type;
            _id      = id;
            _average = average;
            _downtime = downtime;

            // The percent format uses the default locale, so the decimal separator and percent
            // sign follow the server's locale.
            NumberFormat nf = NumberFormat.getPercentInstance();
            nf.setMaximumFractionDigits(MAX_FRACTION);
            nf.setMinimumFractionDigits(MIN_FRACTOIN);
            _formattedaverage = nf.format(_average);
        }
        
        public String getName() { return _name; }
        public Integer getType() { return _type; }
        public Integer getId() { return _id; }
        public Double getAverage() { return _average;
        }
        public String getFormattedaverage() {
            return _formattedaverage;
        }

        public Long getDowntime() {
            return _downtime;
        }
    }
}
