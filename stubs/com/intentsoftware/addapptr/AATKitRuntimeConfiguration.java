/* Stand-in for AATKit's runtime configuration (consent settings): accepts what the app sets. */
package com.intentsoftware.addapptr;

public class AATKitRuntimeConfiguration {
	public void setConsentRequired(boolean consentRequired) {
	}

	public void setSimpleConsent(AATKit.Consent consent) {
	}

	public void setDetailedConsent(ConsentAutomatic consent) {
	}
}
