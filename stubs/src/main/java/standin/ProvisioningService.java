// Stand-in for the server the clients talk to, for the tests and for trying the clients here; not the real server.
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
