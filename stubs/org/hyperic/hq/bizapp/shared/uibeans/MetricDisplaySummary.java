// Stand-in for the host's MetricDisplaySummary: one metric template's figures over a time range.
package org.hyperic.hq.bizapp.shared.uibeans;

public class MetricDisplaySummary {

    private Integer templateId;
    private String label;
    private String units;
    private String category;
    private Double minMetric;
    private Double avgMetric;
    private Double maxMetric;
    private int alertCount;
    private int oobCount;
    private long beginTimeFrame;
    private long endTimeFrame;

    public Integer getTemplateId() { return templateId; }
    public void setTemplateId(Integer templateId) { this.templateId = templateId; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getUnits() { return units; }
    public void setUnits(String units) { this.units = units; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public Double getMinMetric() { return minMetric; }
    public void setMinMetric(Double minMetric) { this.minMetric = minMetric; }
    public Double getAvgMetric() { return avgMetric; }
    public void setAvgMetric(Double avgMetric) { this.avgMetric = avgMetric; }
    public Double getMaxMetric() { return maxMetric; }
    public void setMaxMetric(Double maxMetric) { this.maxMetric = maxMetric; }
    public int getAlertCount() { return alertCount; }
    public void setAlertCount(int alertCount) { this.alertCount = alertCount; }
    public int getOobCount() { return oobCount; }
    public void setOobCount(int oobCount) { this.oobCount = oobCount; }
    public long getBeginTimeFrame() { return beginTimeFrame; }
    public void setBeginTimeFrame(long beginTimeFrame) { this.beginTimeFrame = beginTimeFrame; }
    public long getEndTimeFrame() { return endTimeFrame; }
    public void setEndTimeFrame(long endTimeFrame) { this.endTimeFrame = endTimeFrame; }
}
