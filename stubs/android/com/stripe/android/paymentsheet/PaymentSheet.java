// Stand-in for Stripe's PaymentSheet. No payment can be taken here: presenting the sheet
// answers Failed (no payment method is available) to the activity's callback, later on the main
// looper. Only a test may make the next presentation answer otherwise, with
// setNextResultForTest.
package com.stripe.android.paymentsheet;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

public class PaymentSheet {
    private static PaymentSheetResult nextResultForTest;

    private final PaymentSheetResultCallback callback;

    public PaymentSheet(ComponentActivity activity, PaymentSheetResultCallback callback) {
        this.callback = callback;
    }

    public static synchronized void setNextResultForTest(PaymentSheetResult result) {
        nextResultForTest = result;
    }

    private static synchronized PaymentSheetResult takeNextResult() {
        PaymentSheetResult result = nextResultForTest;
        nextResultForTest = null;
        return result;
    }

    public void presentWithPaymentIntent(String paymentIntentClientSecret, Configuration configuration) {
        PaymentSheetResult result = takeNextResult();
        if (result == null) {
            result = new PaymentSheetResult.Failed(new IllegalStateException("No payment method is available on this device."));
        }
        final PaymentSheetResult delivered = result;
        new Handler(Looper.getMainLooper()).post(() -> callback.onPaymentSheetResult(delivered));
    }

    public static final class Configuration {
        private final String merchantDisplayName;
        private final CustomerConfiguration customer;

        public Configuration(String merchantDisplayName, CustomerConfiguration customer) {
            this.merchantDisplayName = merchantDisplayName;
            this.customer = customer;
        }
    }

    public static final class CustomerConfiguration {
        private final String id;
        private final String ephemeralKeySecret;

        public CustomerConfiguration(String id, String ephemeralKeySecret) {
            this.id = id;
            this.ephemeralKeySecret = ephemeralKeySecret;
        }
    }
}
