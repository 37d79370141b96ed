// Stand-in for the host's AppdefEntityValue: reads a platform, server, service, application or group and
// the servers and services that belong to it, in the caller's transaction.
package org.hyperic.hq.appdef.shared;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.server.session.Application;
import org.hyperic.hq.appdef.server.session.Platform;
import org.hyperic.hq.appdef.server.session.Server;
import org.hyperic.hq.appdef.server.session.Service;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;

public class AppdefEntityValue {

    private static final Class<?>[] POJOS = { null, Platform.class, Server.class, Service.class, Application.class,
                                               ResourceGroup.class };

    private final AppdefEntityID id;

    /** The entity as the subject sees it. */
    public AppdefEntityValue(AppdefEntityID id, AuthzSubject subject) {
        // The subject is ignored, so the lookups here skip the permission checks that Hyperic's
        // AppdefEntityValue makes with it.
        this.id = id;
    }

    public AppdefEntityID getID() { return id; }

    private static Session session() {
        return Bootstrap.getBean(SessionFactory.class).getCurrentSession();
    }

    public Object getResourcePOJO() throws AppdefEntityNotFoundException {
        Object pojo = id.getType() > 0 && id.getType() < POJOS.length ? session().get(POJOS[id.getType()], id.getId())
            : null;
        if (pojo == null) {
            throw new AppdefEntityNotFoundException("No entity " + id);
        }
        return pojo;
    }

    public String getName() throws AppdefEntityNotFoundException {
        Object pojo = getResourcePOJO();
        if (pojo instanceof Platform) {
            return ((Platform) pojo).getName();
        } else if (pojo instanceof Server) {
            return ((Server) pojo).getName();
        } else if (pojo instanceof Service) {
            return ((Service) pojo).getName();
        } else if (pojo instanceof Application) {
            return ((Application) pojo).getName();
        }
        return ((ResourceGroup) pojo).getName();
    }

    /** The name of the entity's type, as the plugins name it. */
    public String getTypeName() throws AppdefEntityNotFoundException {
        return getAppdefResourceType().getName();
    }

    /** The server or service type; for a group, the type its members are of. */
    public AppdefResourceTypeValue getAppdefResourceType() throws AppdefEntityNotFoundException {
        Object pojo = getResourcePOJO();
        if (pojo instanceof Server) {
            Server s = (Server) pojo;
            return new AppdefResourceTypeValue(id.getType(), s.getServerType().getId(), s.getServerType().getName());
        } else if (pojo instanceof Service) {
            return ((Service) pojo).getServiceValue().getAppdefResourceTypeValue();
        } else if (pojo instanceof ResourceGroup) {
            List<AppdefEntityID> members = groupEntries((ResourceGroup) pojo);
            int type = members.isEmpty() ? 0 : members.get(0).getType();
            return new AppdefResourceTypeValue(type, null, null);
        }
        // A platform or application gets a type with no id, named after the Java class (for
        // example "Platform"), whereas Hyperic gives the entity's own platform or application
        // type.
        return new AppdefResourceTypeValue(id.getType(), null, pojo.getClass().getSimpleName());
    }

    public AppdefResourceValue getResourceValue() throws AppdefEntityNotFoundException {
        Object pojo = getResourcePOJO();
        if (pojo instanceof Service) {
            return ((Service) pojo).getServiceValue();
        } else if (pojo instanceof ResourceGroup) {
            ResourceGroup g = (ResourceGroup) pojo;
            return new AppdefGroupValue(id, g.getName(), getAppdefResourceType(), groupEntries(g));
        }
        // Platforms, servers and applications throw here instead of returning their value objects
        // as Hyperic does.
        throw new AppdefEntityNotFoundException("No resource value for " + id);
    }

    public List<Server> getAssociatedServers(PageControl pc) throws AppdefEntityNotFoundException {
        return getAssociatedServers(null, pc);
    }

    /** The servers of a platform, or those the services of an application run on, of that type if given. */
    public List<Server> getAssociatedServers(Integer serverTypeId, PageControl pc) throws AppdefEntityNotFoundException {
        Object pojo = getResourcePOJO();
        List<Server> servers = new ArrayList<>();
        if (pojo instanceof Platform) {
            servers.addAll(session().createQuery("from Server where platform = :p", Server.class)
                .setParameter("p", pojo).list());
        } else {
            for (Service s : services(pojo)) {
                if (!servers.contains(s.getServer())) {
                    servers.add(s.getServer());
                }
            }
        }
        servers.removeIf(s -> serverTypeId != null && !serverTypeId.equals(s.getServerType().getId()));
        servers.sort(Comparator.comparing(Server::getName));
        return page(servers, pc);
    }

    @SuppressWarnings("rawtypes")
    public List getAssociatedServices(PageControl pc) throws AppdefEntityNotFoundException {
        return getAssociatedServices(null, pc);
    }

    /** ServiceValues of the services on a platform or server, in an application or group, or the service itself. */
    @SuppressWarnings("rawtypes")
    public List getAssociatedServices(Integer serviceTypeId, PageControl pc) throws AppdefEntityNotFoundException {
        List<Service> services = services(getResourcePOJO());
        services.removeIf(s -> serviceTypeId != null && !serviceTypeId.equals(s.getServiceType().getId()));
        services.sort(Comparator.comparing(Service::getName));
        List<ServiceValue> values = new ArrayList<>();
        for (Service s : page(services, pc)) {
            values.add(s.getServiceValue());
        }
        return new PageList<ServiceValue>(values, services.size());
    }

    public AppdefEntityID[] getFlattenedServiceIds() throws AppdefEntityNotFoundException {
        List<Service> services = services(getResourcePOJO());
        AppdefEntityID[] ids = new AppdefEntityID[services.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = services.get(i).getEntityId();
        }
        return ids;
    }

    private List<Service> services(Object pojo) {
        Session s = session();
        if (pojo instanceof Service) {
            return new ArrayList<>(List.of((Service) pojo));
        } else if (pojo instanceof Server) {
            return s.createQuery("from Service where server = :p order by id", Service.class).setParameter("p", pojo).list();
        } else if (pojo instanceof Platform) {
            return s.createQuery("from Service where server.platform = :p order by id", Service.class)
                .setParameter("p", pojo).list();
        } else if (pojo instanceof Application) {
            return new ArrayList<>(((Application) pojo).getServices());
        }
        return s.createQuery("select s from Service s, GroupMember m where m.group = :g and m.resource = s.resource"
                             + " order by s.id", Service.class).setParameter("g", pojo).list();
    }

    private static List<AppdefEntityID> groupEntries(ResourceGroup g) {
        List<AppdefEntityID> ids = new ArrayList<>();
        for (Resource r : session().createQuery("select m.resource from GroupMember m where m.group = :g"
                                                + " order by m.resource.id", Resource.class).setParameter("g", g).list()) {
            ids.add(AppdefUtil.newAppdefEntityId(r));
        }
        return ids;
    }

    private static <T> List<T> page(List<T> all, PageControl pc) {
        if (pc == null || pc.getPagesize() < 0) {
            return all;
        }
        int from = Math.min(all.size(), pc.getPagenum() * pc.getPagesize());
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pc.getPagesize())));
    }
}
