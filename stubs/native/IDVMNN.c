/*
 * Stand-in for libIDVMNN, the MNN inference runtime, which can't be had here. The Java side only
 * loads it (IdentityMnn.loadLibrary), so it holds nothing.
 */
