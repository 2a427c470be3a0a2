// Stand-in for Stripe's PaymentSheetResult: how the payment sheet ended.
package com.stripe.android.paymentsheet;

/**
 * Unlike Stripe's sealed PaymentSheetResult, this stub has no Canceled result.
 */
public abstract class PaymentSheetResult {
    private PaymentSheetResult() {
    }

    public static final class Completed extends PaymentSheetResult {
        public Completed() {
        }
    }

    public static final class Failed extends PaymentSheetResult {
        private final Throwable error;

        public Failed(Throwable error) {
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }
    }
}
