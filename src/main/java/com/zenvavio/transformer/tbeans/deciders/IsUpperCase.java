package com.zenvavio.transformer.tbeans.deciders;

@SuppressWarnings("unused")
public class IsUpperCase extends CaseDecider
{
	public IsUpperCase()
	{
		super("[A-Z]*", "[A-Z0-9]*", "[^a-z]*");
	}
}
