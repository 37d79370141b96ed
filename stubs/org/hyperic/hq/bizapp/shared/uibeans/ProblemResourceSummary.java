// Stand-in for the host's ProblemResourceSummary: a resource and how many problems its metrics had.
package org.hyperic.hq.bizapp.shared.uibeans;

import org.hyperic.hq.appdef.shared.AppdefEntityID;

public class ProblemResourceSummary {

    private final AppdefEntityID entityId;
    private final String name;
    private final int problemMetrics;
    private final int alertCount;
    private final int oobCount;

    public ProblemResourceSummary(AppdefEntityID entityId, String name, int problemMetrics, int alertCount,
                                  int oobCount) {
        this.entityId = entityId;
        this.name = name;
        this.problemMetrics = problemMetrics;
        this.alertCount = alertCount;
        this.oobCount = oobCount;
    }

    public AppdefEntityID getEntityId() { return entityId; }
    public String getName() { return name; }
    public int getProblemMetrics() { return problemMetrics; }
    public int getAlertCount() { return alertCount; }
    public int getOobCount() { return oobCount; }
    public int getTotal() { return alertCount + oobCount; }
}
