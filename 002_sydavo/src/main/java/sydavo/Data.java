/*
 * Exposes saveData and getData as grid service operations through the GridService and GridMethod
 * annotations; saveData answers true for any input and getData answers null for any digest.
 */
package sydavo;

import de.fb12.gdt.GridMethod;
import de.fb12.gdt.GridService;

@GridService(
	name = "Data",
	namespace = "http://www.sydavo.eu",
	targetPackage = "sydavo",
	serviceStyle = "SSTYLE_SIMPLE",
	resourceStyle = "RSTYLE_MAGE",
	operationProvider = "GetRPProvider",
	loadOnStartup = false,
	hotLoadable = false,
	securityDesc = "[]"
	)

public class Data {
	@GridMethod
	public boolean saveData(String lfn, String digest)
	{
		return true;
	}

	@GridMethod
	public String getData(String digest)
	{

		return null;
	}

	
}
