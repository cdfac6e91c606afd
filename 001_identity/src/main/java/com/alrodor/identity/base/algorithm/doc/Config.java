package com.alrodor.identity.base.algorithm.doc;

/**
 * The algorithm configuration parsed from the caller's JSON and handed to the engine.
 */
public class Config {
}
