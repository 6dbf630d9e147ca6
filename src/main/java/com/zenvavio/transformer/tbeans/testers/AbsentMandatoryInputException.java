/*
 * Input-data error whose constructor is package-private, so only code in the testers package can
 * raise it.
 */
package com.zenvavio.transformer.tbeans.testers;

public class AbsentMandatoryInputException
extends InvalidInputDataException
{
AbsentMandatoryInputException(String message)
{
super(message);
}
}
