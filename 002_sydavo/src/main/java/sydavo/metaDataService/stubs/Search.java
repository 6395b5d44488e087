package sydavo.metaDataService.stubs;

import org.w3c.dom.Document;

/**
 * Request of the search operation: a query document with the author, keyword and date sought.
 */
public class Search {

	private Document xmlQuery;

	public Search(Document xmlQuery) {
		this.xmlQuery = xmlQuery;
	}

	public Document getXmlQuery() {
		return xmlQuery;
	}
}
