package uk.co.obvetia.ravlib.platform.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's billing notifications and hands each to BillingService.
 */
public class BillingReceiver extends BroadcastReceiver {

    /**
     * The store's answers to a billing request.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * The store's codes follow the order above; an unknown code is RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    static final String EXTRA_REQUEST_ID = "request_id";
    static final String EXTRA_RESPONSE_CODE = "response_code";
    static final String EXTRA_NOTIFICATION_ID = "notification_id";
    static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
    static final String EXTRA_SIGNATURE = "inapp_signature";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RESPONSE_CODE.equals(action) || ACTION_IN_APP_NOTIFY.equals(action)
                || ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            // The service does the work, with the notification's extras as they came.
            Intent command = new Intent(action);
            command.setClass(context, BillingService.class);
            command.putExtras(intent);
            context.startService(command);
        } else {
            LicenseManager.logW("BillingReceiver", "unexpected action: " + action);
        }
    }
}
