/*
 * Stand-in for the Optimove SDK (com.optimove.android), which no registry serves. It keeps what the app
 * gives it (user, email, events, screen visits, push opt-in) in public fields where a run can read them.
 */
package com.optimove.android;

public class OptimoveConfig
{
    public enum InAppConsentStrategy
    {
        AUTO_ENROLL
    }

    public final String optimoveCredentials;
    public final String optimobileCredentials;
    public final InAppConsentStrategy inAppConsentStrategy;

    private OptimoveConfig(Builder builder)
    {
        optimoveCredentials = builder.optimoveCredentials;
        optimobileCredentials = builder.optimobileCredentials;
        inAppConsentStrategy = builder.inAppConsentStrategy;
    }

    public static class Builder
    {
        private final String optimoveCredentials;
        private final String optimobileCredentials;
        private InAppConsentStrategy inAppConsentStrategy;

        public Builder(String optimoveCredentials, String optimobileCredentials)
        {
            this.optimoveCredentials = optimoveCredentials;
            this.optimobileCredentials = optimobileCredentials;
        }

        public Builder enableInAppMessaging(InAppConsentStrategy strategy)
        {
            inAppConsentStrategy = strategy;
            return this;
        }

        public OptimoveConfig build()
        {
            return new OptimoveConfig(this);
        }
    }
}
