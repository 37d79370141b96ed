// Stand-in for the host's EdgePermCheck: a query fragment over resource edges, with its bind step.
package org.hyperic.hq.authz.shared;

import java.util.List;

import org.hibernate.query.Query;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;

public abstract class EdgePermCheck {

    private final String sql;
    private final String subjectParam;
    private final String resourceVar;
    private final String resourceParam;
    private final String distanceParam;
    private final String opsParam;

    public EdgePermCheck(String sql, String subjectParam, String resourceVar, String resourceParam,
                         String distanceParam, String opsParam) {
        this.sql = sql;
        this.subjectParam = subjectParam;
        this.resourceVar = resourceVar;
        this.resourceParam = resourceParam;
        this.distanceParam = distanceParam;
        this.opsParam = opsParam;
    }

    public abstract Query addQueryParameters(Query q, AuthzSubject subject, Resource r, int distance, List ops);

    public String getSql() { return sql; }
    public String getSubjectParam() { return subjectParam; }
    public String getResourceVar() { return resourceVar; }
    public String getResourceParam() { return resourceParam; }
    public String getDistanceParam() { return distanceParam; }
    public String getOpsParam() { return opsParam; }

    public String toString() {
        return sql;
    }
}
