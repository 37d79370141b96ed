// Stand-in for the host's LicenseManager: the type the product's licence manager extends.
package org.hyperic.hq.common;

public interface LicenseManager {
}
