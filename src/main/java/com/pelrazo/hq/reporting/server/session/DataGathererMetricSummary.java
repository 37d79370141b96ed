/*
 * Summarises one metric, chosen by alias, per resource over a time window. For each resource that
 * has the metric and at least one value, it records the boundary values, their difference and the
 * mean. getData runs as the overlord subject, builds one DataSummary per such resource, and
 * returns them ordered by change, largest first. Each summary keeps its Measurement so the
 * metric's alias and units can be read from its template later.
 */
package com.pelrazo.hq.reporting.server.session;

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
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.product.MetricValue;

public class DataGathererMetricSummary
    extends DataGatherer
{
    private ResourceGroup _group;
    private String        _resourceType,
                          _alias;
    private long          _start,
                          _end;

    public DataGathererMetricSummary(ResourceGroup group,
                                     String        resourceType,
                                     String        alias,
                                     long          start,
                                     long          end)
    {
        // group may be null
        _group = group;

        // if specified, only resources with this type will be returned
        _resourceType = resourceType; 

        _alias = alias;
        _start = start;
        _end = end;
    }
    
    /**
     * Start, end and metric alias are required entries; group and resource type may be absent.
     */
    public DataGathererMetricSummary(Map parameters) throws ReportingException {
        Date startDate = (Date)getRequiredParameter(Report.PARAM_STARTDATE,
                                                    parameters);
        _start = startDate.getTime();

        Date endDate = (Date)getRequiredParameter(Report.PARAM_ENDDATE, parameters);
        _end = endDate.getTime();

        // group paramater may be null, meaning no group
        _group = (ResourceGroup)getParameter(Report.PARAM_GROUP, parameters);

        // resourceType parameter may be null, meaning do all resource types
        _resourceType = (String)getParameter(Report.PROP_RESTYPE, parameters);
        
        _alias = (String)getRequiredParameter(Report.PROP_METRICALIAS, parameters);
    }
    
    public Collection getData(Map parameters) throws ReportingException {
        // Perform query in OVERLORD context
        AuthzSubjectManager authzSubjectManager =
            Bootstrap.getBean(AuthzSubjectManager.class);
        AuthzSubject overlord = authzSubjectManager.getOverlordPojo();
                                                        
	List resources = getResources(overlord, _resourceType, _group);
        ArrayList data = new ArrayList();

        for (Iterator i=resources.iterator(); i.hasNext(); ) {
            Resource r = (Resource)i.next();

            // if no metric exists, skip resource
            Measurement m;
            List metrics;
            try {            
                m = getMeasurement(overlord, r, _alias);
                metrics = getMetrics(m, _start, _end);
            } catch (ReportingException e) {
                continue;
            }
            // Skipping empty lists keeps the index reads below in range and avoids dividing by a
            // zero size in the average.
            if (metrics.size() == 0) {
                continue;
            }
            
            // The code takes element 0 as the last value and the final element as the first; for
            // values [12.0, 9.0, 5.0], last is 12.0, first is 5.0 and change is 7.0.
            Double last  = ((MetricValue)metrics.get(0)).getObjectValue();
            Double first = ((MetricValue)metrics.get(metrics.size()-1)).getObjectValue();

            Double change = new Double(last.doubleValue() - first.doubleValue());

            // The mean is built by adding each value already divided by the count: for [12.0, 9.0,
            // 6.0] the terms are 4 + 3 + 2, giving 9.0.
            double average = 0;
            for (Iterator j=metrics.iterator(); j.hasNext(); ) {
                MetricValue mv =(MetricValue)j.next();
                average += mv.getValue() / metrics.size();
            }
            
            DataSummary s =
                new DataSummary(r.getName(),
                                new Integer(r.getResourceType().getAppdefType()),
                                r.getInstanceId(),
                                m,
                                first,
                                last,
                                change,
                                new Double(average));
                                
            data.add(s);
        }

        // Ascending here still yields the largest change first, because the comparator compares
        // its arguments in reverse order.
        Collections.sort(data, new SummaryComparator(true));
        return (data) ;
    }

    public class SummaryComparator implements Comparator {
        private boolean _ascending;
        public SummaryComparator(boolean ascending) {
            _ascending = ascending;
        }
        
        /**
         * For changes 7.0 (o1) and 2.0 (o2), 2.0 compared to 7.0 is negative, so the 7.0 summary
         * sorts ahead; passing false would invert that.
         */
        public int compare(Object o1, Object o2) {
            int asc =
                ((DataSummary)o2).getChange().compareTo(((DataSummary)o1).getChange());
            return _ascending ? asc : asc * -1;
        }
    }
    
    /**
     * One summary row per resource; first, last, change and average are fixed at construction.
     */
    public class DataSummary {
        private String  _name;
        private Integer _type;
        private Integer _id;
        private Measurement _m;
        private Double  _first,
                        _last,
                        _change,
                        _average;
        
        public DataSummary(String  name,
                           Integer type,
                           Integer id,
                           Measurement m,
                           Double  first,
                           Double  last,
                           Double  change,
                           Double  average)
        {
            _name    = name;
            _type    = type;
            _id      = id;
            _m = m;
            _first = first;
            _last = last;
            _change = change;
            _average = average;
        }
        
        public String getName() { return _name; }
        public Integer getType() { return _type; }
        public Integer getId() { return _id; }
        /**
         * Alias and units are read from the measurement's template on every call rather than
         * stored.
         */
        public String getAlias() { return _m.getTemplate().getAlias(); }
        public String getUnits() { return _m.getTemplate().getUnits(); }
        public Double getFirst() { return _first; }
        public Double getLast() { return _last; }
        public Double getChange() { return _change; }
        public Double getAverage() { return _average; }
    }
}
