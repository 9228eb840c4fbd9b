// Stand-in for the AdBrix SDK's common-event API (not served by Maven Central): a no-op.
package com.igaworks.v2.abxExtensionApi;

import com.igaworks.v2.core.AdBrixRm;

public class AbxCommon {

    public static void signUp(AdBrixRm.CommonSignUpChannel channel, AdBrixRm.CommonProperties.SignUp signUp) {
    }
}
