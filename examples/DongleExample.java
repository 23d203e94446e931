/*
 * Runs a protection check through DinkeyPro and prints its code and extended error, then lists
 * every attached dongle of any type and model with its product code, dongle number and update
 * number, and prints the machine ID.
 */
import uk.dorratra.dinkeydongle.DinkeyChange;
import uk.dorratra.dinkeydongle.DinkeyChangeException;
import uk.dorratra.dinkeydongle.DinkeyPro;
import uk.dorratra.dinkeydongle.DongleToChange;

/**
 * A library user's part: a protection check, the attached dongles and the machine ID.
 */
public class DongleExample
{
	public static void main(String[] args) throws DinkeyChangeException
	{
		DinkeyPro pro = new DinkeyPro();
		pro.function = DinkeyPro.PROTECTION_CHECK;
		// Zero sets no flag bits, so options such as USE_ALT_LICENCE_NAME are off.
		pro.flags = 0;
		int code = pro.checkProtection();
		System.out.println("Protection check: " + code + " (extended error " + pro.ext_err + ")");

		// A null product code applies no product filter, so together with both ALL masks this
		// returns every attached dongle.
		DongleToChange[] dongles = DinkeyChange.getDongles(DinkeyChange.TYPE_MASK_ALL, DinkeyChange.MODEL_MASK_ALL, null);
		System.out.println("Dongles found: " + DinkeyChange.getNumberFound());
		for(DongleToChange d : dongles)
		{
			System.out.println("  " + d.typeAsString + " " + d.modelAsString + ", product code " + d.productCode
					+ ", dongle number " + d.dongleNumber + ", update number " + d.updateNumber);
		}
		System.out.println("Machine ID: " + DinkeyChange.getMachineID());
	}
}
