/*
 * An empty subclass of MTITester that adds nothing of its own.
 */
package com.zenvavio.transformer.tbeans.testers;

public class MultipleMTITester extends MTITester
{
}
