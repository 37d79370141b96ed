// Stand-in for the host's ProblemMetricSummary: one measurement's problems over a time range.
package org.hyperic.hq.bizapp.shared.uibeans;

import org.hyperic.hq.appdef.shared.AppdefEntityID;

public class ProblemMetricSummary {

    private final AppdefEntityID entityId;
    private final Integer measurementId;
    private final Integer templateId;
    private final String name;
    private final int alertCount;
    private final int overCount;
    private final int underCount;

    public ProblemMetricSummary(AppdefEntityID entityId, Integer measurementId, Integer templateId, String name,
                                int alertCount, int overCount, int underCount) {
        this.entityId = entityId;
        this.measurementId = measurementId;
        this.templateId = templateId;
        this.name = name;
        this.alertCount = alertCount;
        this.overCount = overCount;
        this.underCount = underCount;
    }

    public AppdefEntityID getEntityId() { return entityId; }
    public Integer getMeasurementId() { return measurementId; }
    public Integer getTemplateId() { return templateId; }
    public String getName() { return name; }
    public int getAlertCount() { return alertCount; }
    public int getOverCount() { return overCount; }
    public int getUnderCount() { return underCount; }
    public int getOobCount() { return overCount + underCount; }
}
