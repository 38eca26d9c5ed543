/*
 * Serializable holder for two prices, one for Wi-Fi and one for roaming, set and read through
 * plain accessors.
 */
package si.brirarel.razglednica.data;

import java.io.Serializable;

public class BillingPrices implements Serializable {
	private static final long serialVersionUID = 9132223926647811938L;

	private double mWifiPrice;
	private double mRoamPrice;
	
	public double getWifiPrice() {
		return mWifiPrice;
	}
	public void setWifiPrice(double wifiPrice) {
		this.mWifiPrice = wifiPrice;
	}
	public double getRoamPrice() {
		return mRoamPrice;
	}
	public void setRoamPrice(double roamPrice) {
		this.mRoamPrice = roamPrice;
	}
}
