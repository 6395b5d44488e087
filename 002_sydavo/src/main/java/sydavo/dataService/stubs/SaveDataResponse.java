/*
 * Carries saveData's boolean result through a plain getter and setter, false until set.
 */
package sydavo.dataService.stubs;

/**
 * Reply of the saveData operation.
 */
public class SaveDataResponse {

	private boolean saveDataReturn;

	public boolean isSaveDataReturn() {
		return saveDataReturn;
	}

	public void setSaveDataReturn(boolean saveDataReturn) {
		this.saveDataReturn = saveDataReturn;
	}
}
