/*
 * Supplies the identity router's model list, which holds only the blink model file name.
 */
package com.alrodor.identity.blink;

import com.alrodor.identity.base.BaseIdentityRouter;

import java.util.ArrayList;
import java.util.List;

public class BlinkRouter implements BaseIdentityRouter {

    public final static String MODEL_BLINK_NAME = "blink.mnn";

    public List<String> getModel() {
        // A new list is built on each call, so callers can change it freely.
        List<String> modelList = new ArrayList<>();
        modelList.add(MODEL_BLINK_NAME);
        return modelList;
    }

}
