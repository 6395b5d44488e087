package sydavo.metaDataService.stubs;

import org.w3c.dom.Document;

/**
 * Request of the saveMetaData operation: the metadata document to store.
 */
public class SaveMetaData {

	private Document xmlMetadata;

	public SaveMetaData(Document xmlMetadata) {
		this.xmlMetadata = xmlMetadata;
	}

	public Document getXmlMetadata() {
		return xmlMetadata;
	}
}
