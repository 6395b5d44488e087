package sydavo.metaDataService.stubs;

/**
 * Request of the createResource operation; it carries nothing.
 */
public class CreateResource {
}
