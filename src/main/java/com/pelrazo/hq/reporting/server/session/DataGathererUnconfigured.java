/*
 * Lists the resources the resource manager reports as unconfigured, as rows ordered by name. Only
 * platforms, servers and services whose ids the overlord can view are kept. The constructors
 * accept the usual gatherer arguments but keep nothing, so getData depends only on the current
 * inventory.
 */
package com.pelrazo.hq.reporting.server.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.context.Bootstrap;

public class DataGathererUnconfigured extends DataGatherer
{
    /**
     * Group and time window are ignored; the signature matches the other gatherers.
     */
    public DataGathererUnconfigured(ResourceGroup group, long start, long end) throws ReportingException
    {
       // do nothing
    }

    public DataGathererUnconfigured(Map parameters) throws ReportingException {
       // do nothing
    }
    
    public Collection<AvailSummary> getData(Map parameters) throws ReportingException {
        // setup
        AuthzSubjectManager authzSubjectManager = Bootstrap.getBean(AuthzSubjectManager.class);
        AuthzSubject overlord = authzSubjectManager.getOverlordPojo();
        ResourceManager resourceManager = Bootstrap.getBean(ResourceManager.class);

        ArrayList<AvailSummary> data = new ArrayList<AvailSummary>();
        
        // get unconfigured
        Collection<Resource> unconfigured = resourceManager.getUnconfiguredResources();
        
        // find all platforms, servers and services viewable by us
        Collection<ResourceType> resourceTypes = new ArrayList<ResourceType>(3);
        // Viewable ids are looked up for exactly these three resource types, so an unconfigured
        // resource of any other type never passes the filter below.
        resourceTypes.add(resourceManager.getResourceTypeById(AuthzConstants.authzPlatform));
        resourceTypes.add(resourceManager.getResourceTypeById(AuthzConstants.authzServer));
        resourceTypes.add(resourceManager.getResourceTypeById(AuthzConstants.authzService));
        
        // The raw result is cast to Set<Integer> so the resource id can be tested with contains.
        Set<Integer> viewable = (Set)resourceManager.findAllViewableResourceIds(overlord, resourceTypes);
        
        // find the intersection of these sets and create summaries
        for (Iterator<Resource> rItr = unconfigured.iterator(); rItr.hasNext();) {
            Resource r = rItr.next();
            // Intersection by id: an unconfigured resource is reported only when its id is in the
            // viewable set.
            if (viewable.contains(r.getId())) {
                data.add(new AvailSummary(r.getName(), new Integer(r.getResourceType().getAppdefType()), r.getInstanceId()));
            }
        }
        
        // sort
        Collections.sort(data, new SummaryComparator()); 
        return data;
    }
        
    public class SummaryComparator implements Comparator<AvailSummary> {
        public int compare(AvailSummary o1, AvailSummary o2) {
            // String comparison here is case-sensitive, so "Zeta" sorts before "alpha".
            return o1.getName().compareTo(o2.getName());
        }
    }
        
    /**
     * Row type distinct from the availability gatherer's class of the same name; it holds only
     * name, appdef type and instance id.
     */
    public class AvailSummary {
        private final String  name;
        private final Integer type;
        private final Integer id;
        
        public AvailSummary(String  name, Integer type, Integer id)
        {
            this.name    = name;
            this.type    = type;
            this.id      = id;
        }
        
        public String getName() { return name; }
        public Integer getType() { return type; }
        public Integer getId() { return id; }
    }
}
