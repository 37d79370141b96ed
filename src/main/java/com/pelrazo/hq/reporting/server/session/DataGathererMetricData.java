/*
 * Gathers the raw values of one metric, chosen by alias, for each matching resource over a time
 * window, and returns them as a flat list of DataPoint rows. getData collects each resource's
 * values into its own list and drops resources that have no such metric or no values. It orders
 * the lists by the value of their first point, largest first, and keeps only the first
 * _maxResources lists before flattening them. Queries run as the overlord subject, and the map
 * constructor leaves the resource limit at its default.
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

public class DataGathererMetricData
    extends DataGatherer
{
    private ResourceGroup _group;
    private String        _resourceType,
                          _alias;
    private long          _start,
                          _end;
    /**
     * Defaults to no limit; only the explicit constructor changes it, and a zero or negative value
     * makes getData return an empty list.
     */
    private int           _maxResources = Integer.MAX_VALUE;

    public DataGathererMetricData(ResourceGroup group,
                                  String        resourceType,
                                  String        alias,
                                  long          start,
                                  long          end,
                                  int           maxResources)
    {
        // group may be null
        _group = group;

        // if specified, only resources with this type will be returned
        _resourceType = resourceType; 

        _alias = alias;
        _start = start;
        _end = end;
        _maxResources = maxResources;
    }

    public DataGathererMetricData(Map parameters) throws ReportingException {
        Date startDate = (Date)getRequiredParameter(Report.PARAM_STARTDATE,
                                                    parameters);
        _start = startDate.getTime();

        Date endDate = (Date)getRequiredParameter(Report.PARAM_ENDDATE, parameters);
        _end = endDate.getTime();

        // group paramater may be null, meaning do all resources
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

            Measurement m;
            List metrics;
            try {            
                // if no metric exists, skip resource
                m = getMeasurement(overlord, r, _alias);
                metrics = getMetrics(m, _start, _end);
            } catch (ReportingException e) {
                continue;
            }
            // Empty lists must be dropped here because DataPointComparator reads element 0 of
            // every list and would fail on an empty one.
            if (metrics.size() == 0) {
                continue;
            }

            // Points are kept per resource so that sorting moves each resource's series as one
            // unit.
            List resourceMetrics = new ArrayList();
            for (int j=0; j<metrics.size(); j++) {
                MetricValue mv =
                    (MetricValue)metrics.get(j);
            
                DataPoint d =
                    new DataPoint(r.getName(),
                                  new Integer(r.getResourceType().getAppdefType()),
                                  r.getInstanceId(),
                                  new Long(mv.getTimestamp()),
                                  mv.getObjectValue());
                resourceMetrics.add(d);
            }
            
            data.add(resourceMetrics);
        }

        // Passing false reverses the comparator, so the resource whose first point has the highest
        // value sorts first.
        Collections.sort(data, new DataPointComparator(false));

        // only include up to maxResources number of resources
        ArrayList ret = new ArrayList();
        // Stops at whichever comes first, the resource count or the limit: with five resources and
        // a limit of 3, the three highest-ranked resource lists are concatenated in rank order.
        for (int i=0; i<data.size() && i<_maxResources; i++) {
            // The cast holds because every element was created as an ArrayList above.
            ArrayList l = (ArrayList)data.get(i);
            ret.addAll(l);
        }
        return ret;
    }

    /**
     * One metric sample tagged with the resource's name, appdef type and instance id.
     */
    public class DataPoint {
        private String  _name;
        private Long    _timestamp;
        private Integer _type;
        private Integer _id;
        private Double  _value;
        
        public DataPoint(String  name,
                         Integer type,
                         Integer id,
                         Long    timestamp,
                         Double  value)
        {
            _name    = name;
            _type    = type;
            _id      = id;
            _timestamp = timestamp;
            _value = value;
        }
        
        public String getName() { return _name; }
        public Integer getType() { return _type; }
        public Integer getId() { return _id; }
        public Long getTimestamp() { return _timestamp; }
        public Double getValue() { return _value; }
    }

    public class DataPointComparator implements Comparator {
        private boolean _ascending;
        public DataPointComparator(boolean ascending) {
            _ascending = ascending;
        }
        
        /**
         * Compares two per-resource lists by the value of their first DataPoint. With values 4.0
         * and 7.0 the natural result is negative, and descending order negates it, so the 7.0 list
         * sorts first.
         */
        public int compare(Object o1, Object o2) {
            int asc =
                ((DataPoint)((List)o1).get(0)).getValue().
                compareTo(((DataPoint)((List)o2).get(0)).getValue());
            return _ascending ? asc : asc * -1;
        }
    }
}
