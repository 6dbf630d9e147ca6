package com.zenvavio.transformer.tbeans.testers;

/**
 * A marker interface for supplementary results.
 */
public interface SupplementaryResult { /* no methods */ }
