/*
 * Wraps one ID card OCR result in a single public field.
 */
package com.alrodor.identity.platform.api;

import com.alrodor.identity.platform.model.IDCardOcrResult;

public class IdentityOcrInfo {

    public IDCardOcrResult ocrResult;
}
