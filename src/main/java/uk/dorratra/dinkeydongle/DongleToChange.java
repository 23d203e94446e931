/*
 * Holds a dongle's type, model, product code, dongle number and update number in final fields,
 * with readable type and model labels derived once in the constructor by switch lookups, so each
 * instance is read-only after it is built.
 */
package uk.dorratra.dinkeydongle;

/**
 * Simple user friendly representation of a dongle's details.
 */
public class DongleToChange
{
	public final int type;
	public final String typeAsString;
	public final int model;
	public final String modelAsString;
	public final String productCode;
	public final long dongleNumber;
	public final int updateNumber;

	public static final int TYPE_PRO = 1;
	public static final int TYPE_FD  = 2;

	public static final int MODEL_LITE = 1;
	public static final int MODEL_PLUS = 2;
	public static final int MODEL_NET5 = 4;
	public static final int MODEL_NETU = 7;

	private static String getTypeAsString(int _type)
	{
		switch(_type)
		{
		case TYPE_PRO: return "Pro";
		case TYPE_FD:  return "FD";
		default:       return "";
		}
	}

	/**
	 * Only models 1, 2, 4 and 7 get a label; any other value, such as 3, falls to the default
	 * case.
	 */
	private static String getModelAsString(int _model)
	{
		switch(_model)
		{
		case MODEL_LITE: return "Lite";
		case MODEL_PLUS: return "Plus";
		case MODEL_NET5: return "Net (5 users)";
		case MODEL_NETU: return "Net (unlimited users)";
		default:         return "";
		}
	}

	/**
	 * Package-private, so only code in this package can create one; the labels are computed from
	 * the stored codes right after each is assigned.
	 */
	DongleToChange(int _type,
	               int _model,
	               String _product_code,
	               long _dongle_number,
	               int _update_number)
	{
		type           = _type;
		typeAsString   = getTypeAsString(type);
		model          = _model;
		modelAsString  = getModelAsString(model);
		productCode    = _product_code;
		dongleNumber   = _dongle_number;
		updateNumber   = _update_number;
	}
}
