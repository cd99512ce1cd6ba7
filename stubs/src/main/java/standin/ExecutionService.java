package standin;

/**
 * Stand-in server, not the real one: the SOAP ExecutionService, taking CAP documents.
 */
public class ExecutionService
{
    public String processMessage(String request) throws Exception
    {
        return Documents.handle(request, "CAP");
    }
}
