/*
 * Contract for a periodic baseline calculation with an adjustable metric limit.
 */
package com.pelrazo.hq.measurement.server.session;

public interface AutoBaselineService {
	public int getMax();

	public void setMax(int max);

	public void calculateBaselines();
}
