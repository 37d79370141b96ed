/*
 * Periodically computes measurement baselines from aggregated data. Each scheduled run after the
 * first reloads the frequency, data-set length and minimum sample count from server configuration.
 * It then asks the baseline manager for up to max metrics due for calculation, fetches their
 * aggregates over the latest data-set window, and saves one baseline per metric. Metrics with no
 * data or too few points still get a save call with null values and are counted as placeholders.
 */
package com.pelrazo.hq.measurement.server.session;

import com.pelrazo.hq.measurement.shared.BaselineManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.common.SystemException;
import org.hyperic.hq.common.shared.ServerConfigManager;
import org.hyperic.hq.measurement.BaselineCreationException;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.shared.DataManager;
import org.hyperic.util.ConfigPropertyException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("autoBaselineService")
public class AutoBaselineServiceImpl implements AutoBaselineService {

	/**
	 * Cleared by the first scheduled run, which then returns without calculating anything.
	 */
	private boolean firstTime = true;
	private Log log = LogFactory.getLog(AutoBaselineServiceImpl.class);
	private long dataSet;
	private long frequency;
	private int minSet;
	/**
	 * Upper bound on metrics per run, passed to findMetricsForBaselineCalculation and adjustable
	 * at runtime through setMax.
	 */
	private int max = 200; // default value

	private BaselineManager baselineManager;
	private DataManager dataManager;
	private ServerConfigManager serverConfigManager;

	@Autowired
	public AutoBaselineServiceImpl(BaselineManager baselineManager,
			DataManager dataManager, ServerConfigManager serverConfigManager) {
		this.baselineManager = baselineManager;
		this.dataManager = dataManager;
		this.serverConfigManager = serverConfigManager;
	}

	@Override
	public int getMax() {
		return max;
	}

	@Override
	public void setMax(int max) {
		this.max = max;
	}

	/**
	 * Reads the values on every run, so configuration changes take effect on the next run. A
	 * missing or non-numeric property fails parsing and becomes IllegalArgumentException, which
	 * calculateBaselines wraps in SystemException.
	 */
	private void loadBaselineConfig() {
		Properties conf;
		try {
			conf = this.serverConfigManager.getConfig();
		} catch (ConfigPropertyException e) {
			throw new SystemException(e);
		}
		String baselineFrequencyString = conf
				.getProperty("CAM_BASELINE_FREQUENCY");
		String baselineDataSet = conf.getProperty("CAM_BASELINE_DATASET");
		String baselineMinSet = conf.getProperty("CAM_BASELINE_MINSET");

		this.log.debug("Found baseline defaults: frequency="
				+ baselineFrequencyString + " dataset=" + baselineDataSet
				+ " minset=" + baselineMinSet);

		try {
			this.frequency = Long.parseLong(baselineFrequencyString);
			this.dataSet = Long.parseLong(baselineDataSet);
			this.minSet = Integer.parseInt(baselineMinSet);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid baseline configuration: "
					+ e);
		}
	}

	/**
	 * The scheduler waits a fixed delay, taken from hq.baseline.interval with a default of 3600000
	 * ms, between the end of one run and the start of the next.
	 */
	@Override
	@Transactional
	@Scheduled(fixedDelayString = "${hq.baseline.interval:3600000}")
	public void calculateBaselines() {
		try {
			// The first calculation is skipped
			if (this.firstTime) {
				this.log
						.debug("Skipping baseline calculation for the first time");
				this.firstTime = false;
				return;
			}

			loadBaselineConfig();

			this.log.info("Begin automatic baseline calculation");

			List<Measurement> measurements = getMetricsToCalculate();

			if (this.log.isDebugEnabled()) {
				List<Integer> mids = new ArrayList<Integer>();
				for (Measurement m : measurements) {
					mids.add(m.getId());
				}

				this.log.debug("List of metrics to be calculated : "
						+ Arrays.toString(mids.toArray()));
			}

			this.log.info("Calculate baselines for " + measurements.size()
					+ " metrics");

			// Now determine timerange
			long end = System.currentTimeMillis();
			// Example: a data set of 604800000 ms makes the window the seven days ending at end,
			// and end is also the timestamp saved with each baseline.
			long begin = end - this.dataSet;

			Map<Integer, double[]> data = this.dataManager
					.getAggregateDataByMetric(measurements, begin, end, true);

			this.log.debug("List of metrics with data values : "
					+ Arrays.toString(data.keySet().toArray()));

			int calcCount = 0;
			int placeholderCount = 0;

			for (Measurement meas : measurements) {
				Integer mid = meas.getId();
				double[] values = data.get(mid);
				if (values == null) {
					placeholderCount++;

				} else if (values[3] < this.minSet) {
					if (this.log.isDebugEnabled()) {
						this.log
								.debug("Not enough data points ("
										+ values[3]
										+ ") for baseline calculation of metric ID: "
										+ mid);
					}

					// Nulled so the save call below receives no values, the same as for a metric
					// that is absent from data.
					values = null;
					placeholderCount++;
				
				} else {
					calcCount++;
				}

				// A creation failure for one metric is logged, and the loop continues with the
				// next metric.
				try {
					this.baselineManager.saveCalcBaseline(mid, end, values);
				} catch (BaselineCreationException e) {
					this.log.error("Error creating baseline for metric: " + mid, e);
				}
			}

			this.log.info("Finish automatic baseline calculation for "
					+ calcCount + " metrics. " + placeholderCount
					+ " metrics did not have enough data points to save baseline calculations.");

		} catch (Exception e) {
			throw new SystemException(e);
		}
	}

	private List<Measurement> getMetricsToCalculate() {
		return this.baselineManager.findMetricsForBaselineCalculation(
				this.frequency, getMax());
	}

}
