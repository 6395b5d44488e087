package sydavo.metaDataService.stubs;

import org.w3c.dom.Document;

/**
 * Reply of the search operation: the metadata document found.
 */
public class SearchResponse {

	private Document searchReturn;

	public Document getSearchReturn() {
		return searchReturn;
	}

	public void setSearchReturn(Document searchReturn) {
		this.searchReturn = searchReturn;
	}
}
