/*
 * Abstract contract for a document recognition service: subclasses supply init with context,
 * callback and two config strings, per-frame processImage, reset and release, and take the
 * engine's finish, update and event reports through IDocDelegate.
 */
package com.alrodor.identity.base;

import android.content.Context;

import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.IDocDelegate;

import java.util.Map;

/**
 * Document recognition service; the engine reports back through the IDocDelegate methods.
 */
public abstract class BaseIdentityDocService implements IDocDelegate {

    public abstract boolean init(Context context, IDocCallback docCallback, String algorithmConfig, String uploadConfig,
                                 Map<String, Object> extInfo);

    public abstract boolean processImage(Frame frame);

    public abstract void reset();

    public abstract void release();
}
