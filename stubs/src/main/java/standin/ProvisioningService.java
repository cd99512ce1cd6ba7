package standin;

/**
 * Stand-in server, not the real one: the SOAP ProvisioningService, taking OCI and OSSP documents.
 */
public class ProvisioningService
{
    public String processOCIMessage(String request) throws Exception
    {
        return Documents.handle(request, "OCI");
    }

    public String processMessage(String request) throws Exception
    {
        return Documents.handle(request, "OSSP");
    }
}
