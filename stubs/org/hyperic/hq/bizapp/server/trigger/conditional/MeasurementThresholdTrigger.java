// Stand-in for the host's MeasurementThresholdTrigger: fires when a measurement value passes a threshold.
package org.hyperic.hq.bizapp.server.trigger.conditional;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.bizapp.shared.ConditionalTriggerSchema;
import org.hyperic.hq.events.AbstractEvent;
import org.hyperic.hq.events.EventTypeException;
import org.hyperic.hq.events.InvalidTriggerDataException;
import org.hyperic.hq.events.server.session.AlertConditionEvaluator;
import org.hyperic.hq.events.shared.AlertConditionValue;
import org.hyperic.hq.events.shared.RegisteredTriggerValue;
import org.hyperic.hq.measurement.ext.MeasurementEvent;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.ConfigSchema;
import org.hyperic.util.config.EncodingException;
import org.hyperic.util.config.InvalidOptionException;
import org.hyperic.util.config.InvalidOptionValueException;

public class MeasurementThresholdTrigger implements ConditionalTriggerInterface {

    public static final String CFG_ID = "id";
    public static final String CFG_COMPARATOR = "comparator";
    public static final String CFG_THRESHOLD = "threshold";

    static {
        MAP_COND_TRIGGER.put(1, MeasurementThresholdTrigger.class);
    }

    private Integer id;
    private Integer measurementID;
    private String comparator;
    private double threshold;
    private AlertConditionEvaluator evaluator;

    public Class[] getInterestedEventTypes() {
        return new Class[] { MeasurementEvent.class };
    }

    public Integer[] getInterestedInstanceIDs(Class c) {
        return new Integer[] { measurementID };
    }

    public ConfigSchema getConfigSchema() {
        return ConditionalTriggerSchema.getConfigSchema(1);
    }

    public ConfigResponse getConfigResponse(AppdefEntityID id, AlertConditionValue cond)
        throws InvalidOptionException, InvalidOptionValueException {
        if (cond.getType() != 1) {
            throw new InvalidOptionValueException("Condition is for Threshold");
        }
        return getSharedConfigResponse(cond);
    }

    protected ConfigResponse getSharedConfigResponse(AlertConditionValue cond) {
        ConfigResponse resp = new ConfigResponse();
        resp.setValue(CFG_ID, String.valueOf(cond.getMeasurementId()));
        resp.setValue(CFG_COMPARATOR, cond.getComparator());
        resp.setValue(CFG_THRESHOLD, String.valueOf(cond.getThreshold()));
        return resp;
    }

    public void init(RegisteredTriggerValue tval, AlertConditionEvaluator alertConditionEvaluator)
        throws InvalidTriggerDataException {
        try {
            ConfigResponse conf = ConfigResponse.decode(tval.getConfig());
            measurementID = Integer.valueOf(conf.getValue(CFG_ID));
            threshold = Double.parseDouble(conf.getValue(CFG_THRESHOLD));
            comparator = conf.getValue(CFG_COMPARATOR);
        } catch (EncodingException | RuntimeException e) {
            throw new InvalidTriggerDataException(e);
        }
        if (!">".equals(comparator) && !"<".equals(comparator) && !"=".equals(comparator)
            && !"!=".equals(comparator)) {
            throw new InvalidTriggerDataException("Invalid comparator '" + comparator + "'");
        }
        id = tval.getId();
        evaluator = alertConditionEvaluator;
    }

    public Integer getId() { return id; }
    public Integer getMeasurementID() { return measurementID; }
    public double getThreshold() { return threshold; }
    public void setThreshold(double threshold) { this.threshold = threshold; }

    public void processEvent(AbstractEvent e) throws EventTypeException {
        if (!(e instanceof MeasurementEvent)) {
            throw new EventTypeException("Invalid event type " + e.getClass().getName());
        }
        double value = ((MeasurementEvent) e).getValue().getValue();
        boolean fired = ">".equals(comparator) ? value > threshold : "<".equals(comparator) ? value < threshold
            : "=".equals(comparator) ? value == threshold : value != threshold;
        if (fired) {
            evaluator.triggerFired(id, e);
        }
    }
}
