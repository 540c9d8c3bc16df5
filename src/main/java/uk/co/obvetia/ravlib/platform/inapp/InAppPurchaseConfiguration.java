/*
 * Holds a company name, an app name and an encoded public key, set once in the constructor and
 * afterwards only read back through getters; BaseLicenseManager uses the app name to tag its log
 * lines.
 */
package uk.co.obvetia.ravlib.platform.inapp;

public class InAppPurchaseConfiguration {

    private String mCompanyName;
    private String mAppName;
    private String mEncodedPubKey;

    public InAppPurchaseConfiguration(String companyName, String appName,
                                      String encodedPublicKey) {

        mCompanyName = companyName;
        mAppName = appName;
        mEncodedPubKey = encodedPublicKey;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getEncodedPublicKey() {
        return mEncodedPubKey;
    }
}
