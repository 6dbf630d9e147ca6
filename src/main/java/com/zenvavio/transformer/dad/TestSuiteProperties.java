package com.zenvavio.transformer.dad;

/**
 * TestSuiteProperties identifies the definition class of a Test Suite folder.
 */
public class TestSuiteProperties {
}
