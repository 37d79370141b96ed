/*
 * Alert trigger for condition type 2 that compares measurement values against a threshold derived
 * from the measurement's baseline instead of a fixed number. init reads the "option" setting to
 * pick a mean, min or max strategy and, when a baseline already exists, turns the configured
 * percentage into an absolute threshold on the inherited threshold trigger. processEvent runs
 * under a private lock: a baseline change for the same measurement recomputes that threshold, and
 * other events reach the inherited comparison only while enabled is true. The static block
 * registers the class under condition type 2 in the shared trigger map.
 */
package com.pelrazo.hq.bizapp.server.trigger.conditional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.bizapp.server.trigger.conditional.ConditionalTriggerInterface;
import org.hyperic.hq.bizapp.server.trigger.conditional.MeasurementThresholdTrigger;
import org.hyperic.hq.bizapp.shared.ConditionalTriggerSchema;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.events.AbstractEvent;
import org.hyperic.hq.events.EventTypeException;
import org.hyperic.hq.events.InvalidTriggerDataException;
import org.hyperic.hq.events.server.session.AlertConditionEvaluator;
import org.hyperic.hq.events.shared.AlertConditionValue;
import org.hyperic.hq.events.shared.RegisteredTriggerValue;
import org.hyperic.hq.measurement.ext.BaselineChangeEvent;
import org.hyperic.hq.measurement.ext.MeasurementEvent;
import org.hyperic.hq.measurement.server.session.Baseline;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.shared.MeasurementManager;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.ConfigSchema;
import org.hyperic.util.config.EncodingException;
import org.hyperic.util.config.InvalidOptionException;
import org.hyperic.util.config.InvalidOptionValueException;

public class MeasurementBaselineTrigger
    extends MeasurementThresholdTrigger
{
    private Log log = LogFactory.getLog(MeasurementBaselineTrigger.class);

    /**
     * Used by init to look up the measurement's stored baseline.
     */
    private MeasurementManager measurementManager;
    /**
     * Chosen by init from the option setting; processEvent uses it to turn each baseline change
     * into a threshold.
     */
    private ValOpt             baselineOpt;
    
    /**
     * False until a threshold has been derived from a baseline; while false, non-baseline events
     * are dropped instead of being compared against the raw percentage still held as the
     * threshold.
     */
    private boolean enabled = false;
    
    /**
     * Serializes processEvent so a threshold update and a comparison never interleave.
     */
    private final Object lock = new Object();

    static {
        // Runs when the class loads and registers it under condition type 2, the same type
        // getConfigResponse requires and getConfigSchema asks for.
        ConditionalTriggerInterface.MAP_COND_TRIGGER.put(
            new Integer(2), MeasurementBaselineTrigger.class);
    }

    public MeasurementBaselineTrigger() {
        // Looks the manager up from the application context.
        this.measurementManager = Bootstrap
            .getBean(MeasurementManager.class);
    }

    public MeasurementBaselineTrigger(MeasurementManager measurementManager) {
        this.measurementManager = measurementManager;
    }

    public Class[] getInterestedEventTypes() {
        return new Class[] { MeasurementEvent.class, BaselineChangeEvent.class };
    }

    /**
     * Returns this trigger's measurement ID whatever the class argument, so both event types are
     * filtered to one metric.
     */
    public Integer[] getInterestedInstanceIDs(Class c) {
        return new Integer[] { getMeasurementID() };
    }

    public ConfigSchema getConfigSchema() {
        return ConditionalTriggerSchema.getConfigSchema(2);
    }

    public ConfigResponse getConfigResponse(AppdefEntityID id,
                                            AlertConditionValue cond)
        throws InvalidOptionException, InvalidOptionValueException {

        if (cond.getType() != 2) {
            throw new InvalidOptionValueException("Condition is for Baseline");
        }

        // Starts from the settings shared with the threshold trigger and adds the baseline option.
        ConfigResponse resp = super.getSharedConfigResponse(cond);
        resp.setValue("option", cond.getOption());

        return resp;
    }

    public void init(RegisteredTriggerValue tval, 
                     AlertConditionEvaluator alertConditionEvaluator)
        throws InvalidTriggerDataException
    {
        // Must run first: it sets the measurement ID and the configured threshold read below.
        super.init(tval, alertConditionEvaluator);
        String sbaselineVal;
        try {
            ConfigResponse triggerData =
                ConfigResponse.decode(tval.getConfig());
            sbaselineVal = triggerData.getValue("option");
        } catch (EncodingException e) {
            throw new InvalidTriggerDataException(e);
        }

        if (sbaselineVal == null) {
            throw new InvalidTriggerDataException("option" +
                                                  " = '" + sbaselineVal + "' ");
        }

        // The configured threshold is read as a percentage, fraction kept. For example, 150.5 and a
        // mean of 40 give a threshold of 60.2.
        double thresholdPercent = getThreshold();
        // Captured before setThreshold below replaces the percentage with an absolute value, so
        // later baseline changes still scale from the configured percentage.
        baselineOpt =
            getBaselineValType(sbaselineVal, getMeasurementID(),
                               thresholdPercent);
                                
        // A missing baseline value surfaces as InvalidTriggerDataException and is only logged, so
        // init still succeeds with enabled left false until a BaselineChangeEvent supplies a
        // usable value.
        try {
            Measurement meas = this.measurementManager.getMeasurement(getMeasurementID());
            Baseline baseline = (meas == null) ? null : meas.getBaseline();

            if(baseline != null) {
                // The stored baseline is wrapped in an event so init and processEvent compute the
                // threshold the same way.
                setThreshold(baselineOpt.calcThreshold(new BaselineChangeEvent(getMeasurementID(), baseline.getMean(),
                        baseline.getMinExpectedVal(),baseline.getMaxExpectedVal())));
                this.enabled = true;
            }
        } catch(InvalidTriggerDataException e) {
            log.debug("Baseline not available yet"); 
        }
    }

    public void processEvent(AbstractEvent e) throws EventTypeException {
        synchronized(lock) {
            if (e instanceof BaselineChangeEvent) {
                // Baseline changes for other measurements are ignored.
                if (!e.getInstanceId().equals(getMeasurementID())) {
                    return;
                }
                
                try {
                    setThreshold(baselineOpt.calcThreshold((BaselineChangeEvent)e));
                    enabled = true;
                } catch (InvalidTriggerDataException exc) {
                    // A baseline lacking the chosen value disables comparisons; the last threshold
                    // stays set but is not used until a complete baseline arrives.
                    enabled = false;
                    log.debug("Baseline not available yet");
                }
            }else if(enabled){
                // Any other event type reaches the inherited threshold comparison only once a
                // threshold exists.
                super.processEvent(e);
            }
        }
    }

    private abstract class ValOpt {
        /**
         * The default of 100 is replaced by the constructor; subclasses differ only in which
         * baseline value they scale.
         */
        double _threshPercent = 100;

        ValOpt(double thresholdPercent) throws InvalidTriggerDataException {
            _threshPercent = thresholdPercent;
        }
        
        abstract double calcThreshold(BaselineChangeEvent event) throws InvalidTriggerDataException;
    }

    private class BaselineValOpt extends ValOpt {
        public BaselineValOpt(double thresholdPercent) throws InvalidTriggerDataException {
            super(thresholdPercent);
        }

        double calcThreshold(BaselineChangeEvent event) throws InvalidTriggerDataException {
            if(event.getMean() == null) {
                throw new InvalidTriggerDataException("Mean value has not been set for "+getMeasurementID());
            }
            
            return event.getMean() * _threshPercent / 100.0;
        }
    }

    private class MaxValOpt extends ValOpt {
        public MaxValOpt(double thresholdPercent) throws InvalidTriggerDataException {
            super(thresholdPercent);
        }

        /**
         * For example a max expected value of 200 and a percentage of 90 give 180; a null maximum
         * throws so the caller leaves the trigger disabled.
         */
        double calcThreshold(BaselineChangeEvent event) throws InvalidTriggerDataException {
            if(event.getMaxExpectedVal() == null) {
                throw new InvalidTriggerDataException("Max expected value has not been set for "+getMeasurementID());
            }
            return event.getMaxExpectedVal() * _threshPercent / 100.0;
        }
    }

    private class MinValOpt extends ValOpt {
        public MinValOpt(double thresholdPercent) throws InvalidTriggerDataException {
            super(thresholdPercent);
        }

        /**
         * Same scaling applied to the minimum expected value, e.g. 10 at 50 percent gives 5.
         */
        double calcThreshold(BaselineChangeEvent event) throws InvalidTriggerDataException {
            if(event.getMinExpectedVal() == null) {
                throw new InvalidTriggerDataException("Min expected value has not been set for "+getMeasurementID());
            }
            return event.getMinExpectedVal() * _threshPercent / 100.0;
        }
    }

    /**
     * Matches the option exactly and case-sensitively against "mean", "min" or "max"; any other
     * string, such as "Mean", makes init fail with InvalidTriggerDataException.
     */
    protected ValOpt getBaselineValType(String sBaselineVal, Integer metricId,
                                        double thresholdPercent)
        throws InvalidTriggerDataException
    {
        ValOpt baselineVal;
        if (sBaselineVal.equals("mean")) {
            baselineVal = new BaselineValOpt(thresholdPercent);
        } else if (sBaselineVal.equals("min")) {
            baselineVal = new MinValOpt(thresholdPercent);
        } else if (sBaselineVal.equals("max")) {
            baselineVal = new MaxValOpt(thresholdPercent);
        } else {
            throw new InvalidTriggerDataException("Invalid baseline Val " +
                                                  "Option, '" + sBaselineVal + "'");
        }
        return baselineVal;
    }
}
