package sydavo.dataService.stubs;

/**
 * Reply of the getData operation: the text kept under the key.
 */
public class GetDataResponse {

	private String getDataReturn;

	public String getGetDataReturn() {
		return getDataReturn;
	}

	public void setGetDataReturn(String getDataReturn) {
		this.getDataReturn = getDataReturn;
	}
}
