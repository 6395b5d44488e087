package sydavo.dataService.stubs;

/**
 * Request of the getData operation: the key to read.
 */
public class GetData {

	private String digest;

	public GetData(String digest) {
		this.digest = digest;
	}

	public String getDigest() {
		return digest;
	}
}
