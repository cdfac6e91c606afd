package com.alrodor.identity.base.algorithm.doc;

/**
 * A detection state the engine reports while it looks for a document.
 */
public class State {
}
