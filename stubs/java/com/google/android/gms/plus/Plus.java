// Stand-in for Google Play services (Google+): the API, its scope and options, and the people and
// account APIs, which answer with the device's Google account (see GoogleApiClient.setDeviceAccount).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

	public static final Api<PlusOptions> API = new Api<PlusOptions>();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope();
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();

	private Plus() {
	}

	public static final class PlusOptions {

		private PlusOptions() {
		}

		public static final class Builder {
			// Activity types only matter to the real service's app activities.
			public Builder addActivityTypes(String... activityTypes) {
				return this;
			}

			public PlusOptions build() {
				return new PlusOptions();
			}
		}
	}

	public static final class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			return GoogleApiClient.getDevicePerson();
		}
	}

	public static final class Account {
		public String getAccountName(GoogleApiClient client) {
			return GoogleApiClient.getDeviceAccountName();
		}

		/** No account picker in the stand-in, so there is no default to clear; the device keeps its account. */
		public void clearDefaultAccount(GoogleApiClient client) {
		}
	}
}
