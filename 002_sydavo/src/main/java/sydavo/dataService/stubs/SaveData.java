package sydavo.dataService.stubs;

/**
 * Request of the saveData operation: the text lfn to keep under the key digest.
 */
public class SaveData {

	private String digest;
	private String lfn;

	public SaveData(String digest, String lfn) {
		this.digest = digest;
		this.lfn = lfn;
	}

	public String getDigest() {
		return digest;
	}

	public String getLfn() {
		return lfn;
	}
}
