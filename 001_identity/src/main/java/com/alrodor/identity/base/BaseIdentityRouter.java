package com.alrodor.identity.base;

import java.util.List;

/**
 * A module's router: names the model files the module needs.
 */
public interface BaseIdentityRouter {

    /**
     * Callers must not change the list: some routers hand out an unmodifiable one.
     */
    List<String> getModel();
}
