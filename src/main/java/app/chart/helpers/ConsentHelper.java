/*
 * Decides from the IAB TCF strings stored in default shared preferences whether ads may be shown.
 * Both public checks read the same four bit strings and the same vendor bit. Each then requires
 * every purpose in one list to have consent, and every purpose in a second list to have consent or
 * legitimate interest. They differ only in the consent list: purpose 1 for hasAdsConsent, and
 * purposes 1, 3 and 4 for hasLimitedAdsConsent. A lazily created singleton serves callers, and
 * resetConsent clears the stored answers.
 */
package app.chart.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import consent.ConsentProvider;
import settings.AccountSettings;

public class ConsentHelper {

    public static ConsentHelper getInstance() {
        if (instance == null) {
            instance = new ConsentHelper();
        }
        return instance;
    }

    private static ConsentHelper instance;

    public boolean hasAdsConsent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");

        String vendorConsent = prefs.getString("IABTCF_VendorConsents", "");
        String vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposesLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // Without the vendor consent bit, checkPurposes returns false, so the whole result is
        // false however the purpose bits are set.
        boolean vendorConsentAdMob = isConsentBitSet(vendorConsent, 755);
        boolean vendorLIAdMob = isConsentBitSet(vendorLI, 755);

        // Purposes that require consent
        List<Integer> consentPurposes = new ArrayList<Integer>();
        consentPurposes.add(1);

        // Purposes allowed by consent or legitimate interest
        List<Integer> liPurposes = new ArrayList<Integer>();
        liPurposes.add(2);
        liPurposes.add(7);
        liPurposes.add(9);
        liPurposes.add(10);

        // Both parts must pass; && short-circuits, so when consent fails the legitimate-interest
        // check is not run and logs nothing.
        return checkPurposes(consentPurposes, purposeConsents, vendorConsentAdMob) &&
                        checkLegitimateInterests(liPurposes, purposeConsents, purposesLI, vendorConsentAdMob, vendorLIAdMob);
    }

    public boolean hasLimitedAdsConsent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");

        String vendorConsent = prefs.getString("IABTCF_VendorConsents", "");
        String vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposesLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        boolean vendorConsentAdMob = isConsentBitSet(vendorConsent, 755);
        boolean vendorLIAdMob = isConsentBitSet(vendorLI, 755);

        // Purposes that require consent
        List<Integer> consentPurposes = new ArrayList<Integer>();
        consentPurposes.add(1);
        consentPurposes.add(3);
        consentPurposes.add(4);

        // Purposes allowed by consent or legitimate interest
        List<Integer> liPurposes = new ArrayList<Integer>();
        liPurposes.add(2);
        liPurposes.add(7);
        liPurposes.add(9);
        liPurposes.add(10);

        return checkPurposes(consentPurposes, purposeConsents, vendorConsentAdMob) &&
                        checkLegitimateInterests(liPurposes, purposeConsents, purposesLI, vendorConsentAdMob, vendorLIAdMob);
    }

    /**
     * Returns true only if every listed purpose bit is set and vendorAccess is true, stopping and
     * logging at the first denied purpose. An empty list reduces to vendorAccess.
     */
    private boolean checkPurposes(List<Integer> consentPurposes, String purposesBitField, boolean vendorAccess) {
        boolean returnValue = true;

        for (int p : consentPurposes) {
            if (!isConsentBitSet(purposesBitField, p)) {
                AppLog.warn("AdmobUtils", "ads: consent denied for purpose: " + p);
                returnValue = false;
                break;
            }
        }
        return returnValue && vendorAccess;
    }

    /**
     * A purpose passes if its legitimate-interest bit and the vendor legitimate-interest flag are
     * both set, or its consent bit and vendor consent are both set. E.g. purpose 7 with LI string
     * "0000001" and vendor LI true passes with no consent bit.
     */
    private boolean checkLegitimateInterests(List<Integer> liPurposes, String purposesBitField, String LIBitField, boolean vendorAccess, boolean vendorLegitimateInterests) {
        boolean returnValue = true;
        for (int p : liPurposes) {
            boolean hasLI = isConsentBitSet(LIBitField, p) && vendorLegitimateInterests;
            boolean hasConsent = isConsentBitSet(purposesBitField, p) && vendorAccess;
            if (!(hasLI || hasConsent)) {
                returnValue = false;
                AppLog.warn("AdmobUtils", "ads: consent or legitimate interest denied for: " + p);
                break;
            }
        }
        return returnValue;
    }

    /**
     * Bits are 1-based: bit 3 of "1101" is charAt(2), which is '0', so false. A null or too-short
     * string counts as not set, including the empty default used when a key is missing.
     */
    private boolean isConsentBitSet(String bitField,int bit) {
        if(bitField == null) return false;
        if(bitField.length() < bit) return false;
        return bitField.charAt(bit-1) == '1';
    }

    /**
     * Clears both the consent provider's stored state and the app's own consent setting.
     */
    public void resetConsent(Context context) {
        ConsentProvider.getConsentInformation(context).reset();
        AccountSettings.getInstance().resetConsent();
        AppLog.info("AdmobUtils", "ads: reset consent status");
    }

}
