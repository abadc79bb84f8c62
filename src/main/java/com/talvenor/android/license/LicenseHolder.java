/*
 * Holds one public checker reference, which starts out null.
 */
package com.talvenor.android.license;

import com.android.vending.licensing.d;

public final class LicenseHolder {
	public d checker = null;

	public LicenseHolder() {
	}
}
