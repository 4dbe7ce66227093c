/*
 * Four regimes with no data of their own; since values are stored by name, renaming a constant
 * changes what is stored and read back.
 */
package au.com.welriza.android.model.gateway;

/**
 * The company's VAT regime for e-reporting (transactions outside e-invoicing, such as sales to
 * consumers and abroad). It decides how often the reports are made. The value comes from the
 * server with the company and is stored by constant name.
 */
public enum EreportingRegime {
	STANDARD_MONTHLY,
	STANDARD_QUARTERLY,
	SIMPLIFIED,
	VAT_EXEMPT
}
