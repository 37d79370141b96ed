// Stand-in for the host's Baseline entity (EAM_MEASUREMENT_BL): a measurement's expected range.
package org.hyperic.hq.measurement.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_MEASUREMENT_BL")
public class Baseline {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @OneToOne
    @JoinColumn(name = "MEASUREMENT_ID", nullable = false, unique = true)
    private Measurement measurement;

    @Column(name = "COMPUTE_TIME", nullable = false)
    private long computeTime;

    @Column(name = "USER_ENTERED", nullable = false)
    private boolean userEntered;

    @Column(name = "MEAN")
    private Double mean;

    @Column(name = "MIN_EXPECTED_VAL")
    private Double minExpectedVal;

    @Column(name = "MAX_EXPECTED_VAL")
    private Double maxExpectedVal;

    public Baseline() {
    }

    public Baseline(Measurement measurement, long computeTime, boolean userEntered, Double mean,
                    Double min, Double max) {
        this.measurement = measurement;
        update(computeTime, userEntered, mean, min, max);
    }

    public void update(long computeTime, boolean userEntered, Double mean, Double min, Double max) {
        this.computeTime = computeTime;
        this.userEntered = userEntered;
        this.mean = mean;
        this.minExpectedVal = min;
        this.maxExpectedVal = max;
    }

    public Integer getId() { return id; }
    public Measurement getMeasurement() { return measurement; }
    public long getComputeTime() { return computeTime; }
    public void setComputeTime(long computeTime) { this.computeTime = computeTime; }
    public boolean isUserEntered() { return userEntered; }
    public void setUserEntered(boolean userEntered) { this.userEntered = userEntered; }
    public Double getMean() { return mean; }
    public Double getMinExpectedVal() { return minExpectedVal; }
    public Double getMaxExpectedVal() { return maxExpectedVal; }
}
