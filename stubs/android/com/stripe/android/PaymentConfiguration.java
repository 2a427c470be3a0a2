// Stand-in for Stripe's com.stripe.android.PaymentConfiguration: the publishable key the
// payment sheet works with.
package com.stripe.android;

import android.content.Context;

public final class PaymentConfiguration {
    private static String publishableKey;

    private PaymentConfiguration() {
    }

    /**
     * The context is ignored and the key is kept only in memory, unlike Stripe, which persists it.
     */
    public static void init(Context context, String publishableKey) {
        PaymentConfiguration.publishableKey = publishableKey;
    }
}
