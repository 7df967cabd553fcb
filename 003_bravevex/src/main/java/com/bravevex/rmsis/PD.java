package com.bravevex.rmsis;

/** Permission domains: prefixes of the granted authorities (<domain>_<id>_<operation>). */
public class PD {
	public static final String ORG = "ORG";
	public static final String PRJ = "PRJ";
}
