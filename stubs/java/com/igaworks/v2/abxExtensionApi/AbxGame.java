// Stand-in for the AdBrix SDK's game-event API (not served by Maven Central): a no-op.
package com.igaworks.v2.abxExtensionApi;

import com.igaworks.v2.core.AdBrixRm;

public class AbxGame {

    public static void tutorialComplete(AdBrixRm.GameProperties.TutorialComplete tutorialComplete) {
    }
}
