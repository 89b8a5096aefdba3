// Stand-in for SmartLocation's ActivityParams (io.nlopez.smartlocation, not served). Updates come as often as the
// sender of the update broadcast sends them (see SmartLocation), so the interval asked for is not kept.
package io.nlopez.smartlocation.activity.config;

public class ActivityParams {
	public static class Builder {
		public Builder setInterval(long interval) {
			return this;
		}

		public ActivityParams build() {
			return new ActivityParams();
		}
	}
}
