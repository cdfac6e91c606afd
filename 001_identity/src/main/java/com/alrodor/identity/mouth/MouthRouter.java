package com.alrodor.identity.mouth;

import com.alrodor.identity.base.BaseIdentityRouter;

import java.util.Collections;
import java.util.List;

/**
 * Supplies the model file used by the mouth identity module.
 */
public class MouthRouter implements BaseIdentityRouter {

    /**
     * File name returned by getModel; must match the bundled model asset name exactly, including
     * case.
     */
    public static final String MODEL_PFLD_LANDMARK = "PFLD_landmark.mnn";


    @Override
    public List<String> getModel() {
        // Immutable one-element list; callers cannot add or remove models from it.
        return Collections.singletonList(MODEL_PFLD_LANDMARK);
    }
}
