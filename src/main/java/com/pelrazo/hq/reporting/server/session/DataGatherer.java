package com.pelrazo.hq.reporting.server.session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.shared.DataManager;
import org.hyperic.hq.measurement.shared.MeasurementManager;
import org.hyperic.hq.product.MetricValue;

/**
 * Base of the report data gatherers: reads the fill parameters and looks up the resources,
 * measurements and metric values that the rows are built from.
 */
public abstract class DataGatherer {

    /** The parameter's value, or null when it is not given. */
    public static Object getParameter(String name, Map parameters) {
        return parameters.get(name);
    }

    public static Object getRequiredParameter(String name, Map parameters) throws ReportingException {
        Object value = parameters.get(name);
        if (value == null) {
            throw new ReportingException("Required parameter " + name + " is missing");
        }
        return value;
    }

    /**
     * The group's members, or with no group every platform, server and service the subject may
     * view; only those whose prototype is named resourceType when it is given. Sorted by name.
     */
    protected List<Resource> getResources(AuthzSubject subject, String resourceType, ResourceGroup group)
        throws ReportingException {
        ResourceManager resourceManager = Bootstrap.getBean(ResourceManager.class);
        List<Resource> candidates = new ArrayList<Resource>();
        if (group != null) {
            candidates.addAll(Bootstrap.getBean(ResourceGroupManager.class).getMembers(group));
        } else {
            Collection<ResourceType> types = new ArrayList<ResourceType>();
            for (Integer typeId : Arrays.asList(AuthzConstants.authzPlatform, AuthzConstants.authzServer,
                                                AuthzConstants.authzService)) {
                types.add(resourceManager.getResourceTypeById(typeId));
            }
            for (Integer id : resourceManager.findAllViewableResourceIds(subject, types)) {
                candidates.add(resourceManager.getResourceById(id));
            }
        }
        List<Resource> resources = new ArrayList<Resource>();
        for (Resource r : candidates) {
            if (resourceType == null
                || (r.getPrototype() != null && resourceType.equals(r.getPrototype().getName()))) {
                resources.add(r);
            }
        }
        resources.sort(Comparator.comparing(Resource::getName));
        return resources;
    }

    /** The resource's measurement whose template has the alias. */
    protected Measurement getMeasurement(AuthzSubject subject, Resource resource, String alias)
        throws ReportingException {
        Measurement m = Bootstrap.getBean(MeasurementManager.class).findMeasurement(subject, resource, alias);
        if (m == null) {
            throw new ReportingException("No measurement " + alias + " for " + resource.getName());
        }
        return m;
    }

    /** The measurement's values from start to end, newest first. */
    protected List<MetricValue> getMetrics(Measurement m, long start, long end) throws ReportingException {
        return Bootstrap.getBean(DataManager.class).getHistoricalData(m, start, end);
    }

    public abstract Collection getData(Map parameters) throws ReportingException;
}
