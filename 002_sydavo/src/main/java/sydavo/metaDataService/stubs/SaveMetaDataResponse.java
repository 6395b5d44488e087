package sydavo.metaDataService.stubs;

/**
 * Reply of the saveMetaData operation; it carries nothing.
 */
public class SaveMetaDataResponse {
}
